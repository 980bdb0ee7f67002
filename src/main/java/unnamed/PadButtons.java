package unnamed;

import com.sytanex.nebulos.api.Pad;

/**
 * A pad's SDL game-controller button index, or null for a pad that is no SDL button (triggers,
 * stick directions, HOME, BACK). SDL order: A 0, B 1, X 2, Y 3, back 4, guide 5, start 6, left
 * stick 7, right stick 8, left shoulder 9, right shoulder 10, D-pad up/down/left/right 11-14.
 */
public final class PadButtons {
    private PadButtons() {}

    public static Integer toButton(Pad pad) {
        switch (pad) {
            case A: return 0;
            case B: return 1;
            case X: return 2;
            case Y: return 3;
            case SELECT: return 4;
            case START: return 6;
            case L3: return 7;
            case R3: return 8;
            case L1: return 9;
            case R1: return 10;
            case DPAD_UP: return 11;
            case DPAD_DOWN: return 12;
            case DPAD_LEFT: return 13;
            case DPAD_RIGHT: return 14;
            default: return null;
        }
    }
    public static Integer codeOf(Pad pad) { return toButton(pad); }
    public static Integer buttonIdFor(Pad pad) { return toButton(pad); }
}
