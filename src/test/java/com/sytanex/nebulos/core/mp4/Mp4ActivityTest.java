/*
 * Checks that an XCI launched through Mp4Core reaches Mp4Activity with the path intact.
 * SwitchDumps then runs the activity and checks the "mp4" dump laid out under the given title
 * folder.
 */
package com.sytanex.nebulos.core.mp4;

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

/** A Metroid Prime 4 XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class Mp4ActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Eight bytes fill the third argument, and the build id read from Mp4XciDump's
        // MAIN_BUILD_ID_110 constant goes in the fourth.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], SwitchDumps.buildId(Mp4XciDump.class, "MAIN_BUILD_ID_110"));
        Intent intent = Mp4Core.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(Mp4Core.EXTRA_ROM_PATH));

        SwitchDumps.run(Mp4Activity.class, intent);
        SwitchDumps.assertPrepared(context, "mp4", "010019A01E2F2000", "");
    }
}
