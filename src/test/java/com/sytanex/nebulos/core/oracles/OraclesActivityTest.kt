/*
 * Checks that OraclesActivity refuses a made-up 2097152-byte GBC image and shows the text held in
 * OraclesRom.REFUSAL. Unlike the GBA tests, this one installs the native libraries rather than
 * staging an engine.
 */
package com.sytanex.nebulos.core.oracles

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OraclesActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        com.sytanex.nebulos.NativeDir.install()
        val rom = Cart.image("Oracle of Seasons.gbc", 2097152)
        val a = Cart.start(OraclesActivity::class.java, Cart.intent(OraclesCore.INSTANCE, rom, System.GBC))
        Cart.shows(a, OraclesRom.REFUSAL)
    }
}
