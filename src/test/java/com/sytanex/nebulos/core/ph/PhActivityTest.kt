/*
 * Checks that PhActivity refuses a made-up 65536-byte NDS image with its own dump message. The
 * test installs the native libraries first, rather than staging an engine.
 */
package com.sytanex.nebulos.core.ph

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        com.sytanex.nebulos.NativeDir.install()
        val rom = Cart.image("Phantom Hourglass.nds", 65536)
        val a = Cart.start(PhActivity::class.java, Cart.intent(PhCore.INSTANCE, rom, System.NDS))
        Cart.shows(a, "This is not a supported dump of Phantom Hourglass.")
    }
}
