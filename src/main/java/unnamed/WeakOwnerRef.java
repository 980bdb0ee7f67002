/*
 * Weak reference to a Recomposer that also keeps a Throwable captured alongside it.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class WeakOwnerRef extends WeakReference {
    public final Object creationTrace;

    public WeakOwnerRef(Recomposer recomposer, Throwable th) {
        super(recomposer);
        this.creationTrace = th;
    }
}
