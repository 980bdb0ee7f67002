/*
 * Describes a single shared launch target for one game on the SWITCH system, accepting only .xci
 * images. Identity, system and extension sets are fixed constants returned by the getters.
 * Sub-cores and sniffing fall back to the CoreDescriptor defaults. The launch intent targets
 * LasActivity, carries the ROM path and game title as extras, and starts in a new task; register()
 * adds this instance to CoreRegistry.
 */
package com.sytanex.nebulos.core.las;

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
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import unnamed.CommonUtils;

/**
 * Switch CoreDescriptor for the native The Legend of Zelda: Link's Awakening
 * port, launched from .xci images.
 */
public final class LasCore implements CoreDescriptor {

    private static final String ID = "las";

    private static final String DISPLAY_NAME =
            "Link's Awakening runtime (The Legend of Zelda: Link's Awakening)";

    private static final Set<System> SYSTEMS = SetsKt.setOf(System.SWITCH);

    private static final Set<String> EXTENSIONS = SetsKt.setOf("xci");

    public static final String GAME_TITLE = "The Legend of Zelda: Link's Awakening";

    public static final String TITLE_ID = "01006BB00C6F0000";

    /** Matches titles such as "Link's Awakening" / "Links Awakening". */
    private static final Regex TITLE =
            new Regex("link.?s\\W*awakening", RegexOption.IGNORE_CASE);

    /**
     * The only instance, because the constructor is private.
     */
    public static final LasCore INSTANCE = new LasCore();

    /** Intent extra key carrying the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.las.path";

    /** Why the runtime state screen has no Save/Load buttons. */
    public static final String STATE_UNAVAILABLE_REASON =
            "Link's Awakening (native port) uses the game's own saves.";

    private LasCore() {}

    @Override public String getId() { return ID; }

    @Override public String getDisplayName() { return DISPLAY_NAME; }

    @Override public Set<System> getSystems() { return SYSTEMS; }

    @Override public Set<String> getExtensions() { return EXTENSIONS; }

    @Override
    public List<SubCore> getSubCores() {
        // Explicitly defers to the interface default, so any sub-core list comes from
        // CoreDescriptor.
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public String getVersion() {
        return "Link's Awakening 1.0.0/1.0.1 on the Odyssey runtime (nebulos patches)";
    }

    /** Whether the given title names Link's Awakening. */
    public boolean isLinksAwakeningTitle(String nsTitle) {
        // Fails fast with the parameter name instead of passing null into the regex.
        if (nsTitle == null) throw new NullPointerException("nsTitle");
        // containsMatchIn searches anywhere in the string, so extra text around the name still
        // matches; ".?" permits an apostrophe or nothing before "s", and "\W*" permits any run of
        // spaces or punctuation before the last word.
        return TITLE.containsMatchIn(nsTitle);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, LasActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires this flag when the context passed in is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Registers this core with the CoreRegistry. */
    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public System sniff(String path, byte[] header) {
        // Detection by path and header is left entirely to the interface default.
        return CoreDescriptor.super.sniff(path, header);
    }
}
