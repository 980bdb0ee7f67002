/*
 * Keeps a set of bit flags in one shared atomic int, where bits can be tested and set from any
 * thread.
 */
package unnamed;

public abstract class AtomicFlags implements FlagHolder {
    public final AtomicInt state = new AtomicInt(0);

    public final boolean hasFlag(int flags) {
        return (this.state.get() & flags) != 0;
    }

    /**
     * Retries compareAndSet until it wins; it returns early once any requested bit is already set.
     */
    public final void addFlag(int flags) {
        int currentState;
        do {
            currentState = this.state.get();
            if ((currentState & flags) != 0) {
                return;
            }
        } while (!this.state.compareAndSet(currentState, currentState | flags));
    }

}
