/*
 * Launches a 3D World cartridge image through Sm3dwCore. It checks that the activity dumps the
 * image, lays out the engine's files under the sm3dw folder for the title id shown, and runs the
 * engine, all through the shared SwitchDumps helpers.
 */
package com.sytanex.nebulos.core.sm3dw;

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

/** A 3D World XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class Sm3dwActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both trailing arguments are 8-byte zero arrays, whereas the Odyssey and Skyward Sword
        // tests pass a build id in one of them.
        File xci = SwitchDumps.xci(context, "Game.xci", new byte[8], new byte[8]);
        Intent intent = Sm3dwCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(Sm3dwCore.EXTRA_ROM_PATH));

        SwitchDumps.run(Sm3dwActivity.class, intent);
        SwitchDumps.assertPrepared(context, "sm3dw", "010028600EBDA000", "");
    }
}
