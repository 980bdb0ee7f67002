/*
 * In a static initializer, builds a marker stack frame and resolves two class names by reflection.
 * Each lookup falls back to a fixed literal name when getting the canonical name throws.
 */
package unnamed;

public abstract class CoroutineDebug {
    public static final int DEBUG;

    static {
        DEBUG = 0;
        // The fresh exception's top frame supplies the file name and line number for the marker
        // frame.
        Throwable stackSource = new Exception();
        String simpleName = StackTraceSource.class.getSimpleName();
        StackTraceElement element = stackSource.getStackTrace()[0];
        new StackTraceElement("_COROUTINE.".concat(simpleName), "_", element.getFileName(), element.getLineNumber());
        Object canonicalName;
        try {
            canonicalName = BaseContinuation.class.getCanonicalName();
        } catch (Throwable th) {
            // A failed lookup is wrapped in a FailureBox, so the next step can spot it through
            // exceptionOrNull and choose the literal name.
            canonicalName = new FailureBox(th);
        }
        String baseContinuationImplClassName = (String) (Results.exceptionOrNull(canonicalName) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
                : canonicalName);
        Object canonicalName2;
        try {
            canonicalName2 = CoroutineDebug.class.getCanonicalName();
        } catch (Throwable th2) {
            canonicalName2 = new FailureBox(th2);
        }
        String stackTraceRecoveryClassName = (String) (Results.exceptionOrNull(canonicalName2) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
                : canonicalName2);
    }
}
