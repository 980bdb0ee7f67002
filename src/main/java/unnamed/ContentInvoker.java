/*
 * Composable body that, unless the composer can skip it, provides the owner through a composition
 * local and renders a ContentLambda built from the stored key, enabled flag, modifier and scope.
 */
package unnamed;

public final class ContentInvoker implements Function2 {
    public final long compositionKey;
    public final boolean enabled;
    public final Modifier modifier;
    public final ContentHost owner;
    public final ContentScope scope;

    public ContentInvoker(ContentHost contentHost, long j, boolean z, Modifier modifier, ContentScope contentScope) {
        this.owner = contentHost;
        this.compositionKey = j;
        this.enabled = z;
        this.modifier = modifier;
        this.scope = contentScope;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = (Integer) obj2;
        // z is false only when the low two bits of changed equal 2, which lets shouldExecute skip
        // this group.
        boolean z = (changed & 3) != 2;
        if (composer.shouldExecute(changed & 1, z)) {
            DelayKt.provide(CompositionLocals.providers.provides(this.owner), ComposableFunctions.composableLambda(1260045569, new ContentLambda(this.compositionKey, this.enabled, this.modifier, this.scope), composer), composer, 56);
        } else {
            composer.skipCurrentGroup();
        }
        return Unit.INSTANCE;
    }
}
