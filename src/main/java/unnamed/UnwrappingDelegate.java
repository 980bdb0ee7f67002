/*
 * Pairs a Transform handler with a Delegate and strips one level of wrapping, so a stored delegate
 * is never itself an UnwrappingDelegate.
 */
package unnamed;

public final class UnwrappingDelegate implements Delegate {
    public final Transform handler;
    public final Delegate delegate;

    public UnwrappingDelegate(Delegate delegate, Transform handler) {
        this.handler = handler;

        if (delegate instanceof UnwrappingDelegate) {
            this.delegate = ((UnwrappingDelegate) delegate).delegate;
        } else {
            this.delegate = delegate;
        }
    }
}
