package unnamed;

import com.sytanex.nebulos.api.Pad;

/** The pad's SDL button index (PadButtons), under the name the code imports. */
public final class PadMapper {
    private PadMapper() {}

    public static Integer toKeyCode(Pad pad) { return PadButtons.toButton(pad); }
}
