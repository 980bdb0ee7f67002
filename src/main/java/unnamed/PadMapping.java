package unnamed;

import com.sytanex.nebulos.api.Pad;

/** The pad's SDL button index (PadButtons), under the name the code imports. */
public final class PadMapping {
    private PadMapping() {}

    public static Integer toButtonCode(Pad pad) { return PadButtons.toButton(pad); }
}
