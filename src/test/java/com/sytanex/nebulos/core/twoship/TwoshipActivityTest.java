/*
 * Checks TwoshipActivity with the engine staged and without it. TwoshipCore.launchIntent puts the
 * ROM path in the extra nebulos.twoship.path. In the staged case, the test waits on EngineRuns and
 * then reads the folder that TwoshipFiles.home returns, along with the activity's log. In the
 * unstaged case, the activity must show a dialog, and pressing that dialog's positive button must
 * finish the activity.
 */
package com.sytanex.nebulos.core.twoship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** A Majora's Mask ROM launched from the library reaches TwoshipActivity, which lays out the engine's home from the bundled files and runs the staged engine. */
@RunWith(RobolectricTestRunner.class)
public class TwoshipActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchPreparesTheHomeAndStartsTheEngine() throws Exception {
        // Staging comes before the intent and the activity are built. The second test leaves this
        // call out on purpose, so that its launch finds no engine.
        EngineRuns.stage(context, "twoship", "2ship", "1");
        Intent intent = TwoshipCore.INSTANCE.launchIntent(context, new LaunchRequest("/games/mm.z64", null, System.N64, false, null, null));
        assertEquals("/games/mm.z64", intent.getStringExtra("nebulos.twoship.path"));

        Robolectric.buildActivity(TwoshipActivity.class, intent).setup();
        // Blocks until the staged engine has run, so that the files and the log line checked below
        // exist.
        EngineRuns.awaitEngine();

        File home = TwoshipFiles.INSTANCE.home(context);
        assertTrue(new File(home, "2ship.o2r").isFile());
        assertTrue(new File(home, "assets/extractor/config.xml").isFile());
        // .core-version must hold exactly the core's version string as UTF-8, with nothing added
        // before or after it.
        assertEquals(TwoshipCore.INSTANCE.getVersion(), new String(Files.readAllBytes(new File(home, ".core-version").toPath()), StandardCharsets.UTF_8));
        // The settings file only has to parse as a JSON object with a top-level CVars key; no
        // other content is checked.
        assertTrue(new JSONObject(new String(Files.readAllBytes(new File(home, "2ship2harkinian.json").toPath()), StandardCharsets.UTF_8)).has("CVars"));
        // Only the prefix "native event kind=0" is matched against log lines under the activity's
        // tag, so whatever follows it on that line does not matter.
        assertTrue(ShadowLog.getLogsForTag("TwoshipActivity").stream().anyMatch(l -> l.msg.startsWith("native event kind=0")));
    }

    @Test
    public void anUnstagedEngineShowsTheCoresMessageAndItsExitEndsTheActivity() throws Exception {
        Intent intent = TwoshipCore.INSTANCE.launchIntent(context, new LaunchRequest("/games/mm.z64", null, System.N64, false, null, null));
        TwoshipActivity activity = Robolectric.buildActivity(TwoshipActivity.class, intent).setup().get();

        // The most recently shown dialog is taken to be the activity's, and its message is matched
        // by substring rather than as a whole.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Majora's Mask's code is not on this device yet."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click's effects run through the main looper, so the looper is idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
