/*
 * Builds an XCI with SwitchDumps, launches it through BotwCore and BotwActivity, and checks the
 * prepared files and a log line that names the data root.
 */
package com.sytanex.nebulos.core.botw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.SwitchDumps;

/** A Breath of the Wild 1.6.0 XCI launched from the library is dumped, laid out under v160, and the engine runs on that data root. */
@RunWith(RobolectricTestRunner.class)
public class BotwActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The last argument, "1.6.0", is the version the image is built with; the checks below
        // expect the data under v160.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], null, "1.6.0");
        Intent intent = BotwCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        // launchIntent passes the path on unchanged in EXTRA_ROM_PATH.
        assertEquals(xci.getPath(), intent.getStringExtra(BotwCore.EXTRA_ROM_PATH));

        SwitchDumps.run(BotwActivity.class, intent);
        SwitchDumps.assertPrepared(context, "botw", "01007EF00011E000", "v160");
        String root = new File(context.getFilesDir(), "botw/v160").getPath();
        // A log line from BotwActivity ending in "data root " and the full path of
        // filesDir/botw/v160 is the only check that the engine was given that folder.
        assertTrue(ShadowLog.getLogsForTag("BotwActivity").stream().anyMatch(l -> l.msg.endsWith("data root " + root)));
    }
}
