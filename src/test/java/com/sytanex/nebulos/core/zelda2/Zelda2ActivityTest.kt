/*
 * After NativeDir.install, starts Zelda2Activity on an image built by Cart.image and expects the
 * screen to show Zelda2Rom.REFUSAL. Because it compares against that constant rather than a copy
 * of the text, the test keeps matching if the message changes.
 */
package com.sytanex.nebulos.core.zelda2

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Zelda2ActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        com.sytanex.nebulos.NativeDir.install()
        val rom = Cart.image("Zelda II - The Adventure of Link.nes", 262160)
        val a = Cart.start(Zelda2Activity::class.java, Cart.intent(Zelda2Core.INSTANCE, rom, System.NES))
        Cart.shows(a, Zelda2Rom.REFUSAL)
    }
}
