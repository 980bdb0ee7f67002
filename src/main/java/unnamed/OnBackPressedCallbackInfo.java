/*
 * Value class that pairs a back-callback handler with an optional lifecycle owner. Equality,
 * hashing and the string form all use both fields, so two records for the same pair compare equal.
 */
package unnamed;

public final class OnBackPressedCallbackInfo extends BackCallback {
    public final BackCallbackHandler callback;
    public final LifecycleOwner owner;

    public OnBackPressedCallbackInfo(LifecycleOwner owner, BackCallbackHandler callback) {
        // The callback is required; a null one fails here, while owner may be null.
        callback.getClass();
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OnBackPressedCallbackInfo)) return false;
        OnBackPressedCallbackInfo that = (OnBackPressedCallbackInfo) other;
        return DelayKt.areEqual(this.callback, that.callback) && DelayKt.areEqual(this.owner, that.owner);
    }

    @Override
    public final int hashCode() {
        // Seeds the hash from the callback and adds the owner's hash, or 0 for no owner; callback
        // hash 2 and owner hash 5 give 62 + 5 = 67.
        int result = 31 * this.callback.hashCode();
        return result + (this.owner == null ? 0 : this.owner.hashCode());
    }

    @Override
    public final String toString() {
        return "OnBackPressedCallbackInfo(callback=" + this.callback + ", owner=" + this.owner + ")";
    }}
