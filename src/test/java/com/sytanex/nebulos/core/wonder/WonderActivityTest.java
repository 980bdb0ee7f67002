/*
 * Builds an XCI file with SwitchDumps, carrying a build id that SwitchDumps.buildId gets from
 * WonderXciDump and a field name. It launches WonderActivity with the intent that WonderCore makes
 * from that file, runs the activity through SwitchDumps.run, and checks the prepared layout with
 * the shared SwitchDumps.assertPrepared.
 */
package com.sytanex.nebulos.core.wonder;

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

/** A Wonder XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class WonderActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File xci = SwitchDumps.xci(context, "Game.xci", SwitchDumps.buildId(WonderXciDump.class, "MAIN_BUILD_ID_100"), null);
        Intent intent = WonderCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        // The file's path must reach the activity unchanged, in the extra named by
        // WonderCore.EXTRA_ROM_PATH.
        assertEquals(xci.getPath(), intent.getStringExtra(WonderCore.EXTRA_ROM_PATH));

        SwitchDumps.run(WonderActivity.class, intent);
        // The core name, the title id and an empty final argument are this test's expectations,
        // handed to the shared assertion.
        SwitchDumps.assertPrepared(context, "wonder", "010015100B514000", "");
    }
}
