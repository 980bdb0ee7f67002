/*
 * Robolectric tests that the launcher reports a game that closed unexpectedly. The first test
 * stages a NES game, launches it and makes it save a state. It then gives the launcher a crash
 * intent, after which the launcher offers RESUME and relaunches the game activity in a cleared
 * task. The second test writes a run marker directly, with no game started, and checks that a
 * plain pause and resume report it.
 */
package com.sytanex.nebulos

import android.content.Intent
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.api.crash.NebulosCrashGuard
import com.sytanex.nebulos.api.crash.RunMarker
import com.sytanex.nebulos.core.Cart
import com.sytanex.nebulos.core.zelda1.Zelda1Activity
import com.sytanex.nebulos.core.zelda1.Zelda1Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.press
import unnamed.showing

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun aGameSavedThenCrashedIsOfferedForResumeAndResumedInANewTask() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        unnamed.grantAllFilesAccess()
        Cart.stage("zelda1", "zelda1_main")
        val rom = Cart.image("The Legend of Zelda.nes", 131088)
        rom.writeBytes(rom.readBytes().also { Cart.forceCrc32(it, 16, 0xeaf7ed72L) })
        // Preferences are set before the launcher starts: the BIOS search is marked done, the ROM
        // folder points at the staged image, and tab 0 is selected.
        app.prefs.prefs.edit { putBoolean("bios_searched", true).putString("rom_dir", rom.parent).putLong("selected_tab", 0L) }
        Zelda1Core.INSTANCE.register()
        val launcher = unnamed.launcher()
        val activity = launcher.get()
        press(activity, "The Legend of Zelda")
        // Waits for both the game's start request and the view model to stop working, so the
        // intent read next is the finished launch.
        Cart.waitFor { shadowOf(activity).peekNextStartedActivity() != null && !activity.viewModel.working.value }

        // The game saves through its host (two BACK taps), then its process dies.
        val game = Cart.start(Zelda1Activity::class.java, shadowOf(activity).nextStartedActivity)
        Cart.waitFor { Cart.screen(game).isEmpty() }
        Cart.taps(game, 2)
        Cart.shows(game, "State saved")
        // As on a device, the launcher is paused before its new intent and resumed after it.
        launcher.pause().newIntent(Intent(app, MainActivity::class.java).putExtra("nebulos.crashed", "zelda1:The Legend of Zelda")).resume()

        // The crash intent is handled between pause and resume, and the RESUME offer must be on
        // screen afterwards.
        showing(activity) { "RESUME" in it }
        assertTrue(unnamed.texts(activity).any { it.startsWith("GAME CLOSED UNEXPECTEDLY: The Legend of Zelda") })
        press(activity, "RESUME")
        Cart.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // The relaunch must carry FLAG_ACTIVITY_CLEAR_TASK, so the game starts in a new task.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(Zelda1Activity::class.java.name, intent.component?.className)
    }

    @Test
    fun aGameThatDiesWhileTheLauncherStaysOpenIsReportedWhenTheLauncherResumes() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        unnamed.grantAllFilesAccess()
        val launcher = unnamed.launcher()
        // The marker goes straight into the crash guard's store. The report can come only from
        // this marker, because no game ran.
        NebulosCrashGuard.store(app).writeMarker(RunMarker(app.packageName + ":zelda1", "launch-1", 4242, "zelda1", "The Legend of Zelda", 1000L))
        // A pause followed by a resume is all it takes; no new intent reaches the launcher.
        launcher.pause().resume()
        showing(launcher.get()) { it.any { t -> t.startsWith("GAME CLOSED UNEXPECTEDLY: The Legend of Zelda") } }
    }
}
