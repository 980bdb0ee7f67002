/*
 * Describes one native-port core to the app's registry. A single shared instance reports its id,
 * names, version, the accepted gba extension and its one system. It also builds the Intent that
 * starts MFusionActivity with the ROM path and title as extras. register() hands the instance to
 * CoreRegistry, and sub-cores and content sniffing fall back to the CoreDescriptor defaults.
 */
package com.sytanex.nebulos.core.mfusion;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

/** Registers the Metroid Fusion native port. */
public final class MFusionCore implements CoreDescriptor {
    private MFusionCore() {}

    /**
     * The private constructor makes this the only instance, and register() passes exactly this
     * object to the registry.
     */
    public static final MFusionCore INSTANCE = new MFusionCore();

    /**
     * Key for the ROM path extra; MFusionActivity returns the same string from getRomPathExtra.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.mfusion.path";
    public static final String GAME_TITLE = "Metroid Fusion";

    /**
     * Built once at class load and returned by getSystems and getExtensions, so every call sees
     * the same set objects.
     */
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.GBA);
    private static final Set<String> extensions = SetsKt.setOf("gba");

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public String getId() {
        return "mfusion";
    }

    @Override
    public String getDisplayName() {
        return "Metroid Fusion native port";
    }

    @Override
    public String getVersion() {
        String pin = "62c52f4";
        return "metroid-fs-recomp " + pin + " (nebulos patches)";
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public List<SubCore> getSubCores() {
        // Delegates to the interface default rather than listing sub-cores of its own.
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        // The shared helper builds the base Intent aimed at MFusionActivity; the extras call then
        // gets EXTRA_ROM_PATH, the "nebulos.title" key and GAME_TITLE.
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, MFusionActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // Context, which callers may pass here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        // Content detection is left entirely to the interface default.
        return CoreDescriptor.super.sniff(name, bytes);
    }
}
