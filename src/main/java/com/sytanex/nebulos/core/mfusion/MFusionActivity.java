/*
 * Supplies the per-game constants that the shared port activity base class asks for through
 * overridden getters, each returning one final field.
 */
package com.sytanex.nebulos.core.mfusion;

import com.sytanex.nebulos.recomp.GbaPortActivity;

/** The activity for the Metroid Fusion native port. */
public final class MFusionActivity extends GbaPortActivity {
    /**
     * Matches MFusionCore.getId(), so the activity and its registry entry name the same core.
     */
    private final String coreId = "mfusion";
    private final String gameTitle = "Metroid Fusion";
    private final String romSha1 = "ca33f4348c2c05dd330d37b97e2c5a69531dfe87";
    private final String engineId = "1";
    /**
     * Same string as MFusionCore.EXTRA_ROM_PATH, which launchIntent uses to pass the ROM path, so
     * the two must change together.
     */
    private final String romPathExtra = "nebulos.mfusion.path";

    @Override
    public String getCoreId() { return coreId; }

    @Override
    public String getGameTitle() { return gameTitle; }

    @Override
    public String getRomSha1() { return romSha1; }

    @Override
    public String getEngineId() { return engineId; }

    @Override
    public String getRomPathExtra() { return romPathExtra; }
}
