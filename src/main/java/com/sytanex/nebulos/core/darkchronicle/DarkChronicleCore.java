/*
 * Describes a PS2 core as a singleton CoreDescriptor with a fixed id, names, the PS2 system, the
 * iso extension and a one-entry serial set. isDarkChronicleSerial checks a serial against that set
 * after normalizing it. launchIntent builds an Intent aimed at DarkChronicleActivity and attaches
 * the ROM path and title extras. register hands this instance to CoreRegistry, and sub-cores and
 * sniffing fall back to the interface defaults.
 */
package com.sytanex.nebulos.core.darkchronicle;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import unnamed.CommonUtils;

public final class DarkChronicleCore implements CoreDescriptor {

    /**
     * The only instance; the constructor is private, so register and all callers share this one
     * object.
     */
    @NotNull public static final DarkChronicleCore INSTANCE = new DarkChronicleCore();

    @NotNull private static final String id = "darkchronicle";
    @NotNull private static final String displayName = "ChronicleTwo (Dark Chronicle)";

    private DarkChronicleCore() {}

    @NotNull @Override public String getId() { return id; }
    @NotNull @Override public String getVersion() { return "ChronicleTwo (Dark Chronicle, nebulos patches)"; }
    @NotNull @Override public String getDisplayName() { return displayName; }
    @NotNull @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @NotNull @Override public Set<String> getExtensions() { return extensions; }

    @NotNull public static final String ENGINE_ID = "1";

    @NotNull private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.PS2);
    @NotNull private static final Set<String> extensions = SetsKt.setOf("iso");

    @NotNull private static final Set<String> SERIALS = SetsKt.setOf("SCES-51190");

    @NotNull
    public final Set<String> getSERIALS() {
        return SERIALS;
    }

    /** True exactly for Dark Chronicle serials, after normalizing case, '_' and '.'. */
    public final boolean isDarkChronicleSerial(@Nullable String serial) {
        if (serial == null) {
            return false;
        }
        // Locale.ROOT keeps the upper-casing independent of the device language; under a Turkish
        // locale, for example, 'i' would otherwise become a dotted capital.
        String upper = serial.toUpperCase(Locale.ROOT);
        String dashed = upper.replace('_', '-');
        // Example: "sces_511.90" becomes "SCES_511.90", then "SCES-511.90", then "SCES-51190",
        // which is in SERIALS; the dot is removed as a literal string, not a regex pattern.
        return SERIALS.contains(StringsKt.replace(dashed, ".", "", false));
    }

    @NotNull @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    /**
     * Intent extra key for the ROM path; anything reading the launch intent has to use this same
     * key and "nebulos.title".
     */
    public static final String EXTRA_ROM_PATH = "nebulos.darkchronicle.path";

    public static final String TITLE = "Dark Chronicle";

    @NotNull @Override
    public Intent launchIntent(@NotNull Context context, @NotNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, DarkChronicleActivity.class);
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", TITLE);
        // Needed so the intent can be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static final String STATE_UNAVAILABLE_REASON = "Dark Chronicle (ChronicleTwo) uses the game's own saves.";

    public final void register() {
        // Passes this same instance to the registry, so getId and the other getters answer for it
        // there.
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        // No core-specific detection; the interface default decides.
        return CoreDescriptor.super.sniff(name, bytes);
    }
}
