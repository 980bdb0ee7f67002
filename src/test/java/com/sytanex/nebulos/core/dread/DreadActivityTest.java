/*
 * Builds an XCI carrying a build id taken from DreadXciDump, launches it through DreadCore and
 * DreadActivity, and checks with SwitchDumps.assertPrepared what was prepared for the "dread"
 * core.
 */
package com.sytanex.nebulos.core.dread;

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

/** A Metroid Dread XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class DreadActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Here the build id goes in as the fourth xci argument and eight zero bytes as the third;
        // EowActivityTest swaps these two places.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], SwitchDumps.buildId(DreadXciDump.class, "MAIN_BUILD_ID_210"));
        Intent intent = DreadCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(DreadCore.EXTRA_ROM_PATH));

        SwitchDumps.run(DreadActivity.class, intent);
        // The last argument is empty, whereas the botw test expects its data under v160.
        SwitchDumps.assertPrepared(context, "dread", "010093801237C000", "");
    }
}
