/*
 * Describes the Longshot core to the launcher: a fixed id and name, the SWITCH2 system and the nup
 * extension, plus a title check and a launch intent for LongshotActivity. register adds the
 * singleton to CoreRegistry, while sub-cores and file sniffing fall back to the CoreDescriptor
 * defaults.
 */
package com.sytanex.nebulos.core.longshot;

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

// Ocarina of Time (Longshot) core: registers itself with CoreRegistry and launches
// LongshotActivity for .nup files.
public final class LongshotCore implements CoreDescriptor {

    public static final LongshotCore INSTANCE = new LongshotCore();

    /** Intent extra carrying the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.longshot.path";
    public static final String ENGINE_ID = "1";
    private static final String id = "longshot";
    private static final String displayName = "Ocarina of Time (Longshot)";
    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH2);
    private static final Set<String> extensions = SetsKt.setOf("nup");
    /**
     * Matching ignores case and allows any run of non-word characters between the words, so
     * "Ocarina-of-Time" and "OcarinaOfTime" match, but "Ocarina_of_Time" does not, because
     * underscore is a word character.
     */
    private static final Regex TITLE = new Regex("ocarina\\W*of\\W*time", RegexOption.IGNORE_CASE);
    public static final String GAME_TITLE = "Ocarina of Time";
    public static final String STATE_UNAVAILABLE_REASON = "Ocarina of Time (Longshot) uses the game's own saves.";

    private LongshotCore() {
    }

    /** Only titles matching Ocarina of Time qualify. */
    public final boolean isOcarinaSwitch2Title(String rom) {
        // containsMatchIn finds the pattern anywhere, so a full path or a file name with other
        // text around the title still qualifies.
        return TITLE.containsMatchIn(rom);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public String getVersion() {
        return "Longshot 67efc4d (mac port, nebulos Android)";
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, LongshotActivity.class);
        CommonUtils.putRomExtras(request, intent, "nebulos.longshot.path", "nebulos.title", "Ocarina of Time");
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        // Nothing in this class calls register, so the core stays unknown to CoreRegistry until
        // some caller does.
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String s, byte[] bs) {
        return CoreDescriptor.super.sniff(s, bs);
    }
}
