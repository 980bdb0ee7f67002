/*
 * One class serves three roles, chosen by the constructor and recorded in kind. Kind 1 wraps a
 * start-handle flag, a selection span and layout info. Kind 0 holds only a fragment state object.
 * Kind 2 wraps a SelectionManager and starts with isStartHandle true. The untyped startOffset and
 * layoutInfo fields are cast differently by each method, so getCrossed works only with a
 * LayoutInfo, and updateSelection and handleDrag only with a SelectionManager.
 */
package unnamed;

public class SingleSelectionLayout {
    public final int kind;
    public boolean isStartHandle;

    public Object startOffset;

    public Object layoutInfo;

    public SingleSelectionLayout(boolean isStartHandle, SelectionSpan selectionList, LayoutInfo layoutInfo) {
        this.kind = 1;
        this.isStartHandle = isStartHandle;
        this.startOffset = selectionList;
        this.layoutInfo = layoutInfo;
    }

    /**
     * Compares the layout info's b against its c. Less gives NOT_CROSSED, greater gives CROSSED,
     * equal gives COLLAPSED. For example, b = 3 and c = 7 gives NOT_CROSSED.
     */
    public CrossedState getCrossed() {
        LayoutInfo d = (LayoutInfo) this.layoutInfo;
        int b = d.b;
        int c = d.c;
        if (b < c) {
            return CrossedState.NOT_CROSSED;
        }
        if (b > c) {
            return CrossedState.CROSSED;
        }
        return CrossedState.COLLAPSED;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Passes the stored startOffset to the manager only while isStartHandle is still set.
     * handleDrag clears the flag once a drag moves away from that offset.
     */
    public void updateSelection() {
        if (this.isStartHandle) {
            SelectionManager.b((SelectionManager) this.layoutInfo, (PackedLong) this.startOffset);
        }
    }

    public void onDown() {
    }

    public void onUp() {
    }

    public void onCancel() {
    }

    public void onPositionChange(int displacement) {
    }

    public void onVisibilityChange(boolean visible) {
    }

    public void onSelectionChange(boolean selected) {
    }

    /**
     * Asks SelectionManager.c for the new packed position. When PackedLong.a reports it no longer
     * matches startOffset, isStartHandle is cleared for good. The manager switches to Cursor mode
     * when PackedLong.c holds for the result, and to Selection mode otherwise. The new position is
     * returned.
     */
    public long handleDrag(TextSnapshot editBuffer, long previousPosition, boolean shouldIgnoreLineEnd, Unreachable handler) {
        SelectionManager selectionManager = (SelectionManager) this.layoutInfo;
        long sliderWidth = SelectionManager.c(selectionManager, editBuffer, previousPosition, shouldIgnoreLineEnd, false, handler, false, null);
        if (!PackedLong.a(sliderWidth, (PackedLong) this.startOffset)) {
            this.isStartHandle = false;
        }
        selectionManager.q(PackedLong.c(sliderWidth) ? SelectionMode.Cursor : SelectionMode.Selection);
        return sliderWidth;
    }

    @Override
    public String toString() {
        // Only kind 1 gets a custom description. Kinds 0 and 2 fall back to Object's toString.
        switch (this.kind) {
            case 1:
                return "SingleSelectionLayout(isStartHandle=" + this.isStartHandle + ", crossed=" + getCrossed() + ", info=\n\t" + ((LayoutInfo) this.layoutInfo) + ')';
            default:
                return super.toString();
        }
    }

    public SingleSelectionLayout(androidx.fragment.app.o state) {
        this.kind = 0;
        this.startOffset = state;
    }

    public SingleSelectionLayout(SelectionManager mode) {
        this.kind = 2;
        this.layoutInfo = mode;
        this.isStartHandle = true;
    }
}
