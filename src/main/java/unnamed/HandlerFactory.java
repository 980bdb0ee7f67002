/*
 * Uses reflection to reach Handler.createAsync and builds an asynchronous handler on the main
 * looper when the class loads. Any failure there leaves that handler null instead of stopping
 * class loading.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

public abstract class HandlerFactory {
    public static final int FLAGS;
    private static volatile Choreographer choreographer;

    static {
        FLAGS = 0;
        Object handlerResult;
        try {
            handlerResult = new AsyncHandlerWrapper(createAsyncHandler(Looper.getMainLooper()));
        } catch (Throwable th) {
            handlerResult = new FailureBox(th);
        }
        // A FailureBox result becomes null here, so a reflection failure does not fail class
        // loading.
        AsyncHandlerWrapper mainHandler = (AsyncHandlerWrapper) (handlerResult instanceof FailureBox ? null : handlerResult);
    }

    public static final Handler createAsyncHandler(Looper looper) {
        try {
            // Calls the static createAsync through reflection, passing a null receiver; a missing
            // method or a failed call comes out of the catch below.
            Object obj = Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            obj.getClass();
            return (Handler) obj;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
