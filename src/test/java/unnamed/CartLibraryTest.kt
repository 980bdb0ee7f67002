/*
 * Writes a 4096-byte zero-filled file for each name in the map into a temporary folder. It waits
 * until LibraryViewModel's scan has found as many games as there are names, then launches each
 * one. Each map value gives a core's package and class prefix. The started activity must be
 * com.sytanex.nebulos.core.<value>Activity and must carry the game path in nebulos.<package>.path.
 */
package unnamed

import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<NebulosApp>()

    @Test
    fun eachCartridgeGameInTheFolderLaunchesItsCoreWithItsPath() {
        val cores = mapOf(
            "Zelda II - The Adventure of Link.nes" to "zelda2.Zelda2", "Super Mario Bros..nes" to "smb1.Smb1",
            "The Legend of Zelda - A Link to the Past.sfc" to "zelda3.Zelda3", "Super Mario World.sfc" to "smw.Smw",
            "Super Metroid.sfc" to "supermetroid.Supermetroid", "Super Mario 64.z64" to "sm64.Sm64",
            "The Legend of Zelda - The Minish Cap.gba" to "tmc.Tmc", "Metroid Fusion.gba" to "mfusion.MFusion",
            "Metroid - Zero Mission.gba" to "mzm.Mzm", "Zelda - Phantom Hourglass.nds" to "ph.Ph",
            "Zelda - Spirit Tracks.nds" to "st.St", "Zelda - Oracle of Ages.gbc" to "oracles.Oracles",
        )
        grantAllFilesAccess()
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val dir = Files.createTempDirectory("roms").toFile()
        for (name in cores.keys) File(dir, name).writeBytes(ByteArray(4096))
        val vm = LibraryViewModel(app)
        vm.setRomDir(dir.path)
        // The scan is asynchronous, so launching starts only after every file is listed and
        // scanning has ended.
        waitFor { vm.games.value.size == cores.size && !vm.scanning.value }
        forgetSaveRoot(vm)
        for (game in vm.games.value) {
            vm.launchGame(app, game, newSession = true)
            // The peek waits without removing the start, then nextStartedActivity takes it, so
            // each game's check sees only its own start.
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            val core = cores.getValue(File(game.path).name)
            // For the value tmc.Tmc the expected class is com.sytanex.nebulos.core.tmc.TmcActivity
            // and the extra is nebulos.tmc.path. game.path is passed as the failure message,
            // naming the file that failed.
            assertEquals(game.path, "com.sytanex.nebulos.core.${core}Activity", intent.component!!.className)
            assertEquals(game.path, intent.getStringExtra("nebulos.${core.substringBefore('.')}.path"))
            // "Starting <platform>..." shows for a moment; a launch while it does is ignored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
    }
}
