package unnamed;

import com.sytanex.nebulos.api.Pad;

/** The pad's SDL button index (PadButtons), under the name the code imports. */
public final class PadCodes {
    private PadCodes() {}

    public static Integer codeFor(Pad pad) { return PadButtons.toButton(pad); }
    public static Integer codeOf(Pad pad) { return PadButtons.toButton(pad); }
}
