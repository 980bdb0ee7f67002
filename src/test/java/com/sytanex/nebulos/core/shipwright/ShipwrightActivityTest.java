package com.sytanex.nebulos.core.shipwright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** An Ocarina of Time ROM launched from the library reaches ShipwrightActivity, which lays out the engine's home and runs the staged engine. */
@RunWith(RobolectricTestRunner.class)
public class ShipwrightActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchPreparesTheHomeAndStartsTheEngine() throws Exception {
        NativeDir.install();
        // The engine library as the Mac build stages it: the library and its build.txt (version, size).
        File staged = new File(context.getExternalFilesDir(null), "staged/shipwright");
        staged.mkdirs();
        File lib = new File(staged, "libsoh.so");
        Files.copy(new File(NativeDir.DIR, "libsoh.so").toPath(), lib.toPath());
        Files.write(new File(staged, "build.txt").toPath(), ("1\n" + lib.length() + "\n").getBytes(StandardCharsets.UTF_8));
        File home = new File(context.getFilesDir(), "shipwright");
        home.mkdirs();
        Files.write(new File(home, "shipofharkinian.json").toPath(), "{\"CVars\":{\"gSettings\":{\"InterpolationFPS\":20,\"Volume\":7}}}".getBytes(StandardCharsets.UTF_8));
        Intent intent = ShipwrightCore.INSTANCE.launchIntent(context,
                new LaunchRequest("/games/oot.z64", null, System.N64, false, null, null));
        assertEquals("/games/oot.z64", intent.getStringExtra(ShipwrightCore.EXTRA_ROM_PATH));

        ShipwrightActivity activity = Robolectric.buildActivity(ShipwrightActivity.class, intent).setup().get();
        com.sytanex.nebulos.core.EngineRuns.awaitEngine();

        // The pinned CVars are merged over the player's own, which stay.
        JSONObject cvars = new JSONObject(new String(Files.readAllBytes(new File(home, "shipofharkinian.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("CVars");
        assertEquals(60, cvars.getJSONObject("gSettings").getInt("InterpolationFPS"));
        assertEquals(7, cvars.getJSONObject("gSettings").getInt("Volume"));
        assertEquals(1, cvars.getJSONObject("gSettings").getJSONObject("Notifications").getInt("Mute"));
        assertTrue(new File(context.getFilesDir(), "shipwright/game/libsoh.so").isFile());
        assertTrue(ShadowLog.getLogsForTag("ShipwrightActivity").stream().anyMatch(l -> l.msg.startsWith("native event kind=0")));
        // The game keeps its own saves: the menu's save and load are refused with the core's reason.
        ShipwrightSession session = new ShipwrightSession(activity);
        assertFalse(session.saveState(1));
        assertEquals(ShipwrightCore.STATE_UNAVAILABLE_REASON, session.getStateUnavailableReason());
    }
}
