package unnamed;

import com.sytanex.nebulos.api.Pad;

/** The pad's SDL button index (PadButtons), under the name the code imports. */
public final class PadKeys {
    private PadKeys() {}

    public static Integer keyOf(Pad pad) { return PadButtons.toButton(pad); }
    public static Integer keyCodeOf(Pad pad) { return PadButtons.toButton(pad); }
}
