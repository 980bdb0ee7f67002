/*
 * Checks that an XCI launched through LasCore reaches LasActivity unchanged in the intent. The
 * SwitchDumps helpers then run the activity and check the dump laid out for the "las" core under
 * the given title folder.
 */
package com.sytanex.nebulos.core.las;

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

/** A Link's Awakening XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class LasActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The XCI carries the build id read from LasXciDump's MAIN_BUILD_ID_BASE constant, in the
        // third argument position, with null in the fourth.
        File xci = SwitchDumps.xci(context, "Game.xci", SwitchDumps.buildId(LasXciDump.class, "MAIN_BUILD_ID_BASE"), null);
        Intent intent = LasCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(LasCore.EXTRA_ROM_PATH));

        SwitchDumps.run(LasActivity.class, intent);
        SwitchDumps.assertPrepared(context, "las", "01006BB00C6F0000", "");
    }
}
