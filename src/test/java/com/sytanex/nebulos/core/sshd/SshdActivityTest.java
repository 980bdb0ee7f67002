/*
 * Launches a Skyward Sword HD cartridge image through SshdCore. It checks that the activity dumps
 * the image, lays out the engine's files under the sshd folder for the title id shown, and runs
 * the engine via the shared SwitchDumps helpers.
 */
package com.sytanex.nebulos.core.sshd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SwitchDumps;

/** A Skyward Sword HD XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class SshdActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The build id from SshdXciDump's MAIN_BUILD_ID_101 goes in the fourth place here, after
        // an 8-byte zero array.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], SwitchDumps.buildId(SshdXciDump.class, "MAIN_BUILD_ID_101"));
        Intent intent = SshdCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(SshdCore.EXTRA_ROM_PATH));

        SwitchDumps.run(SshdActivity.class, intent);
        SwitchDumps.assertPrepared(context, "sshd", "01002DA013484000", "");
    }
}
