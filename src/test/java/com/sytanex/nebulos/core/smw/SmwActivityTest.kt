/*
 * Checks that the SMW port starts from game data built on an earlier launch, with only a --config
 * argument, and that the menu saves, loads and closes. Without that data, a ROM of the wrong size
 * is refused by its size.
 */
package com.sytanex.nebulos.core.smw

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmwActivityTest {
    private val data get() = File(Cart.app.filesDir, "smw")

    @Test
    fun gameDataBuiltEarlierStartsTheEngineAndTheMenuSavesLoadsAndCloses() {
        // The data file and its version stamp of 1 let this launch find the game data already
        // built.
        File(data.apply { mkdirs() }, "smw_assets.dat").writeText("tables") // built on an earlier launch
        File(data, ".assets-version").writeText("1")
        Cart.stage("smw", "smw_main")
        val rom = Cart.image("Super Mario World.sfc", 512 * 1024)
        val a = Cart.start(SmwActivity::class.java, Cart.intent(SmwCore.INSTANCE, rom, System.SNES))
        assertEquals(listOf("--config", File(data, "smw.ini").path), Cart.arguments { a.arguments })
        Cart.saveLoadClose(a)
    }

    @Test
    fun withoutGameDataAWrongSizedDumpIsRefusedBySize() {
        assertEquals(true, SmwFiles.INSTANCE.buildAssets(Cart.app, Cart.image("x.sfc", 1000)) { }!!.endsWith("This file: 1000 bytes"))
    }
}
