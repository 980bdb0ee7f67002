/*
 * Starts Zelda1Activity in two ways. The refusal test stages the engine and passes Cart.intent
 * straight to Cart.start, using an image whose checksum is left as it is. The second test forces
 * that checksum, lets LibraryViewModel scan the image's folder and launch the single game it
 * finds, then builds the activity from the intent that the application recorded. Both tests go
 * through the shared Cart helpers, and the second ends with Cart.saveLoadClose.
 */
package com.sytanex.nebulos.core.zelda1

import androidx.core.content.edit
import com.sytanex.nebulos.NebulosApp
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.LibraryViewModel
import unnamed.forgetSaveRoot
import unnamed.grantAllFilesAccess
import unnamed.waitFor
import java.util.zip.CRC32

/** The NES core: its ROM check, then a game launched from the library reaching the engine and the in-game menu. */
@RunWith(RobolectricTestRunner::class)
class Zelda1ActivityTest {
    private val app = Cart.app as NebulosApp

    @Test
    fun aDumpOfTheRightSizeWhoseChecksumFailsShowsTheCoresMessage() {
        Cart.stage("zelda1", "zelda1_main")
        // 131088 is 16 + 131072. The checksum below covers every byte after the first 16.
        val rom = Cart.image("zelda.nes", 131088)
        val a = Cart.start(Zelda1Activity::class.java, Cart.intent(Zelda1Core.INSTANCE, rom, System.NES))
        // The CRC-32 is formatted as eight lowercase hex digits with leading zeros, which is the
        // form the expected message ends with.
        val crc = "%08x".format(CRC32().apply { update(rom.readBytes(), 16, 131072) }.value)
        Cart.shows(a, "This is not a supported ROM.\n\nThe port needs the US release of The Legend of Zelda (.nes). " +
            "Choose another engine for this game to play other versions.\n\nThis file: checksum $crc")
    }

    @Test
    fun aGameLaunchedFromTheLibraryRunsTheEngineAndTheMenuSavesLoadsAndCloses() {
        Cart.stage("zelda1", "zelda1_main")
        grantAllFilesAccess()
        // The preference is written before LibraryViewModel is constructed below.
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val rom = Cart.image("The Legend of Zelda.nes", 131088)
        // Rewrites the file so that its CRC-32 from byte 16 onward equals the given value. Unlike
        // the image in the refusal test, this one then passes the ROM check and reaches the
        // engine.
        rom.writeBytes(rom.readBytes().also { Cart.forceCrc32(it, 16, 0xeaf7ed72L) })
        // The core is registered before the view model is created and scans the folder.
        Zelda1Core.INSTANCE.register()
        val vm = LibraryViewModel(app)
        vm.setRomDir(rom.parent)
        // The scan is asynchronous. Waiting for exactly one game and for scanning to end means
        // single() below cannot see an empty or partial list.
        waitFor { vm.games.value.size == 1 && !vm.scanning.value }
        forgetSaveRoot(vm)
        vm.launchGame(app, vm.games.value.single(), newSession = true)
        // Robolectric only records the activity start that launchGame makes. The recorded intent
        // is taken and the activity is built from it on the next line.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        val a = Cart.start(Zelda1Activity::class.java, shadowOf(app).nextStartedActivity)
        // The engine must log its exit with code 0, naming libzelda1_main.so, before the in-game
        // menu is exercised.
        Cart.waitFor { ShadowLog.getLogsForTag("SDL").any { it.msg.endsWith("libzelda1_main.so ended with 0") } }
        Cart.saveLoadClose(a)
    }
}
