/*
 * Describes the Shadow of the Colossus core to the host's core registry as one shared instance. It
 * reports a fixed id, display name and version, claims PS2 images with the iso extension, and
 * recognises a single disc serial. Launching builds an Intent aimed at SotcActivity through
 * CommonUtils helpers and attaches the request's ROM extras and the title. The registry knows the
 * core only once register has been called.
 */
package com.sytanex.nebulos.core.sotc;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;
import com.sytanex.nebulos.api.System;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

public final class SotcCore implements CoreDescriptor {
    public static final String ENGINE_ID = "1";
    public static final String EXTRA_ROM_PATH = "nebulos.sotc.path";
    public static final SotcCore INSTANCE = new SotcCore();
    public static final String STATE_UNAVAILABLE_REASON = "Shadow of the Colossus (Celosia) uses the game's own saves.";
    public static final String TITLE = "Shadow of the Colossus";
    private static final String displayName;
    private static final String id;

    private static final Set<String> SERIALS = SetsKt.setOf("SCUS-97472");
    private static final Set<System> systems = SetsKt.setOf(System.PS2);
    private static final Set<String> extensions = SetsKt.setOf("iso");

    static {
        displayName = "Celosia (Shadow of the Colossus)";
        id = "sotc";
    }

    private SotcCore() {
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getId() {
        return id;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getDisplayName() {
        return displayName;
    }

    public final Set<String> getSERIALS() {
        return SERIALS;
    }

    /**
     * Null-safe exact match against SERIALS, so "scus-97472" or a serial with surrounding spaces
     * gives false.
     */
    public final boolean isSotcSerial(String serial) {
        return serial != null && SERIALS.contains(serial);
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getVersion() {
        return "Celosia (SotC USA, nebulos)";
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Set<System> getSystems() {
        return systems;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Set<String> getExtensions() {
        return extensions;
    }

    /**
     * Sub-core listing and header sniffing keep the CoreDescriptor defaults; neither is
     * specialised for this core.
     */
    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public System sniff(String path, byte[] header) {
        return CoreDescriptor.super.sniff(path, header);
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Intent launchIntent(Context context, LaunchRequest request) {
        // Builds the Intent for SotcActivity, then lets CommonUtils add the request's ROM extras
        // keyed by EXTRA_ROM_PATH, together with the nebulos.title key and TITLE.
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, SotcActivity.class);
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", TITLE);
        // Android requires NEW_TASK when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
