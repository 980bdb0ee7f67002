package com.sytanex.nebulos.core.eow;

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

/** A Echoes of Wisdom XCI launched from the library is dumped, laid out for the engine, and the engine runs. */
@RunWith(RobolectricTestRunner.class)
public class EowActivityTest {
    @Test
    public void launchDumpsTheXciThenStartsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File xci = SwitchDumps.xci(context, "Game.xci", SwitchDumps.buildId(EowXciDump.class, "MAIN_BUILD_ID_100"), null);
        Intent intent = EowCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(EowCore.EXTRA_ROM_PATH));

        SwitchDumps.run(EowActivity.class, intent);
        SwitchDumps.assertPrepared(context, "eow", "01008CF01BAAC000", "");
    }
}
