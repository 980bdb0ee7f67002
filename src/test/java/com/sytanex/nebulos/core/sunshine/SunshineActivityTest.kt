/*
 * Launches the Sunshine port from a GameCube disc and checks the command line the activity builds.
 * That line names the game and library folders and the disc, and sets environment values pointing
 * at files under the sunshine data folder. The test also checks that a memory card left in
 * Galaxy's save folder moves into Sunshine's own, with a stamp recording the move.
 */
package com.sytanex.nebulos.core.sunshine

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SunshineActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchHandsThePortItsFoldersAndTakesTheCardOutOfGalaxysFolder() {
        DiscCores.stage(app, "sunshine", "sms")
        // An older build kept Sunshine's memory card in Galaxy's save folder.
        val borrowed = File(SaveRoot.coreDir(app, "galaxy"), "saves/card-a").apply { mkdirs() }
        File(borrowed, "super_mario_sunshine.gci").writeText("card")
        val disc = DiscCores.disc(tmp.newFile("Sunshine.iso"), "GMSE01", wii = false)
        val intent = SunshineCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.GAMECUBE))
        val activity = Robolectric.buildActivity(SunshineActivity::class.java, intent).setup().get()
        // Waiting until SDL_main ends settles both the arguments and the card move before the
        // assertions run.
        DiscCores.waitFor { ShadowLog.getLogsForTag("SDL").any { it.msg.startsWith("SDL_main of ${activity.mainSharedObject} ended") } }

        val data = File(app.filesDir, "sunshine")
        val sms = StagedGameLibrary.file(app, "sunshine", "sms")
        // The arguments come in flag and value pairs, and each --env carries one NAME=value
        // setting.
        assertEquals(listOf(
            "--data", "$data/game", "--libraries", sms.parent, "--disc", disc.path,
            "--env", "SMS_SAVE_DIR=$data/saves/card-a", "--env", "SMS_SETTINGS=$data/game/settings.txt",
            "--env", "SMS_ANDROID_CONTROLLER_MAPPINGS=$data/controller-mappings.txt",
            "--env", "SMS_BINDINGS=$data/controller-bindings.txt", "--env", "SMS_ANDROID_STARTUP_POLICY=Nebulos",
        ), activity.arguments.toList())
        assertEquals("card", File(SaveRoot.coreSubDir(app, "sunshine", "card-a"), "super_mario_sunshine.gci").readText())
        // The card is moved, not copied: the old folder is gone, and .own-folder holds 1.
        assertFalse(borrowed.exists())
        assertEquals("1", File(data, ".own-folder").readText())
    }
}
