/*
 * Checks that PhRom and StRom recognise a dump by its SHA-1 once the unused header range is
 * cleared, and report the mapped code and that clearing happened. An unknown dump yields null and
 * is left untouched. StRom.refusal names a release it turns away.
 */
package com.sytanex.nebulos.core.ph

import com.sytanex.nebulos.core.ph.PhRom.sha1
import com.sytanex.nebulos.core.st.StRom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Phantom Hourglass and Spirit Tracks know their dumps the same way. */
class PhRomTest {
    /**
     * Bytes cycle through 0..250, so the unused range holds data that clearing must remove before
     * the hash can match.
     */
    private fun dump() = ByteArray(0x8000) { (it % 251).toByte() }

    @Test
    fun aDumpWithTheUnusedHeaderAreaFilledInMatchesOnceItIsCleared() {
        val clean = dump().also { it.fill(0, PhRom.UNUSED_FROM, PhRom.UNUSED_TO) }
        val patched = clean.copyOf().also { it[0x1000] = 9 }
        val ph = PhRom.match(patched.copyOf(), mapOf(clean.sha1() to "azep"))!!
        assertEquals(listOf("azep", clean.sha1(), true), listOf(ph.code, ph.sha1, ph.cleared))
        // The map value "bkip1" comes back as the code "bkip", so StRom does not report the
        // trailing character.
        val st = StRom.match(patched.copyOf(), mapOf(StRom.sha1(clean) to "bkip1"))!!
        assertEquals(listOf("bkip", true), listOf(st.code, st.cleared))
    }

    @Test
    fun anUnknownDumpIsLeftAsItWasAndTheUsa11ReleaseIsNamed() {
        val other = dump()
        assertNull(PhRom.match(other, emptyMap()))
        assertArrayEquals(dump(), other)
        val usa11 = dump().also { "BKIE".toByteArray().copyInto(it, 12); it[30] = 1 }
        assert(StRom.refusal(usa11).startsWith("This is the USA 1.1 release of Spirit Tracks"))
    }
}
