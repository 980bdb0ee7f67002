/*
 * get ignores its scope and returns the Lazy's value, built from the factory given at
 * construction.
 */
package unnamed;

public final class LazyValueProvider implements Provider {
    public final Lazy lazy;

    public LazyValueProvider(Function0 factory) {
        this.lazy = LazyKt.lazy(factory);
    }

    @Override
    public final Object get(Scope scope) {
        return this.lazy.getValue();
    }
}
