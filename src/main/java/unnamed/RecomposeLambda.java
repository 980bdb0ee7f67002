/*
 * Restart block that replays one of two composable calls with saved arguments. mode 0, set by the
 * constructor taking primary and secondary slots, calls ContentRenderer.render. mode 1, set by the
 * constructor taking a modifier and an extra slot, calls ComposableFunctions.renderContent. Both
 * pairs share arg1 and arg2, which invoke casts back according to mode.
 */
package unnamed;

public final class RecomposeLambda extends Lambda implements Function2 {
    public final Object arg1;
    public final Object arg2;
    public final StateHolder state;
    public final Transform content;
    public final ComposeHandle composer;
    /**
     * Change flags from the original call; invoke ORs in 1 and passes them through
     * updateChangedFlags for the rerun.
     */
    public final int changed;
    public final int mode;

    public RecomposeLambda(StateHolder stateHolder, Modifier modifier, ExtraSlot extraSlot, Transform function2, ComposeHandle composer, int changed) {
        super(2);
        this.mode = 1;
        this.state = stateHolder;
        this.arg1 = modifier;
        this.arg2 = extraSlot;
        this.content = function2;
        this.composer = composer;
        this.changed = changed;
    }

    public RecomposeLambda(StateHolder stateHolder, Transform function2, PrimarySlot primarySlot, SecondarySlot secondarySlot, ComposeHandle composer, int changed) {
        super(2);
        this.mode = 0;
        this.state = stateHolder;
        this.content = function2;
        this.arg1 = primarySlot;
        this.arg2 = secondarySlot;
        this.composer = composer;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        int i = this.changed;
        Object obj4 = this.arg2;
        Object obj3 = this.arg1;
        switch (this.mode) {
            case 0: {
                Cancellable cancellable = (Cancellable) obj;
                ((Number) obj2).intValue();
                PrimarySlot primarySlot = (PrimarySlot) obj3;
                SecondarySlot secondarySlot = (SecondarySlot) obj4;
                int iUpdateChangedFlags = Indices.updateChangedFlags(i | 1);
                ContentRenderer.render(this.state, this.content, primarySlot, secondarySlot, this.composer, cancellable, iUpdateChangedFlags);
                return unit;
            }
            // The default branch covers mode 1, the only other value the constructors set.
            default: {
                Cancellable cancellable = (Cancellable) obj;
                ((Number) obj2).intValue();
                Modifier modifier = (Modifier) obj3;
                ExtraSlot extraSlot = (ExtraSlot) obj4;
                int iUpdateChangedFlags2 = Indices.updateChangedFlags(i | 1);
                ComposableFunctions.renderContent(this.state, modifier, extraSlot, this.content, this.composer, cancellable, iUpdateChangedFlags2);
                return unit;
            }
        }
    }
}
