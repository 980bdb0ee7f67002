/*
 * Checks the launch of a ROM for System.N3DS through MsrCore. MsrActivity records the ROM's
 * absolute path in a text file under MsrFiles' folder, installs a driver library under the app's
 * files folder, and runs the engine with the single argument "--direct". The engine module is
 * placed in MsrFiles' folder before the launch.
 */
package com.sytanex.nebulos.core.msr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A Samus Returns ROM launched from the library reaches MsrActivity, which records the ROM, installs the bundled driver and runs the game. */
@RunWith(RobolectricTestRunner.class)
public class MsrActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchRecordsTheRomInstallsTheDriverAndRunsTheGame() throws Exception {
        NativeDir.install();
        File module = new File(MsrFiles.INSTANCE.folder(context), MsrFiles.MODULE);
        module.getParentFile().mkdirs();
        // The module file holds only the four ELF magic bytes, written after its parent folders
        // are created.
        Files.write(module.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        File rom = new File(context.getCacheDir(), "msr.3ds");
        Files.write(rom.toPath(), new byte[512]);
        Intent intent = MsrCore.INSTANCE.launchIntent(context, new LaunchRequest(rom.getPath(), null, System.N3DS, false, null, null));

        MsrActivity activity = Robolectric.buildActivity(MsrActivity.class, intent).setup().get();
        EngineRuns.awaitEngine();

        // game-path.txt holds the ROM's absolute path followed by one newline.
        assertEquals(rom.getAbsolutePath() + "\n", new String(Files.readAllBytes(new File(MsrFiles.INSTANCE.folder(context), "user/msr/game-path.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(context.getFilesDir(), "msr/gpu_drivers/nebulos-turnip/libvulkan_freedreno.so").isFile());
        assertArrayEquals(new String[]{"--direct"}, activity.getArguments());
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libmsr_main.so ended with 0")));
    }
}
