/*
 * Singleton coroutine dispatcher that sends each task to the shared default scheduler with the
 * second flag set; the yield variant also sets the third flag.
 */
package unnamed;

public final class IoDispatcher extends CoroutineElement {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        CoroutineDispatcher.schedulers.defaultScheduler.dispatchTask(runnable, true, false);
    }

    @Override
    public final void dispatchYield(CoroutineContext coroutineContext, Runnable runnable) {
        CoroutineDispatcher.schedulers.defaultScheduler.dispatchTask(runnable, true, true);
    }

    @Override
    public final CoroutineElement limitedParallelism(int i) {
        Checks.checkParallelism(i);
        // Requests at or above MAX_PARALLELISM return this dispatcher itself, and smaller ones get
        // a limited view from the superclass.
        return i >= Limits.MAX_PARALLELISM ? this : super.limitedParallelism(i);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
