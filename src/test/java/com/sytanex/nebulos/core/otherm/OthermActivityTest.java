package com.sytanex.nebulos.core.otherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.MenuAction;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.api.menu.MenuModel;
import com.sytanex.nebulos.api.save.SaveRoot;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Metroid: Other M: the build the Mac staged is taken in, a disc image is checked and unpacked, and the game runs with the menu's states. */
@RunWith(RobolectricTestRunner.class)
public class OthermActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The library the Mac built, staged with kit.txt (kit id, size), is taken in by the build: the game is then ready. */
    private void takeInTheMacBuild() throws Exception {
        NativeDir.install();
        File staged = new File(context.getExternalFilesDir(null), "staged/otherm");
        staged.mkdirs();
        File lib = new File(staged, "libotherm_main.so");
        Files.copy(new File(NativeDir.DIR, "libsoh.so").toPath(), lib.toPath());
        Files.write(new File(staged, "kit.txt").toPath(), ("1\n" + lib.length() + "\n").getBytes(StandardCharsets.UTF_8));
        OthermBuild.INSTANCE.build(context, new File(context.getCacheDir(), "project"), (f, s) -> Unit.INSTANCE);
        assertTrue(OthermBuild.INSTANCE.ready(context));
        assertFalse(staged.exists());
    }

    private Activity launch(File disc) {
        Intent intent = OthermCore.INSTANCE.launchIntent(context, new LaunchRequest(disc.getPath(), null, System.WII, false, null, OthermCore.GAME_ID));
        assertEquals(OthermActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OthermActivity.class, intent).setup().get();
    }

    @Test
    public void withoutTheMacsLibraryTheDeviceBuildsTheGame() throws Exception {
        NativeDir.install();
        File project = new File(context.getCacheDir(), "project");
        EngineRuns.zip(new File(project, "sys/main.dol"), "x", "x");
        EngineRuns.zip(new File(project, "files/rel/Release/game.rel"), "x", "x");
        // Translated, compiled from the translator's shards and linked.
        OthermBuild.INSTANCE.build(context, project, (f, s) -> Unit.INSTANCE);
        assertTrue(OthermBuild.INSTANCE.ready(context));
    }

    @Test
    public void aDiscOfAnotherRevisionIsRejectedWithTheCoresMessage() throws Exception {
        takeInTheMacBuild();
        File disc = EngineRuns.zip(new File(context.getCacheDir(), "otherm.iso"), "sys/main.dol", "not the game", "sys/boot.bin", "R3OE01");
        Activity activity = launch(disc);
        EngineRuns.waitFor(() -> EngineRuns.shows(activity, "This disc is not the version the port was made from."));

        assertTrue(EngineRuns.shows(activity, "It needs Metroid: Other M, USA (R3OE01), revision 1."));
        // The unpacked copy is thrown away; nothing stands as the game's files.
        File data = new File(context.getExternalFilesDir(null), "otherm");
        assertFalse(new File(data, "Disc/DATA.part").exists());
        assertFalse(new File(data, "Disc/DATA").exists());
        // The game's thread still waits for the files; it is ended so later tests don't wait on it.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread")) t.interrupt();
    }

    @Test
    public void unpackedGameFilesRunTheGameAndTheMenuSavesAndLoads() throws Exception {
        takeInTheMacBuild();
        // The game's files as a finished unpack leaves them.
        File data = new File(context.getExternalFilesDir(null), "otherm");
        File game = new File(data, "Disc/DATA");
        new File(game, "sys").mkdirs();
        EngineRuns.zip(new File(game, "files/rel/Release/game.rel"), "x", "x");
        Files.write(new File(game, "sys/main.dol").toPath(), new byte[4]);
        Files.write(new File(game, "sys/boot.bin").toPath(), new byte[4]);
        Files.write(new File(data, "Disc/otherm-dump.json").toPath(), "{\"files\":3}".getBytes(StandardCharsets.UTF_8));

        Activity activity = launch(new File("/games/otherm.iso"));
        EngineRuns.awaitEngine();

        assertTrue(new String(Files.readAllBytes(new File(data, "Config.toml").toPath()), StandardCharsets.UTF_8).contains("dvd_root = \"" + game.getAbsolutePath() + "\""));
        assertTrue(new File(data, "Metroid.ini").isFile());
        assertTrue(new File(context.getFilesDir(), "otherm/runtime/build.txt").isFile());
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libotherm_main.so ended with 0")));
        // The menu's save reaches the engine, which writes the slot's file in its state folder; the load finds it and closes the menu.
        MenuModel menu = EngineRuns.openMenu(activity);
        EngineRuns.pick(menu, MenuAction.SAVE_STATE);
        EngineRuns.waitFor(() -> EngineRuns.shows(activity, "State saved"));
        assertTrue(EngineRuns.shows(activity, "State saved"));
        assertTrue(new File(SaveRoot.coreSubDir(context, "otherm", "states"), "slot1.state").length() > 0);
        EngineRuns.openMenu(activity);
        EngineRuns.pick(menu, MenuAction.LOAD_STATE);
        EngineRuns.waitFor(() -> !menu.isOpen());
        assertFalse(menu.isOpen());
    }
}
