/*
 * Deferred action that clamps a stored position to the current item count and then runs one layout
 * pass with that position. It captures everything at construction, so the values in place when the
 * action was built are the ones used, and it returns Unit.
 */
package unnamed;

public final class DeferredLayoutAction extends Lambda implements Function0 {
    public final ViewPosition position;
    public final long timeoutNanos;
    public final int frameCount;
    public final boolean animated;
    public final ItemProvider itemProvider;
    public final ScrollState scrollState;
    public final LayoutEngine layoutEngine;
    public final float scale;

    public DeferredLayoutAction(LayoutEngine layoutEngine, ViewPosition position, ItemProvider itemProvider, long timeoutNanos, ScrollState scrollState, int frameCount, boolean animated, float scale) {
        super(0);
        this.layoutEngine = layoutEngine;
        this.position = position;
        this.itemProvider = itemProvider;
        this.timeoutNanos = timeoutNanos;
        this.scrollState = scrollState;
        this.frameCount = frameCount;
        this.animated = animated;
        this.scale = scale;
    }

    @Override
    public final Object invoke() {
        int nofExecutions = this.itemProvider.getItemCount();
        // The item count is read when the action runs, not when it was built, so the position is
        // clamped to the list as it is at that point.
        ViewPosition position = PositionCalculator.coercePosition(this.position, nofExecutions);

        float defaultMainAxisSize = this.scale;
        // scale is passed as the default main-axis size, and the last flag is always false from
        // this action.
        layoutEngine.performLayout(position, this.itemProvider, this.timeoutNanos, this.scrollState, this.frameCount, this.animated, defaultMainAxisSize, false);
        return Unit.INSTANCE;
    }}
