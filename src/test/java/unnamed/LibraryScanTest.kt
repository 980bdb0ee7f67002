/*
 * Checks that a library scan assigns systems by file extension, by parent folder and by disc
 * header, skips the _Nebulos folder, and drops deleted files on a rescan. It also checks how
 * groupGames orders records by system.
 */
package unnamed

import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {

    @Test
    fun scanAddsGamesByExtensionFolderAndHeaderThenRescanDropsDeleted() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        grantAllFilesAccess()
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val dir = Files.createTempDirectory("roms").toFile()
        // Underscores and the (USA) tag are dropped, so this file is listed as Legend of Zelda.
        File(dir, "Legend_of_Zelda (USA).nes").writeBytes(ByteArray(64))
        File(dir, "ps2").mkdirs()
        // A 64-byte .iso of zeros has no disc header, so its system comes from the ps2 folder.
        File(dir, "ps2/Racing Game.iso").writeBytes(ByteArray(64))
        // A GameCube disc header: id at 0, magic word at 0x1C.
        val disc = ByteArray(0x40)
        "GALE01".toByteArray().copyInto(disc)
        byteArrayOf(0xC2.toByte(), 0x33, 0x9F.toByte(), 0x3D).copyInto(disc, 0x1C)
        File(dir, "Disc.iso").writeBytes(disc)
        File(dir, "_Nebulos").mkdirs()
        // Files under _Nebulos are skipped, which is why the scan waits for three games, not four.
        File(dir, "_Nebulos/Ignored.nes").writeBytes(ByteArray(8))

        val vm = LibraryViewModel(app)
        vm.setRomDir(dir.path)
        waitFor { vm.games.value.size == 3 && !vm.scanning.value }
        forgetSaveRoot(vm)
        val bySystem = vm.games.value.associate { it.title to (it.system to it.gameId) }
        assertEquals("NES" to null, bySystem["Legend of Zelda"])
        assertEquals("PS2" to null, bySystem["Racing Game"])
        assertEquals("GAMECUBE" to "GALE01", bySystem["Disc"])

        File(dir, "Disc.iso").delete()
        vm.rescanLibrary()
        waitFor { vm.games.value.size == 2 && !vm.scanning.value }
    }

    @Test
    fun gamesOfNoSeriesStandUnderOneHeaderPerSystem() {
        fun game(id: Long, title: String, system: String) =
            GameRecord(id, "/roms/$title", "/roms/$title", title, title, system, 1L, null, false, null, 0, false, null)
        val games = listOf(game(1, "Alpha", "SNES"), game(2, "Beta", "N64"), game(3, "Gamma", "SNES"))
        // All three records land in one group, and sectionName gives each one its system.
        val sections = groupGames(games).single().items.map { sectionName(it.game) }
        // N64 comes first although Beta was listed between the SNES games, so the items are
        // ordered by system.
        assertEquals(listOf("N64", "SNES", "SNES"), sections)
    }
}
