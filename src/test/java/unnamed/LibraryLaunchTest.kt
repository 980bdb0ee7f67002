package unnamed

import android.content.Intent
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import com.sytanex.nebulos.core.zelda1.Zelda1Activity
import com.sytanex.nebulos.core.zelda1.Zelda1Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryLaunchTest {

    private val app = ApplicationProvider.getApplicationContext<NebulosApp>()

    private fun scanned(vararg names: String): LibraryViewModel {
        grantAllFilesAccess()
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val dir = Files.createTempDirectory("roms").toFile()
        for (name in names) File(dir, name).writeBytes(ByteArray(131088))
        Zelda1Core.INSTANCE.register()
        val vm = LibraryViewModel(app)
        vm.setRomDir(dir.path)
        waitFor { vm.games.value.size == names.size && !vm.scanning.value }
        return vm
    }

    @Test
    fun launchStartsTheRegisteredCoreWithItsExtras() {
        val vm = scanned("The Legend of Zelda.nes")
        val game = vm.games.value.single()
        vm.launchGame(app, game, newSession = true)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Zelda1Activity::class.java.name, intent.component!!.className)
        assertEquals(game.path, intent.getStringExtra("nebulos.zelda1.path"))
        assertEquals("The Legend of Zelda", intent.getStringExtra("nebulos.title"))
        assertEquals("zelda1", intent.getStringExtra("nebulos.core"))
        assertTrue(intent.hasExtra("nebulos.launchId") && intent.hasExtra("nebulos.saveRoot"))
        assertTrue(intent.getBooleanExtra("nebulos.fresh_start", false))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun gameWithoutCoreShowsNoCoreInstalled() {
        val vm = scanned("Some Game.md")
        vm.launchGame(app, vm.games.value.single())
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No core installed for GENESIS", ShadowToast.getTextOfLatestToast())
    }
}
