/*
 * Launches a Tears of the Kingdom cartridge image marked as version 1.2.1. It checks that the
 * activity dumps the image, lays it out for the title id shown under a v121 subfolder, and starts
 * the engine with that subfolder as its data root.
 */
package com.sytanex.nebulos.core.totk;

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

/** A Tears of the Kingdom 1.2.1 XCI launched from the library is dumped, laid out under v121, and the engine runs on that data root. */
@RunWith(RobolectricTestRunner.class)
public class TotkActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The version string 1.2.1 becomes the folder v121, which the test matches against the
        // TotkActivity log line ending in the data root.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], null, "1.2.1");
        Intent intent = TotkCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(TotkCore.EXTRA_ROM_PATH));

        SwitchDumps.run(TotkActivity.class, intent);
        SwitchDumps.assertPrepared(context, "totk", "0100F2C0115B6000", "v121");
        String root = new File(context.getFilesDir(), "totk/v121").getPath();
        assertTrue(ShadowLog.getLogsForTag("TotkActivity").stream().anyMatch(l -> l.msg.endsWith("data root " + root)));
    }
}
