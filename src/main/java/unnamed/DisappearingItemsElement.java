/*
 * Modifier element that creates a DisappearingState holding its animator and, on update, moves a
 * new animator into an existing state. Equality uses the animator reference, and the hash comes
 * from the animator.
 */
package unnamed;

final class DisappearingItemsElement extends AbstractStateHolder {
    public final DisappearingAnimator animator;

    public DisappearingItemsElement(DisappearingAnimator disappearingAnimator) {
        this.animator = disappearingAnimator;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DisappearingItemsElement)) {
            return false;
        }
        // This is a reference comparison, so distinct animators that are equal by value still make
        // the elements unequal.
        return this.animator == ((DisappearingItemsElement) obj).animator;
    }

    @Override
    public final ViewPosition getInfo() {
        DisappearingState disappearingState = new DisappearingState();
        disappearingState.animator = this.animator;
        return disappearingState;
    }

    @Override
    public final void setState(ViewPosition viewPosition) {
        DisappearingState disappearingState = (DisappearingState) viewPosition;
        DisappearingAnimator disappearingAnimatorA = disappearingState.animator;
        DisappearingAnimator disappearingAnimator = this.animator;
        // The swap happens only when the animator differs and the state's element is attached. The
        // old animator is cancelled and unlinked from the state before the new one is linked, so
        // the old one stops referring to the state.
        if (!DelayKt.areEqual(disappearingAnimatorA, disappearingAnimator) && disappearingState.element.isAttached) {
            DisappearingAnimator previous = disappearingState.animator;
            previous.cancel();
            previous.dispatchLock = null;
            disappearingAnimator.dispatchLock = disappearingState;
            disappearingState.animator = disappearingAnimator;
        }
    }

    @Override
    public final int hashCode() {
        return this.animator.hashCode();
    }

    @Override
    public final String toString() {
        return "DisplayingDisappearingItemsElement(animator=" + this.animator + ')';
    }
}
