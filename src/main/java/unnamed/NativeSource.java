package unnamed;

import com.sytanex.nebulos.api.Pad;

/** The pad's SDL button index (PadButtons), under the name the code imports. */
public final class NativeSource {
    private NativeSource() {}

    public static Integer button(Pad pad) { return PadButtons.toButton(pad); }
}
