package com.sytanex.nebulos

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.api.menu.CoreSessionBase
import com.sytanex.nebulos.api.menu.ResumePoint
import com.sytanex.nebulos.core.zelda1.Zelda1Core
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.GameRecord
import unnamed.resumeCrashedGame
import unnamed.waitFor
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun crashNoticeShowsAndResumeOfferLaunchesWithResume() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        unnamed.grantAllFilesAccess()
        val rom = File(Files.createTempDirectory("roms").toFile(), "zelda.nes").apply { writeBytes(ByteArray(131088)) }
        kotlinx.coroutines.runBlocking {
            app.db.gameDao().upsertAll(listOf(GameRecord(0, rom.path, rom.path, rom.name, "The Legend of Zelda", "NES", rom.length(), null, false, null, 0, false, null)))
        }
        Zelda1Core.INSTANCE.register()
        // A state in the game's state folder, and the resume point the run left for its core.
        File(CoreSessionBase.Companion.stateDir(app, rom.path, "NES").apply { mkdirs() }, "1.state").writeText("s")
        ResumePoint.INSTANCE.set(app, "zelda1", "1")

        val crashed = Intent(app, MainActivity::class.java).putExtra("nebulos.crashed", "zelda1:The Legend of Zelda")
        val activity = Robolectric.buildActivity(MainActivity::class.java, crashed).setup().get()
        val vm = activity.viewModel
        waitFor { vm.resumeOffer.value != null }
        assertTrue(vm.crashNotice.value!!.first.startsWith("GAME CLOSED UNEXPECTEDLY: The Legend of Zelda"))

        vm.resumeCrashedGame(activity)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
