/*
 * Checks that launching a disc through IcoCore reaches IcoCoreActivity, which writes a config
 * file, passes the disc path to IcoActivity and runs the staged engine library until it exits with
 * code 0. The test then opens the in-game menu to check two things: a save request is answered
 * with the core's own status text, and Close Game finishes the activity.
 */
package com.sytanex.nebulos.core.ico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.api.MenuAction;
import com.sytanex.nebulos.api.menu.MenuModel;
import com.sytanex.nebulos.core.EngineRuns;
import com.synelio.icopc.IcoActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** An ICO disc launched from the library reaches IcoCoreActivity, which seeds the config and runs the staged game. */
@RunWith(RobolectricTestRunner.class)
public class IcoCoreActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchSeedsTheConfigAndRunsTheGame() throws Exception {
        // The engine library is staged before the launch intent is built, because the activity
        // expects a staged "ico_main" engine registered under IcoCore.ENGINE_ID.
        EngineRuns.stage(context, "ico", "ico_main", IcoCore.ENGINE_ID);
        File disc = new File(context.getCacheDir(), "ico.iso");
        // The disc holds 2048 bytes. Later assertions only compare its path, read back through
        // IcoActivity.sNebulosDisc.
        Files.write(disc.toPath(), new byte[2048]);
        Intent intent = IcoCore.INSTANCE.launchIntent(context, new LaunchRequest(disc.getPath(), null, System.PS2, false, null, "SCUS-97113"));

        IcoCoreActivity activity = Robolectric.buildActivity(IcoCoreActivity.class, intent).setup().get();
        // Waits for the engine run, so the config file and the SDL log lines exist before they are
        // read.
        EngineRuns.awaitEngine();

        File files = context.getExternalFilesDir(null);
        assertTrue(new String(Files.readAllBytes(new File(files, "config.toml").toPath())).contains("stick_fix = true"));
        assertEquals(disc.getPath(), IcoActivity.sNebulosDisc);
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libico_main.so ended with 0")));
        // The game keeps its own saves: the menu's save shows the core's reason, and Close Game ends the activity.
        MenuModel menu = EngineRuns.openMenu(activity);
        EngineRuns.pick(menu, MenuAction.SAVE_STATE);
        assertEquals("ICO (ico-pc) uses the game's own saves.", menu.getStatus());
        EngineRuns.closeGame(menu);
        assertTrue(activity.isFinishing());
    }
}
