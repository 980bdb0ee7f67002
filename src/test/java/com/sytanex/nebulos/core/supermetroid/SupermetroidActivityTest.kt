/*
 * Checks that the Super Metroid port runs from a ROM copied on an earlier launch, with only a
 * --config argument, and that the menu saves, loads and closes. copyRom refuses a file that fails
 * its SHA-1 check and stages nothing.
 */
package com.sytanex.nebulos.core.supermetroid

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupermetroidActivityTest {
    private val data get() = File(Cart.app.filesDir, "supermetroid").apply { mkdirs() }

    @Test
    fun aRomStagedEarlierStartsTheEngineAndTheMenuSavesLoadsAndCloses() {
        File(data, "sm.smc").writeBytes(ByteArray(3 shl 20)) // staged on an earlier launch
        Cart.stage("supermetroid", "supermetroid_main")
        val rom = Cart.image("Super Metroid.sfc", 3 shl 20)
        val a = Cart.start(SupermetroidActivity::class.java, Cart.intent(SupermetroidCore.INSTANCE, rom, System.SNES))
        assertEquals(listOf("--config", File(data, "sm.ini").path), Cart.arguments { a.arguments })
        Cart.saveLoadClose(a)
    }

    @Test
    fun anotherDumpIsRefusedAndNothingIsStaged() {
        // The file is 3 MiB plus 512 bytes, or 3,146,240 bytes. The refusal mentions SHA-1, and
        // sm.smc is not written.
        val reason = SupermetroidFiles.INSTANCE.copyRom(Cart.app, Cart.image("x.smc", (3 shl 20) + 512))
        assert(reason!!.contains("SHA-1")) { reason }
        assertEquals(false, File(data, "sm.smc").exists())
    }
}
