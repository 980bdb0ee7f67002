/*
 * Launches TphdActivity under Robolectric and checks what a launch leaves on disk. Before each
 * test, space() registers free space on the external files directory and stages the tphd engine,
 * so every launch finds both in place. launch builds the activity from the intent that
 * TphdCore.launchIntent makes, so that intent is exercised as well. Each test then waits for
 * output that appears only after the launch's work ends, either an SDL log line or text on the
 * screen, before it asserts on files or arguments.
 */
package com.sytanex.nebulos.core.tphd

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class TphdActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so it is worked out from the application's external files directory on
     * each access. The unpacked game goes into tphd-gamedata/<title id>/game. Its parent folder
     * holds the game.complete and game.part markers that the tests read.
     */
    private val gameDir get() = File(app.getExternalFilesDir(null), "tphd-gamedata/${TphdCore.TITLE_ID}/game")

    @Before
    fun space() {
        // 8 GB free where the game is unpacked.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 2_000_000, 2_000_000, 2_000_000)
        // The engine must be staged before the launch, and each test builds its activity only
        // after this setup has run.
        DiscCores.stage(app, "tphd", "tphd_main")
    }

    /**
     * Robolectric's setup() takes the activity through create, start and resume, so the launch
     * work has already begun when get() returns the instance.
     */
    private fun launch(wua: File) = Robolectric.buildActivity(TphdActivity::class.java,
        TphdCore.INSTANCE.launchIntent(app, LaunchRequest(wua.path, null, System.WIIU))).setup().get()

    @Test
    fun firstLaunchUnpacksTheGameAndStartsItWithItsFolders() {
        // The dump holds code/Zelda.rpx, which the refusal test leaves out. Its contents, "rpx",
        // must come back unchanged from the unpacked folder.
        val wua = DiscCores.dump(tmp.newFile("Twilight Princess HD.wua"), "code/Zelda.rpx" to "rpx", "content/x" to "x")
        val activity = launch(wua)
        val engine = StagedGameLibrary.file(app, "tphd", "tphd_main")
        // Waits for SDL to log that the staged engine's main returned 0. Only after that do the
        // checks below read the unpacked files and the marker.
        DiscCores.waitFor { "SDL_main of $engine ended with 0" in ShadowLog.getLogsForTag("SDL").map { it.msg } }
        assertEquals("rpx", File(gameDir, "code/Zelda.rpx").readText())
        // The completion marker must hold the title id itself; an empty marker file would fail
        // this check.
        assertEquals(TphdCore.TITLE_ID, File(gameDir.parentFile, "game.complete").readText())
        // The engine gets exactly four arguments: the unpacked game folder after --game, then the
        // core's save subfolder after --save, in that order.
        assertArrayEquals(arrayOf("--game", gameDir.path, "--save", SaveRoot.coreSubDir(app, "tphd", "save").path), activity.arguments)
    }

    @Test
    fun aFileWithoutTheProgramIsRefusedAndLeavesNothingBehind() {
        val wua = DiscCores.dump(tmp.newFile("other.wua"), "content/x" to "x")
        val activity = launch(wua)
        DiscCores.waitFor { "The game file holds no Twilight Princess HD program." in DiscCores.screen(activity) }
        // A refusal must leave neither marker behind. The two existence checks are ORed, so the
        // assertion fails if either file remains.
        assertEquals(false, File(gameDir.parentFile, "game.part").exists() || File(gameDir.parentFile, "game.complete").exists())
    }
}
