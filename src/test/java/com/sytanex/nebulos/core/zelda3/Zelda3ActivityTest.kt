/*
 * Tests Zelda3Activity with asset data already on disk and with a headered image. Before each
 * test, stage() creates the zelda3 folder under filesDir and stages the engine. The first test
 * then expects only a config argument and a working in-game menu. The second expects a refusal
 * that names the SHA-1 of the image with its first 512 bytes removed.
 */
package com.sytanex.nebulos.core.zelda3

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Zelda3ActivityTest {
    private val data get() = File(Cart.app.filesDir, "zelda3")

    @Before
    fun stage() {
        data.mkdirs()
        Cart.stage("zelda3", "zelda3_main")
    }

    @Test
    fun gameDataBuiltEarlierStartsTheEngineAndTheMenuSavesLoadsAndCloses() {
        File(data, "zelda3_assets.dat").writeText("tables") // built on an earlier launch
        // The assets file and its version marker are written together; the launch is expected to
        // use them instead of building the data again.
        File(data, ".assets-version").writeText("1")
        val rom = Cart.image("The Legend of Zelda - A Link to the Past.sfc", 1 shl 20)
        val a = Cart.start(Zelda3Activity::class.java, Cart.intent(Zelda3Core.INSTANCE, rom, System.SNES))
        // The engine gets only --config followed by zelda3.ini in the same zelda3 folder; the
        // assets file is not passed.
        assertEquals(listOf("--config", File(data, "zelda3.ini").path), Cart.arguments { a.arguments })
        Cart.saveLoadClose(a)
    }

    @Test
    fun aHeaderedDumpIsHashedWithoutItsHeaderAndRefused() {
        // (1 shl 20) + 512 is 1,049,088 bytes. Skipping the first 512 leaves exactly 1,048,576
        // bytes to hash.
        val rom = Cart.image("Zelda.smc", (1 shl 20) + 512)
        val a = Cart.start(Zelda3Activity::class.java, Cart.intent(Zelda3Core.INSTANCE, rom, System.SNES))
        val body = java.security.MessageDigest.getInstance("SHA-1").digest(rom.readBytes().copyOfRange(512, rom.length().toInt()))
        // Each digest byte becomes two lowercase hex digits, so SHA-1's 20 bytes give the 40
        // characters in the message.
        Cart.shows(a, "This file: SHA-1 " + body.joinToString("") { "%02x".format(it) })
    }
}
