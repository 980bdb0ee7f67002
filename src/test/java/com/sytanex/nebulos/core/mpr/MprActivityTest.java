/*
 * Checks that an XCI launched through MprCore reaches MprActivity with its path in EXTRA_ROM_PATH.
 * SwitchDumps then runs the activity and checks the "mpr" dump laid out under the given title
 * folder.
 */
package com.sytanex.nebulos.core.mpr;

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

/** A Metroid Prime Remastered XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class MprActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This XCI passes eight bytes and a null fourth argument, so no build id constant is
        // involved here.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], null);
        Intent intent = MprCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(MprCore.EXTRA_ROM_PATH));

        SwitchDumps.run(MprActivity.class, intent);
        SwitchDumps.assertPrepared(context, "mpr", "010012101468C000", "");
    }
}
