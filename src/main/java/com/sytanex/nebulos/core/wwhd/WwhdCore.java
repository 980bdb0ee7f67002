/*
 * Registers a second launchable core the same way: a fixed id, display name, version, the WIIU
 * system and the single "wua" extension, with sub-cores and sniffing taken from the interface
 * defaults. launchIntent targets WwhdActivity and stores the ROM path under EXTRA_ROM_PATH and the
 * title under "nebulos.title". register() hands INSTANCE to CoreRegistry.
 */
package com.sytanex.nebulos.core.wwhd;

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

public final class WwhdCore implements CoreDescriptor {
    private WwhdCore() {}

    public static final WwhdCore INSTANCE;
    public static final String GAME_TITLE = "The Legend of Zelda: The Wind Waker HD";
    public static final String EXTRA_ROM_PATH = "nebulos.wwhd.path";
    private static final String id = "wwhd";
    private static final String displayName = "Wind Waker HD (60 fps)";
    private static final Set<com.sytanex.nebulos.api.System> systems;
    private static final Set<String> extensions;
    private static final Regex TITLE;
    public static final String STATE_UNAVAILABLE_REASON = "Wind Waker HD could not save a state here.";

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public String getVersion() {
        return "WindWakerHD-Android-Plus 1.11.1 (nebulos)";
    }

    public final boolean isWindWakerHdTitle(String title) {
        // A null title returns false without reaching the regex. Otherwise the two words match in
        // any case, with any run of whitespace or none between them, anywhere inside the title.
        return title != null && TITLE.containsMatchIn(title);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, WwhdActivity.class);
        unnamed.CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", "The Legend of Zelda: The Wind Waker HD");
        // This flag is needed because the context passed in need not be an activity, and Android
        // only lets non-activity contexts start activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String fileName, byte[] header) {
        return CoreDescriptor.super.sniff(fileName, header);
    }

    static {
        // Every static field is assigned here while the class initialises, so INSTANCE and its
        // getters see the sets and the pattern already built.
        INSTANCE = new WwhdCore();
        systems = SetsKt.setOf(com.sytanex.nebulos.api.System.WIIU);
        extensions = SetsKt.setOf("wua");
        TITLE = new Regex("wind\\s*waker", RegexOption.IGNORE_CASE);
    }
}
