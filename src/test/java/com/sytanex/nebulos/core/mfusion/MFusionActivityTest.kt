/*
 * Checks that MFusionActivity, started with a staged "mfusion_main" engine and a made-up
 * 65536-byte GBA image, shows the core's refusal message.
 */
package com.sytanex.nebulos.core.mfusion

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MFusionActivityTest {
    @Test
    fun aMadeUpDumpIsRefusedWithTheCoresOwnMessage() {
        Cart.stage("mfusion", "mfusion_main")
        val rom = Cart.image("Metroid Fusion.gba", 65536)
        val a = Cart.start(MFusionActivity::class.java, Cart.intent(MFusionCore.INSTANCE, rom, System.GBA))
        Cart.shows(a, "This is not the supported ROM.")
    }
}
