/*
 * Describes the recompiled NES port as a core the app can register and launch. One shared instance
 * exposes a fixed id, display name, extension set and system, recognises matching titles by regex,
 * and builds the Intent that starts Smb1Activity with the ROM path and title extras. register()
 * has to be called before CoreRegistry knows about the core. Sub-cores and content sniffing fall
 * back to the interface defaults.
 */
package com.sytanex.nebulos.core.smb1;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import unnamed.CommonUtils;

public final class Smb1Core implements CoreDescriptor {
    private static final String displayName;
    private static final Set<String> extensions;
    public static final String GAME_TITLE = "Super Mario Bros.";
    private static final String id;
    public static final Smb1Core INSTANCE = new Smb1Core();
    /**
     * Ignoring case and surrounding whitespace, this matches the GAME_TITLE words with an optional
     * final period. After the title, only a suffix starting with ( or [ may follow. For example,
     * the title plus " (World)" matches, but the title plus " 3" does not.
     */
    private static final Regex TITLE = new Regex("^\\s*super\\s+mario\\s+bros\\.?\\s*([(\\[].*)?$", RegexOption.IGNORE_CASE);
    public static final String EXTRA_ROM_PATH = "nebulos.smb1.path";
    public static final String ENGINE_ID = "1";
    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.NES);

    private Smb1Core() {
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getDisplayName() {
        return displayName;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getId() {
        return id;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public String getVersion() {
        return "SuperMarioBrosNESRecomp de4218f (nebulos patches)";
    }

    public final boolean isSuperMarioBrosTitle(String str) {
        str.getClass();
        // Because the pattern is anchored with ^ and $, containsMatchIn acts as a whole-string
        // match here; a null str throws NullPointerException at getClass.
        return TITLE.containsMatchIn(str);
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public Intent launchIntent(Context context, LaunchRequest launchRequest) {
        Intent intent = CommonUtils.createLaunchIntent(context, launchRequest, context, Smb1Activity.class);
        CommonUtils.putLaunchExtras(launchRequest, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override // com.sytanex.nebulos.api.CoreDescriptor
    public com.sytanex.nebulos.api.System sniff(String str, byte[] bArr) {
        return CoreDescriptor.super.sniff(str, bArr);
    }

    static {
        // This block runs after INSTANCE has been constructed, which is fine only because the
        // constructor reads none of these fields.
        id = "smb1";
        displayName = "SuperMarioBrosNESRecomp (" + GAME_TITLE + ")";
        extensions = SetsKt.setOf("nes");
    }
}
