/*
 * Launches an Odyssey cartridge image through SmoCore. It checks that the activity dumps the
 * image, lays out the engine's files under the smo folder for the title id shown, and runs the
 * engine via the shared SwitchDumps helpers.
 */
package com.sytanex.nebulos.core.smo;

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

/** A Super Mario Odyssey XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class SmoActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The third argument is the build id that SwitchDumps.buildId takes from SmoXciDump's
        // MAIN_BUILD_ID_100, with null in the fourth place.
        File xci = SwitchDumps.xci(context, "Game.xci", SwitchDumps.buildId(SmoXciDump.class, "MAIN_BUILD_ID_100"), null);
        Intent intent = SmoCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(SmoCore.EXTRA_ROM_PATH));

        SwitchDumps.run(SmoActivity.class, intent);
        SwitchDumps.assertPrepared(context, "smo", "0100000000010000", "");
    }
}
