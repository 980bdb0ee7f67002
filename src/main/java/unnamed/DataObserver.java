/*
 * Base observer for data-set change callbacks: range change, insertion, move and invalidation
 * default to doing nothing, while onChanged and range removal must be implemented.
 */
package unnamed;

public abstract class DataObserver {
    public void onItemRangeChanged(int startPosition, int itemCount, Object payload) {
    }

    public void onItemRangeInserted(int startPosition, int itemCount) {
    }

    public void onItemRangeMoved(int fromPosition, int toPosition) {
    }

    public void onInvalidated() {
    }

    public abstract void onChanged();

    public abstract void onItemRangeRemoved(int startPosition, int itemCount);
}
