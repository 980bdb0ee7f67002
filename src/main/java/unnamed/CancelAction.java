/*
 * Acts as a cancellation-signal listener whose onCancel branches on the kind fixed at
 * construction: kind 0 casts target to lx2 and calls f(null), while any other kind treats target
 * as an m53 and, when it is non-null, passes v63.b to e and then f on its d field.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancelAction implements CancellationSignal.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.os.CancellationSignal.OnCancelListener
    public final void onCancel() {
        switch (this.kind) {
            case 0:
                ((lx2) this.target).f(null);
                return;
            default:
                m53 holder = (m53) this.target;
                if (holder != null) {
                    qe1 handler = holder.d;
                    if (handler != null) {
                        handler.e(v63.b);
                    }
                    // d is read again instead of reusing handler, so f runs on whatever d holds
                    // once e has returned.
                    qe1 currentHandler = holder.d;
                    if (currentHandler != null) {
                        currentHandler.f(v63.b);
                    }
                    return;
                }
                return;
        }
    }
}
