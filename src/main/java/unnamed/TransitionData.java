/*
 * Value holding an optional fade and slide, a boolean flag and an effects map, with equality,
 * hashing and text built from those fields. In the flag-based constructor, bits 1 and 2 null out
 * fade and slide. Bit 32 makes scaleFade false, and bit 64 replaces the map with
 * EmptyMap.INSTANCE.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TransitionData {
    public final Fade fade;
    public final Slide slide;
    public final boolean scaleFade;
    public final Map effectsMap;

    public TransitionData(Fade fade, Slide slide, ArrayUtils changeSize, LinkedHashMap effectsMap, int flags) {
        // For example, flags 33 give a null fade, the given slide, scaleFade false and the given
        // map.
        this((flags & 1) != 0 ? null : fade, (flags & 2) != 0 ? null : slide, (flags & 4) != 0 ? null : changeSize, (flags & 32) == 0,
                (flags & 64) != 0 ? EmptyMap.INSTANCE : effectsMap);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransitionData)) {
            return false;
        }
        TransitionData transitionData = (TransitionData) obj;
        if (!DelayKt.areEqual(this.fade, transitionData.fade) || !DelayKt.areEqual(this.slide, transitionData.slide)) {
            return false;
        }
        if (!DelayKt.areEqual((Object) null, (Object) null)) {
            return false;
        }
        if (this.scaleFade != transitionData.scaleFade) {
            return false;
        }
        return DelayKt.areEqual(this.effectsMap, transitionData.effectsMap);
    }

    @Override
    public final int hashCode() {
        Fade fade = this.fade;
        int result = (fade == null ? 0 : fade.hashCode()) * 31;
        Slide slide = this.slide;
        // Combines the fade and slide hashes in base 31 with 0 for the third slot and multiplies
        // by 29791 (31³). BoolHash then folds in scaleFade, and the map hash is added last.
        int combined = BoolHash.combine(((result + (slide == null ? 0 : slide.hashCode())) * 31 + 0) * 29791, 31, this.scaleFade);
        return this.effectsMap.hashCode() + combined;
    }

    @Override
    public final String toString() {
        return "TransitionData(fade=" + this.fade + ", slide=" + this.slide + ", changeSize=" + null + ", scale=null, veil=null, hold="
                + this.scaleFade + ", effectsMap=" + this.effectsMap + ")";
    }

    public TransitionData(Fade fade, Slide slide, ArrayUtils changeSize, boolean z, Map map) {
        this.fade = fade;
        this.slide = slide;
        this.scaleFade = z;
        this.effectsMap = map;
    }
}
