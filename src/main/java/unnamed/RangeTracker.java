/*
 * Tracks a window of item indexes (first, last, anchor) and a set of span buckets. Subclasses
 * supply the position search and fill logic. The reverse flag swaps which end is the start,
 * tolerance widens the range checks, and removals shrink or clear the window.
 */
package unnamed;

public abstract class RangeTracker {

    public final Object[] args;
    /**
     * -1 in these fields means no window has been tracked yet.
     */
    public int firstIndex = -1;
    public int lastIndex = -1;
    public int anchorIndex = -1;
    public BucketNode[] spanSets;
    public boolean reverse;
    public int spanCount;
    public int tolerance;
    public ItemBounds helper;

    public RangeTracker() {
        Object[] objArr = new Object[1];
        this.args = objArr;
    }

    public abstract FocusScaleHelper getSpanInfo(int pos);
    public abstract BucketNode[] createSpanSets(int start, int end);
    public abstract int findBoundary(boolean cond, int index, int[] outValue);
    public abstract int findPosition(boolean cond, int index, int[] outValue);
    public abstract boolean fill(int limit, boolean oneShot);
    public abstract boolean ensureSpan(int limit, boolean oneShot);
    /**
     * Fills toward the far end: with reverse set the limit is Integer.MAX_VALUE, otherwise
     * Integer.MIN_VALUE.
     */
    public final boolean fillToBoundary() {
        return fill(this.reverse ? Integer.MAX_VALUE : Integer.MIN_VALUE, true);
    }

    /**
     * Returns false while no window exists; otherwise it compares the found boundary with i,
     * allowing tolerance on either side.
     */
    public final boolean isInRangeFromStart(int i) {
        if (this.lastIndex < 0) {
            return false;
        }
        return this.reverse ? findLastIndex(true, null) <= this.tolerance + i : findFirstIndex(false, null) >= i - this.tolerance;
    }

    public final boolean isInRangeFromEnd(int i) {
        if (this.lastIndex < 0) {
            return false;
        }
        return this.reverse ? findFirstIndex(false, null) >= i - this.tolerance : findLastIndex(true, null) <= this.tolerance + i;
    }

    public void onRangeUpdated(int startPosition, int offset, androidx.recyclerview.widget.a visitor) {
    }

    public final int findFirstIndex(boolean cond, int[] outValue) {
        return findPosition(cond, this.reverse ? this.firstIndex : this.lastIndex, outValue);
    }

    public final int findLastIndex(boolean cond, int[] outValue) {
        return findBoundary(cond, this.reverse ? this.lastIndex : this.firstIndex, outValue);
    }

    /**
     * Cuts the window so it ends before the removed position: a window of 2..9 with position 5
     * becomes 2..4, and position 1 clears it and sets the anchor to 1.
     */
    public void onItemRemoved(int position) {
        if (position >= 0) {
            int i = this.lastIndex;
            if (i >= 0) {
                if (this.lastIndex >= position) {
                    this.lastIndex = position - 1;
                }
                if (this.lastIndex < this.firstIndex) {
                    this.firstIndex = -1;
                    this.lastIndex = -1;
                }
                if (this.firstIndex < 0) {
                    this.anchorIndex = position;
                }
            }
        }
    }

    /**
     * Rebuilds the span buckets only when the count changes, so equal counts keep existing
     * buckets.
     */
    public final void setSpanCount(int i) {
        if (i > 0) {
            if (this.spanCount != i) {
                this.spanCount = i;
                this.spanSets = new BucketNode[i];
                for (int i2 = 0; i2 < this.spanCount; i2++) {
                    BucketNode[] spanSets = this.spanSets;
                    BucketNode node = new BucketNode(0);
                    // capacity is rounded up to a power of two
                    int capacity = 8;
                    // 8 already has a single bit set, so the capacity stays 8 and the bitmask is
                    // 7.
                    if (Integer.bitCount(8) != 1) {
                        capacity = Integer.highestOneBit(7) << 1;
                    }
                    node.capacityBitmask = capacity - 1;
                    node.elements = new int[capacity];
                    spanSets[i2] = node;
                }
            }
            return;
        }
        // A count of zero or less goes to Failures.fail instead of resizing.
        Failures.fail();
    }
}
