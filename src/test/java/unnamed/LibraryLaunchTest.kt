/*
 * Checks what launching a scanned game does. The registered core's activity is started with the
 * game's path, title and session extras. A disc goes to the core that claims its game id, and a
 * launch from the list shows a starting message. A system without a core gives a toast.
 */
package unnamed

import android.content.Intent
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import com.sytanex.nebulos.core.galaxy.GalaxyActivity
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

    /**
     * Scans a new temporary folder holding one file per name, filled with zero bytes of a fixed
     * length unless content says otherwise, with Zelda1Core registered. It waits until every file
     * is listed and the scan has ended.
     */
    private fun scanned(vararg names: String, content: (String) -> ByteArray = { ByteArray(131088) }): LibraryViewModel {
        grantAllFilesAccess()
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val dir = Files.createTempDirectory("roms").toFile()
        for (name in names) File(dir, name).writeBytes(content(name))
        Zelda1Core.INSTANCE.register()
        val vm = LibraryViewModel(app)
        vm.setRomDir(dir.path)
        waitFor { vm.games.value.size == names.size && !vm.scanning.value }
        forgetSaveRoot(vm)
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
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun aLaunchFromTheListShowsItsState() {
        scanned("The Legend of Zelda.nes")
        app.prefs.prefs.edit { putLong("selected_tab", 0L) }
        val activity = launcher().get()
        press(activity, "The Legend of Zelda")
        // The starting message names the system, NES, not the game.
        showing(activity) { "Starting NES..." in it }
    }

    @Test
    fun discGamesOpenTheCoreThatClaimsTheirIdElseTheGeneralCore() {
        // Wii disc headers: id at 0, magic word at 0x18.
        val vm = scanned("Disc.iso", "Other.iso") { name ->
            ByteArray(0x40).also {
                (if (name == "Disc.iso") "RMGE01" else "RZDE01").toByteArray().copyInto(it)
                // Both discs carry the same magic word, so only the six-character id tells them
                // apart.
                byteArrayOf(0x5D, 0x1C, 0x9E.toByte(), 0xA3.toByte()).copyInto(it, 0x18)
            }
        }
        // Sorting by file name puts Disc.iso first, which fixes which destructured value is which.
        val (galaxyDisc, otherDisc) = vm.games.value.sortedBy { it.fileName }
        vm.launchGame(app, galaxyDisc)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(GalaxyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // RZDE01 resolves to primehack, while RMGE01 opened GalaxyActivity above.
        assertEquals("primehack", vm.resolveCore(otherDisc)?.descriptor?.id)

        // Builds a record by hand with a system, game id and stored core, so resolveCore is tested
        // without a scan.
        fun record(title: String, system: String, gameId: String?, core: String? = null) =
            GameRecord(0, "/g/$title", "/g/$title", "$title.iso", title, system, 1, core, false, null, 0, false, gameId)
        assertEquals("sotc", vm.resolveCore(record("Disc", "PS2", "SCUS-97472"))?.descriptor?.id)
        // The record stores ico as its core, yet SCUS-97111 still resolves to darkcloud.
        assertEquals("darkcloud", vm.resolveCore(record("Disc", "PS2", "SCUS-97111", core = "ico"))?.descriptor?.id)
        // With primehack stored, RMGE01 resolves to primehack, not to the core launched for the
        // scanned disc above.
        assertEquals("primehack", vm.resolveCore(record("Disc", "WII", "RMGE01", core = "primehack"))?.descriptor?.id)
        assertEquals("otherm", vm.resolveCore(record("Metroid Other M", "WII", "R3OE01"))?.descriptor?.id)
    }

    @Test
    fun gameWithoutCoreShowsNoCoreInstalled() {
        val vm = scanned("Some Game.md")
        vm.launchGame(app, vm.games.value.single())
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The .md file is scanned as GENESIS, and no core is registered for that system here.
        assertEquals("No core installed for GENESIS", ShadowToast.getTextOfLatestToast())
    }
}
