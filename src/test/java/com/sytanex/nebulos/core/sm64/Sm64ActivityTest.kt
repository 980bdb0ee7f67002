/*
 * Covers the SM64 port. The ROM is converted once into an archive stamped with a version, and a
 * launch with a current archive starts the engine with no arguments. There the menu shows the
 * core's reason instead of states. Any other ROM is refused with the supported releases and the
 * file's SHA-1.
 */
package com.sytanex.nebulos.core.sm64

import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.Cart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Sm64ActivityTest {
    /**
     * This is a getter, so each use rebuilds the path and creates the folder if it is not there
     * yet.
     */
    private val data get() = File(Cart.app.filesDir, "sm64").apply { mkdirs() }

    @Test
    fun anArchiveConvertedEarlierStartsTheEngineAndStatesGiveTheCoresReason() {
        File(data, "sm64.o2r").writeText("archive") // converted on an earlier launch
        File(data, ".extracted").writeText("3.0.0")
        Cart.stage("sm64", "sm64_main")
        val rom = Cart.image("Super Mario 64.z64", 8 shl 20)
        val a = Cart.start(Sm64Activity::class.java, Cart.intent(Sm64Core.INSTANCE, rom, System.N64))
        assertEquals(emptyList<String>(), Cart.arguments { a.arguments })
        Cart.waitFor { Cart.screen(a).isEmpty() }
        Cart.taps(a, 1) // the menu gives the core's reason in place of states
        Cart.shows(a, Sm64Core.STATE_UNAVAILABLE_REASON)
    }

    @Test
    fun anotherRomIsRefusedWithTheSupportedListAndItsSha1() {
        Cart.stage("sm64", "sm64_main")
        val rom = Cart.image("Super Mario 64.z64", 1000)
        val a = Cart.start(Sm64Activity::class.java, Cart.intent(Sm64Core.INSTANCE, rom, System.N64))
        Cart.shows(a, "Supported: US, Japan (big-endian .z64).\n\nSHA-1 of this file: " + Sm64Files.sha1(rom))
    }

    @Test
    fun theConverterRunsOnceAndAnOldStampMeansConvertAgain() {
        assertEquals(null, Sm64Files.stageBundled(Cart.app))
        File(data, "sm64.o2r").writeText("archive")
        // A stamp of 2.0.0 counts as stale, while the 3.0.0 in the first test counts as current.
        // markExtracted writes a stamp that isExtracted then accepts.
        File(data, ".extracted").writeText("2.0.0")
        assertEquals(false, Sm64Files.isExtracted(Cart.app))
        Sm64Files.markExtracted(Cart.app)
        assertEquals(true, Sm64Files.isExtracted(Cart.app))
    }
}
