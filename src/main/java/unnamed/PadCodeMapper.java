package unnamed;

import com.sytanex.nebulos.api.Pad;

/** A pad's SDL game-controller button index (A 0, B 1, X 2, Y 3, BACK 4, START 6, sticks 7/8, shoulders 9/10, D-pad 11-14); null for triggers and stick halves. */
public final class PadCodeMapper {
    private PadCodeMapper() {}

    public static Integer map(Pad pad) {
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
}
