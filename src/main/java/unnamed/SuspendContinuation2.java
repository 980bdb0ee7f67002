/*
 * Continuation for StringSplitter.split, holding fields that split uses across suspension.
 */
package unnamed;

public final class SuspendContinuation2 extends BaseContinuation2 {
    public Object result;
    public int resumeState;
    public final StringSplitter owner;
    public String label;
    public int index;
    public int count;
    public String[] parts;
    public int offset;
    public Collector collector;

    public SuspendContinuation2(StringSplitter stringSplitter, BaseContinuation2 baseContinuation2) {
        super(baseContinuation2);
        this.owner = stringSplitter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of resumeState before re-entering split with this continuation and the
        // arguments null and 0.
        this.resumeState |= Integer.MIN_VALUE;
        return StringSplitter.split(this.owner, null, 0, this);
    }
}
