/*
 * Checks that MzmActivity, started with a staged "mzm_main" engine and a made-up 65536-byte GBA
 * image, shows the core's refusal message.
 */
package com.sytanex.nebulos.core.mzm

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MzmActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        Cart.stage("mzm", "mzm_main")
        val rom = Cart.image("Metroid - Zero Mission.gba", 65536)
        val a = Cart.start(MzmActivity::class.java, Cart.intent(MzmCore.INSTANCE, rom, System.GBA))
        Cart.shows(a, "This is not the supported ROM.")
    }
}
