/*
 * Drives WwhdActivity through launch, the preparation done while WwhdKeepAliveService is started,
 * and the in-game state save and load. Robolectric only records a startService call and does not
 * run it, so launch takes the recorded intent and creates the service itself. The main test then
 * expects that same service to be stopped once the game is ready. Before each test, free space is
 * registered on both the external files directory and the no-backup directory.
 */
package com.sytanex.nebulos.core.wwhd

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WwhdActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun space() {
        // Both roots get identical stats, so a space check made against either one reads the same
        // figures.
        for (root in listOf(app.getExternalFilesDir(null), app.noBackupFilesDir)) ShadowStatFs.registerStats(root, 2_000_000, 2_000_000, 2_000_000)
    }

    /** Launches the game, and creates the keep-alive service its preparation starts, as the system would. */
    private fun launch(path: String): WwhdActivity {
        val activity = Robolectric.buildActivity(WwhdActivity::class.java,
            WwhdCore.INSTANCE.launchIntent(app, LaunchRequest(path, null, System.WIIU))).setup().get()
        // The service start is awaited rather than assumed, because it is recorded only once
        // preparation reaches it after setup() returns.
        DiscCores.waitFor { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService removes the intent from Robolectric's queue. A test that launches
        // twice would see only the second start.
        val started = shadowOf(app).nextStartedService
        assertEquals(WwhdKeepAliveService::class.java.name, started.component!!.className)
        // create() runs the service's onCreate with the same intent that the activity sent.
        Robolectric.buildService(WwhdKeepAliveService::class.java, started).create()
        return activity
    }

    @Test
    fun launchCompilesTheUnpackedGameUnderTheKeepAliveThenStatesSaveAndLoad() {
        // Unpacked before (Robolectric's ParcelFileDescriptor cannot detach the descriptor the unpack hands over).
        val wua = tmp.newFile("Wind Waker HD.wua").apply { writeText("made-up archive") }
        // The archive is copied under the name game.wua into the folder that WwhdSaveData.gameDir
        // returns, before the launch, so the launch finds it already there.
        wua.copyTo(File(WwhdSaveData.INSTANCE.gameDir(app), "game.wua"))
        val activity = launch(wua.path)
        // Ready once the started game reports frames: the loading screen goes.
        DiscCores.waitFor { "The Legend of Zelda: The Wind Waker HD" !in DiscCores.screen(activity) }
        val data = WwhdSaveData.INSTANCE
        // After preparation, the compiled output game.code sits in the folder that codeDir
        // returns.
        assertTrue(File(data.codeDir(app), "game.code").isFile)
        // The keep-alive service must be stopped by the time the loading screen has gone.
        assertEquals(WwhdKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        DiscCores.back(activity, 2)
        DiscCores.waitFor { "State saved" in DiscCores.screen(activity) }
        // A state save writes state1.bin into the folder that saveDir returns. It is checked only
        // after the "State saved" message shows.
        assertTrue(File(data.saveDir(app), "state1.bin").isFile)
        DiscCores.back(activity, 3)
        DiscCores.waitFor { "State loaded" in DiscCores.screen(activity) }
    }

    @Test
    fun anUnreadableGameFileIsReported() {
        // The path points into the temporary root but the file is never created, so the launch is
        // given a game file that does not exist.
        val missing = File(tmp.root, "gone.wua").path
        val activity = launch(missing)
        // The expected text ends with the exact path after a newline, so the whole message is
        // compared, path included.
        DiscCores.waitFor { "Nebulos can't read the game file:\n$missing" in DiscCores.screen(activity) }
    }
}
