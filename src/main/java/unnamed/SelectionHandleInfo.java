/*
 * Value object describing one selection handle: which handle it is, its packed position, its
 * anchor and whether it is shown. All four fields are final and set once by the constructor.
 * equals, hashCode and toString pass the position through DurationValue and CommonUtils helpers
 * rather than using the raw long directly.
 */
package unnamed;

public final class SelectionHandleInfo {
    public final SelectionHandle handle;
    public final long position;
    public final SelectionAnchor anchor;
    public final boolean visible;

    public SelectionHandleInfo(SelectionHandle handle, long position, SelectionAnchor anchor, boolean visible) {
        this.handle = handle;
        this.position = position;
        this.anchor = anchor;
        this.visible = visible;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SelectionHandleInfo)) {
            return false;
        }
        SelectionHandleInfo selectionHandleInfo = (SelectionHandleInfo) other;
        // Handle and anchor are compared by reference (==), not by equals. Position equality is
        // decided by DurationValue.sameValue.
        return this.handle == selectionHandleInfo.handle && DurationValue.sameValue(this.position, selectionHandleInfo.position) && this.anchor == selectionHandleInfo.anchor && this.visible == selectionHandleInfo.visible;
    }

    @Override
    public final int hashCode() {
        // Mixes handle, position, anchor and visible with factors of 31, so two equal instances
        // give the same hash.
        return Boolean.hashCode(this.visible) + ((this.anchor.hashCode() + CommonUtils.hashCombine(this.handle.hashCode() * 31, 31, this.position)) * 31);
    }

    @Override
    public final String toString() {
        return "SelectionHandleInfo(handle=" + this.handle + ", position=" + DurationValue.describe(this.position) + ", anchor=" + this.anchor + ", visible=" + this.visible + ')';
    }
}
