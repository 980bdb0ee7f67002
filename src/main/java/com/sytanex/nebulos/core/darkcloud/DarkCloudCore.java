/*
 * Describes a PS2 core as a singleton CoreDescriptor with a fixed id, names, the PS2 system, the
 * iso extension and a one-entry serial set. isDarkCloudSerial tests a serial against that set by
 * exact lookup. launchIntent builds an Intent aimed at DarkCloudActivity and attaches the ROM path
 * and title extras. register hands this instance to CoreRegistry, and sub-cores and sniffing use
 * the interface defaults.
 */
package com.sytanex.nebulos.core.darkcloud;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

public final class DarkCloudCore implements CoreDescriptor {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    @NotNull public static final DarkCloudCore INSTANCE = new DarkCloudCore();

    @NotNull private static final String id = "darkcloud";
    @NotNull private static final String displayName = "Chronicle (Dark Cloud)";

    private DarkCloudCore() {}

    @NotNull @Override public String getId() { return id; }
    @NotNull @Override public String getVersion() { return "Chronicle (Dark Cloud, nebulos patches)"; }
    @NotNull @Override public String getDisplayName() { return displayName; }
    @NotNull @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @NotNull @Override public Set<String> getExtensions() { return extensions; }

    @NotNull public static final String ENGINE_ID = "1";

    @NotNull private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.PS2);
    @NotNull private static final Set<String> extensions = SetsKt.setOf("iso");

    @NotNull private static final Set<String> SERIALS = SetsKt.setOf("SCUS-97111");

    @NotNull
    public final Set<String> getSERIALS() {
        return SERIALS;
    }

    /** True exactly for Dark Cloud serials. */
    public final boolean isDarkCloudSerial(@Nullable String serial) {
        // Exact, case-sensitive lookup with no normalization, so "SCUS-97111" matches while
        // "scus-97111" or "SCUS_97111" give false; null short-circuits to false before contains
        // runs.
        return serial != null && SERIALS.contains(serial);
    }

    @NotNull @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    /**
     * Intent extra key for the ROM path, passed along with "nebulos.title" and TITLE; readers of
     * the intent must use the same keys.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.darkcloud.path";

    public static final String TITLE = "Dark Cloud";

    @NotNull @Override
    public Intent launchIntent(@NotNull Context context, @NotNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, DarkCloudActivity.class);
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", TITLE);
        // Lets the intent be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static final String STATE_UNAVAILABLE_REASON = "Dark Cloud (Chronicle) uses the game's own saves.";

    public final void register() {
        // Registers this single instance.
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        // Delegates to the interface default with no core-specific detection.
        return CoreDescriptor.super.sniff(name, bytes);
    }
}
