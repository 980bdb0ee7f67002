/*
 * Checks that TmcActivity turns away a made-up 16 MiB image and shows TmcRom.REFUSAL, with the
 * native libraries installed first.
 */
package com.sytanex.nebulos.core.tmc

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmcActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        com.sytanex.nebulos.NativeDir.install()
        val rom = Cart.image("The Minish Cap.gba", 16777216)
        val a = Cart.start(TmcActivity::class.java, Cart.intent(TmcCore.INSTANCE, rom, System.GBA))
        Cart.shows(a, com.sytanex.nebulos.core.tmc.TmcRom.REFUSAL)
    }
}
