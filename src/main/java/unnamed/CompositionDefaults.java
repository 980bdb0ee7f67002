/*
 * A shared singleton scope whose coroutine context is always the empty context.
 */
package unnamed;

public final class CompositionDefaults implements ContextScope {
    public static final CompositionDefaults INSTANCE = new CompositionDefaults();

    @Override
    public final ScopeContext getCoroutineContext() {
        return ScopeContexts.EMPTY;
    }
}
