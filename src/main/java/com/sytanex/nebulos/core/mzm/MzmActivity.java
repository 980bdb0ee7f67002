/*
 * Supplies the fixed values the GbaPortActivity base asks for: core id and title from MzmCore, the
 * expected ROM digest, an engine id, and the extra key for the ROM path.
 */
package com.sytanex.nebulos.core.mzm;

import com.sytanex.nebulos.recomp.GbaPortActivity;

/**
 * Hosts the Metroid: Zero Mission native port.
 */
public final class MzmActivity extends GbaPortActivity {
    @Override public String getCoreId() { return MzmCore.INSTANCE.getId(); }
    @Override public String getGameTitle() { return MzmCore.GAME_TITLE; }
    // SHA-1 of the expected ROM.
    @Override public String getRomSha1() { return "5de8536afe1f0078ee6fe1089f890e8c7aa0a6e8"; }
    @Override public String getEngineId() { return "1"; }
    /**
     * This key must stay equal to the one MzmCore.launchIntent writes under.
     */
    @Override public String getRomPathExtra() { return MzmCore.EXTRA_ROM_PATH; }
}
