/*
 * Checks that StActivity turns away a made-up 64 KiB cartridge image and shows the core's own
 * refusal, with the native libraries installed first.
 */
package com.sytanex.nebulos.core.st

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        com.sytanex.nebulos.NativeDir.install()
        val rom = Cart.image("Spirit Tracks.nds", 65536)
        val a = Cart.start(StActivity::class.java, Cart.intent(StCore.INSTANCE, rom, System.NDS))
        Cart.shows(a, "This is not a supported dump of Spirit Tracks.")
    }
}
