/*
 * Checks that CoreBootstrap has registered each listed cartridge core id by the time the test
 * runs; if any is missing, the assertion message prints CoreBootstrap.failedCores.
 */
package com.sytanex.nebulos.core

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CoreBootstrap

@RunWith(RobolectricTestRunner::class)
class CartCoresTest {
    @Test
    fun theCartridgeCoresRegisterAtTheStart() {
        val ids = "zelda2 zelda3 smw supermetroid sm64 smb1 tmc st ph oracles mfusion mzm".split(" ")
        assertTrue(CoreBootstrap.failedCores.toString(), CoreBootstrap.registeredCores.containsAll(ids))
    }
}
