/*
 * Shared semaphore tuning values and state markers, all set once when the class loads. Spin cycles
 * and segment size come from the named system properties through Ranges.intProperty, using the
 * literal values given.
 */
package unnamed;

public abstract class SemaphoreConstants {
    public static final int maxSpinCycles;
    public static final PostureState permit;
    public static final PostureState taken;
    public static final PostureState broken;
    public static final PostureState cancelled;
    public static final int segmentSize;

    static {
        maxSpinCycles = Ranges.intProperty(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
        // Each marker is a separate instance, so they differ by reference even though they share
        // the same second argument.
        permit = new PostureState("PERMIT", 6);
        taken = new PostureState("TAKEN", 6);
        broken = new PostureState("BROKEN", 6);
        cancelled = new PostureState("CANCELLED", 6);
        segmentSize = Ranges.intProperty(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
    }
}
