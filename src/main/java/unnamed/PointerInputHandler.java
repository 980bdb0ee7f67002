/*
 * Pointer-input handler selected by kind: kind 0 runs gesture detection with a GestureCallback
 * built with 0, and every other kind returns the unit result at once without awaiting input.
 */
package unnamed;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;

import kotlin.coroutines.Continuation;

public final class PointerInputHandler implements PointerInputEventHandler {
    public static final PointerInputHandler defaultInstance = new PointerInputHandler(0);
    /**
     * Kind 1 takes the default branch, so this instance never detects gestures.
     */
    public static final PointerInputHandler alternateInstance = new PointerInputHandler(1);
    public final int kind;

    public PointerInputHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(PointerInputScope scope, Continuation continuation) {
        switch (kind) {
            case 0:
                return GestureDetectors.detectGestures(scope, new GestureCallback(0), continuation);
            default:
                return UnitResult.INSTANCE;
        }
    }
}
