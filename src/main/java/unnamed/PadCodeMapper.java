package unnamed;

import com.sytanex.nebulos.api.Pad;

/** A pad's SDL game-controller button index (PadButtons), under the name the code imports. */
public final class PadCodeMapper {
    private PadCodeMapper() {}

    public static Integer map(Pad pad) { return PadButtons.toButton(pad); }
}
