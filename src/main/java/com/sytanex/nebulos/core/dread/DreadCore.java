/*
 * Describes a Switch core as a singleton CoreDescriptor with a fixed id, names, the SWITCH system
 * and the xci extension. isDreadTitle matches titles by a case-insensitive pattern. launchIntent
 * builds an Intent aimed at DreadActivity and attaches the ROM path and game title extras.
 * register hands this instance to CoreRegistry, and sub-cores and sniffing come from the interface
 * defaults.
 */
package com.sytanex.nebulos.core.dread;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import unnamed.CommonUtils;

public final class DreadCore implements CoreDescriptor {

    /**
     * The single shared instance; the constructor is private.
     */
    @NotNull public static final DreadCore INSTANCE = new DreadCore();

    @NotNull private static final String id = "dread";
    @NotNull private static final String displayName = "Dread runtime (Metroid Dread)";

    private DreadCore() {}

    @NotNull @Override public String getId() { return id; }
    @NotNull @Override public String getVersion() { return "Dread 2.1.0 on the Odyssey runtime (nebulos patches)"; }
    @NotNull @Override public String getDisplayName() { return displayName; }
    @NotNull @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @NotNull @Override public Set<String> getExtensions() { return extensions; }

    @NotNull
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    @NotNull
    private static final Set<String> extensions = SetsKt.setOf("xci");

    @NotNull
    public static final String TITLE_ID = "010093801237C000";
    @NotNull
    private static final Regex TITLE = new Regex("metroid\\W*dread", RegexOption.IGNORE_CASE);

    /** True for titles matching the Metroid Dread pattern. */
    public final boolean isDreadTitle(@NotNull String title) {
        // containsMatchIn searches anywhere in the string, so extra text around the name, as in
        // "Metroid Dread (EU)", still matches.
        return TITLE.containsMatchIn(title);
    }

    @NotNull @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    /**
     * Intent extra key for the ROM path; readers of the launch intent must use this key and
     * "nebulos.title".
     */
    @NotNull public static final String EXTRA_ROM_PATH = "nebulos.dread.path";

    @NotNull public static final String GAME_TITLE = "Metroid Dread";

    @NotNull @Override
    public Intent launchIntent(@NotNull Context context, @NotNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, DreadActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Lets the intent be started from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @NotNull
    public static final String STATE_UNAVAILABLE_REASON =
            "Metroid Dread (native port) uses the game's own saves.";

    public final void register() {
        // Registers this single instance with the shared registry.
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        // Uses the interface default with no Switch-specific detection.
        return CoreDescriptor.super.sniff(name, bytes);
    }
}
