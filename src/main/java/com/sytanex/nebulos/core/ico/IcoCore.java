package com.sytanex.nebulos.core.ico;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

/**
 * ICO (PS2) core, run by ico-pc. {@link #register()} puts this core on the
 * [CoreRegistry]; launches go to [IcoCoreActivity].
 */
public final class IcoCore implements CoreDescriptor {

    /** Stable engine id. */
    public static final String ENGINE_ID = "1";

    /** Intent extra carrying the game disc's path. */
    public static final String EXTRA_ROM_PATH = "nebulos.ico.path";

    public static final String STATE_UNAVAILABLE_REASON =
            "ICO (ico-pc) uses the game's own saves.";

    /** Display title passed to the launched activity. */
    public static final String TITLE = "ICO";

    /**
     * Single shared descriptor. The constructor is private.
     */
    public static final IcoCore INSTANCE = new IcoCore();

    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.PS2);

    private static final Set<String> extensions =
            ArraysKt.toSet(new String[]{"iso", "chd", "bin", "cue"});

    /** ICO's PS2 disc serials. */
    private static final Set<String> SERIALS = ArraysKt.toSet(new String[]{
            "SCUS-97113",
            "SCES-50760",
            "SCPS-11003",
            "SCPS-56001",
            "SCPS-55001",
            "SCUS-97158"
    });

    private IcoCore() {
    }

    /** Stable identifier for this core. */
    @Override
    public String getId() {
        return "ico";
    }

    /** Human-readable name shown in pickers/settings. */
    @Override
    public String getDisplayName() {
        return "ico-pc (ICO)";
    }

    /** Plugin/library version reported by the core UI. */
    @Override
    public String getVersion() {
        return "ico-pc v0.11.12+ (nebulos patches)";
    }

    /** The systems this core can launch. */
    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    /** File extensions the core claims. */
    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    /**
     * Returns the shared serial set itself.
     */
    public final Set<String> getSERIALS() {
        return SERIALS;
    }

    /** Whether the given serial is a known ICO disc. */
    public final boolean isIcoSerial(String serial) {
        // Null-safe and case-sensitive with an exact match. "SCUS-97113" matches; "scus-97113" and
        // "SCUS97113" do not.
        return serial != null && SERIALS.contains(serial);
    }

    @Override
    public Intent launchIntent(Context from, LaunchRequest request) {
        // The disc path goes under EXTRA_ROM_PATH and the title under "nebulos.title".
        Intent intent = CommonUtils.createLaunchIntent(from, request, from, IcoCoreActivity.class);
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", TITLE);
        // Needed because `from` may be a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Register this core with [CoreRegistry]. */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
