/*
 * Captures five untyped values and a kind tag, and invoke dispatches on that tag: 0 hands the
 * values to LibraryContent.render, 1 runs an inline body that emits one layout node, and any other
 * value hands them to NodeOps.renderContent. The first invoke argument is always cast to
 * ComposeContext, and only the kind-1 branch reads the second argument, as Integer change flags.
 * The kind-1 body needs the composer to be a ComposeContextImpl and keeps a strict order: remember
 * the callback, start the node, set its properties, run child content, then finish the group.
 */
package unnamed;

public final class ComposableLambda implements TwoArgFunction {
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;
    public final int kind;

    public ComposableLambda(UiModifier modifier, StateHolder encodeState, ContentSlot minSize, ThemeProvider maxSize, NoArgFunction fontSize) {
        arg1 = modifier;
        arg2 = encodeState;
        arg3 = minSize;
        arg4 = maxSize;
        arg5 = fontSize;
        kind = 1;
    }

    /**
     * Field types are not checked here; the casts in invoke, run or runContent throw
     * ClassCastException if the arguments don't fit the chosen kind.
     */
    public ComposableLambda(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, int marker, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        if(kind == 0)
            return run((ComposeContext) p1);
        if(kind != 1)
            return runContent((ComposeContext) p1);

        final NoArgFunction fontSize = (NoArgFunction) arg5;
        final ThemeProvider maxSize = (ThemeProvider) arg4;
        final ContentSlot minSize = (ContentSlot) arg3;
        final StateHolder encodeState = (StateHolder) arg2;
        final UiModifier modifier = (UiModifier) arg1;

        UnitResult result = UnitResult.INSTANCE;
        final ComposeContext composer = (ComposeContext) p1;
        final int changed = ((Integer) p2).intValue();
        // Example: changed = 2 gives stableMutableSet false and i = 0, while changed = 3 gives
        // true and 1; shouldExecute uses these two values to decide whether to run the body or
        // skip the group.
        boolean stableMutableSet = (changed & 0b11) != 0b10;
        int i = changed & 0b01;
        ComposeContextImpl composer2 = (ComposeContextImpl) composer;

        if (composer2.shouldExecute(i, stableMutableSet)) {
            Object composerKey = composer2.rememberedValue();
            // The callback is built only when the slot holds the empty sentinel, so one instance
            // survives recompositions and later passes reuse it.
            if (composerKey == ComposerSentinels.EMPTY) {
                composerKey = new StateCallback(encodeState, 5);
                composer2.updateRememberedValue(composerKey);
            }

            UiModifier layoutModifier = ModifierChains.chain(modifier, (Transform) composerKey);
            final LayoutPolicy proxy = Layouts.measurePolicy(JobKey.root, true);
            int hashInt = Long.hashCode(composer2.compoundKeyHash);

            Scope localMap = composer2.currentCompositionLocalMap();
            UiModifier box = ModifierMaterializer.materialize(composer2, layoutModifier);

            ConstructorFunction constructor = NodeProperties.CONSTRUCTOR;

            composer2.startReusableNode();
            // A fresh node is constructed only while the composer is inserting; otherwise the
            // existing node is reused and the setters below update it in place.
            if(composer2.inserting) {
                composer2.createNode(constructor);
            } else {
                composer2.useNode();
            }
            NodeOps.set(composer2, NodeProperties.SET_MEASURE_POLICY, proxy);
            NodeOps.set(composer2, NodeProperties.SET_LOCAL_MAP, localMap);
            Integer hashCode = Integer.valueOf(hashInt);
            NodeOps.set(composer2, NodeProperties.SET_COMPOUND_HASH, hashCode);
            NodeOps.init(composer2, NodeProperties.INIT_MARKER);
            NodeOps.set(composer2, NodeProperties.SET_MATERIALIZED, box);
            // Child content runs only after the node's properties are set, followed by the theme
            // provider, and finishGroup must close the node opened by startReusableNode.
            minSize.invoke(composer2, Integer.valueOf(0));

            maxSize.provide(fontSize, composer2, 6);

            composer2.finishGroup(true);
        } else {
            composer2.skipToGroupEnd();
        }

        return result;
    }

    private UnitResult run(final ComposeContext paramComposer) {
        LibraryViewModel viewModel0 = (LibraryViewModel) arg1;
        CollectionRecord lOpenSettings = (CollectionRecord) arg2;
        LibraryEntry launcherPrefs = (LibraryEntry) arg3;
        Transform securePrefs = (Transform) arg4;
        NoArgFunction lOnAmiiboManager = (NoArgFunction) arg5;
        LibraryContent.render(
            viewModel0,
            lOpenSettings,
            launcherPrefs,
            securePrefs,
            lOnAmiiboManager,
            paramComposer,
            SharedHelpers.changedFlags(24585));
        return UnitResult.INSTANCE;
    }

    private UnitResult runContent(final ComposeContext paramComposer) {
        ContentSpec spec = (ContentSpec) arg1;
        ContentState state = (ContentState) arg2;
        Float firstValue = (Float) arg3;
        Float secondValue = (Float) arg4;
        ContentHandler handler = (ContentHandler) arg5;
        NodeOps.renderContent(
            spec,
            state,
            firstValue,
            secondValue,
            handler,
            paramComposer,
            SharedHelpers.changedFlags(1));
        return UnitResult.INSTANCE;
    }
}
