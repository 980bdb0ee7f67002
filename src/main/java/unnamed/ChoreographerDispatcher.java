/*
 * A coroutine dispatcher that queues runnables under a lock and runs them from a frame runnable.
 * That runnable is posted to a Handler and, once, to the Choreographer. dispatch appends to the
 * queue and schedules a drain only when none is already pending. drainTasks pops and runs tasks
 * outside the lock until the queue stays empty, then clears frameScheduled so the next dispatch
 * schedules again. dispatch reads and writes both scheduling flags while holding lock.
 */
package unnamed;

import android.os.Handler;
import android.view.Choreographer;

import java.util.ArrayList;

public final class ChoreographerDispatcher extends CoroutineElement {
    public static final Lazy lazyDefault = new Lazy(CallbackDefaults.EMPTY);
    public static final NoOpFrameCallback noOpCallback = new NoOpFrameCallback(0);
    public final Choreographer choreographer;
    public final Handler handler;
    /**
     * Guards queue and both scheduling flags; tasks run outside it, so other threads can enqueue
     * while a task runs.
     */
    public final Object lock = new Object();
    public final TaskQueue queue = new TaskQueue();
    public ArrayList pendingTasks = new ArrayList();
    public ArrayList nextTasks = new ArrayList();
    public final FrameRunnable frameRunnable;
    public final FrameCallbackAdapter frameCallback;
    /**
     * dispatch sets this on its first scheduling and never resets it, so the Choreographer post
     * happens at most once from here.
     */
    public boolean frameCallbackPosted;
    /**
     * True from a dispatch that schedules a drain until drainTasks finds the queue empty; while it
     * is true, further dispatch calls only enqueue.
     */
    public boolean frameScheduled;

    public ChoreographerDispatcher(Choreographer choreographer, Handler handler) {
        this.choreographer = choreographer;
        this.handler = handler;
        this.frameRunnable = new FrameRunnable(this);
        this.frameCallback = new FrameCallbackAdapter(choreographer, this);
    }

    // Runs queued tasks until the queue stays empty, then clears the scheduled flag.
    public static final void drainTasks(ChoreographerDispatcher choreographerDispatcher) {
        boolean hasMore;
        do {
            Runnable runnable;
            synchronized (choreographerDispatcher.lock) {
                TaskQueue taskQueue = choreographerDispatcher.queue;
                runnable = (Runnable) (taskQueue.isEmpty() ? null : taskQueue.removeFirst());
            }
            while (runnable != null) {
                runnable.run();
                synchronized (choreographerDispatcher.lock) {
                    TaskQueue taskQueue = choreographerDispatcher.queue;
                    runnable = (Runnable) (taskQueue.isEmpty() ? null : taskQueue.removeFirst());
                }
            }
            // Rechecked under the lock because a dispatch after the last empty poll saw
            // frameScheduled still true and did not reschedule, so this loop must pick up its
            // task.
            synchronized (choreographerDispatcher.lock) {
                if (choreographerDispatcher.queue.isEmpty()) {
                    hasMore = false;
                    choreographerDispatcher.frameScheduled = false;
                } else {
                    hasMore = true;
                }
            }
        } while (hasMore);
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        synchronized (this.lock) {
            this.queue.addLast(runnable);
            // Three dispatch calls made before the drain runs post the runnable once, and that
            // single drain runs all three tasks.
            if (!this.frameScheduled) {
                this.frameScheduled = true;
                this.handler.post(this.frameRunnable);
                if (!this.frameCallbackPosted) {
                    this.frameCallbackPosted = true;
                    this.choreographer.postFrameCallback(this.frameRunnable);
                }
            }
        }
    }
}
