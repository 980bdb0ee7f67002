/*
 * Continuation frame for Coroutine.suspendStep. On resume it stores the result, marks labelBits
 * and calls suspendStep again with itself.
 */
package unnamed;

public final class SuspendContinuation extends BaseContinuation2 {
    public Dispatcher dispatcher;
    public RequestState requestState;
    public Object result;
    public int labelBits;
    public final Coroutine owner;

    public SuspendContinuation(Coroutine coroutine, BaseContinuation2 baseContinuation2) {
        super(baseContinuation2);
        this.owner = coroutine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in Integer.MIN_VALUE sets only the sign bit and keeps the lower label bits
        // intact.
        this.labelBits |= Integer.MIN_VALUE;
        return Coroutine.suspendStep(this.owner, null, this);
    }
}
