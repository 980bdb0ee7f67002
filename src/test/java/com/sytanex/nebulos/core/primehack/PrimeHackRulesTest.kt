/*
 * Tests three rules of the PrimeHack core: sniffing a disc header so that only the listed game ids
 * are claimed, merging keys into an INI file in place, and staging GCI save folders without
 * overwriting. Each test builds its input in a byte buffer or a temporary folder and compares the
 * exact result.
 */
package com.sytanex.nebulos.core.primehack

import com.sytanex.nebulos.api.System
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PrimeHackRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a header SNIFF_BYTES long, with the container tag at 0, the game id at `at`, and the
     * big-endian magic word magicAt bytes past the id. In the CISO case the word ends at 0x8020,
     * so SNIFF_BYTES must be at least that or the put throws.
     */
    private fun header(tag: String, at: Int, id: String, magicAt: Int, magic: Int): ByteArray =
        ByteBuffer.allocate(PrimeHackCore.SNIFF_BYTES).apply {
            put(0, tag.toByteArray())
            put(at, id.toByteArray(Charsets.ISO_8859_1))
            putInt(at + magicAt, magic)
        }.array()

    @Test
    fun sniffClaimsPrimeDiscsInEveryContainerOnly() {
        val core = PrimeHackCore.INSTANCE
        // 0xC2339F3D is above Int.MAX_VALUE, so the literal is a Long and toInt() keeps its bits;
        // 0x5D1C9EA3 fits in an Int as written.
        assertEquals(System.GAMECUBE, core.sniff("a.iso", header("", 0, "GM8E01", 0x1C, 0xC2339F3D.toInt())))
        assertEquals(System.WII, core.sniff("a.wbfs", header("WBFS", 0x200, "R3ME01", 0x18, 0x5D1C9EA3)))
        assertEquals(System.GAMECUBE, core.sniff("a.ciso", header("CISO", 0x8000, "G2ME01", 0x1C, 0xC2339F3D.toInt())))
        assertEquals(System.WII, core.sniff("a.rvz", header("RVZ", 0x58, "R3IJ01", 0x18, 0x5D1C9EA3)))
        // Another game, a control character in the id, a missing magic word, a short header.
        assertNull(core.sniff("a.iso", header("", 0, "GMSE01", 0x1C, 0xC2339F3D.toInt())))
        assertNull(core.sniff("a.iso", header("", 0, "GM8E\u000101", 0x1C, 0xC2339F3D.toInt())))
        assertNull(core.sniff("a.iso", header("", 0, "GM8E01", 0x10, 0xC2339F3D.toInt())))
        assertNull(core.sniff("a.iso", "GM8E01".toByteArray()))
    }

    @Test
    fun mergeSectionRewritesTheFirstKeyAndAddsTheRestBeforeTheBlankLine() {
        val ini = tmp.newFile("Dolphin.ini")
        ini.writeText("[Core]\nA = 1\nKeep = x\nA = 2\n\n[Next]\nB = 3\n")
        // The first A becomes 9 and the later A = 2 stays. New, absent from the section, goes
        // after the section's last line and before its blank line. setValue on the missing section
        // appends it at the end after a blank line.
        PrimeHackProfiles.INSTANCE.mergeSection(ini, "Core", linkedMapOf("A" to "9", "New" to "n"))
        PrimeHackProfiles.INSTANCE.setValue(ini, "Other", "C", "c")
        assertEquals("[Core]\nA = 9\nKeep = x\nA = 2\nNew = n\n\n[Next]\nB = 3\n\n[Other]\nC = c\n", ini.readText())
    }

    @Test
    fun gciFoldersMoveUnderTheirCardWithJapAsJpnAndNeverOverwrite() {
        val gc = tmp.newFolder("GC")
        File(gc, "JAP/Card A").mkdirs()
        File(gc, "JAP/Card A/save.gci").writeText("jp")
        File(gc, "USA/Card B").mkdirs()
        File(gc, "USA/Card B/save.gci").writeText("us")
        val dest = File(tmp.root, "stage")
        File(dest, "Card B/USA").mkdirs()
        // Sources are laid out region/card and targets card/region, with JAP renamed JPN. Card
        // B/USA already exists, so that save is not moved.
        assertEquals(dest, PrimeHackSaveData.INSTANCE.`stageGciFolders$core_primehack`(gc, dest))
        assertEquals("jp", File(dest, "Card A/JPN/save.gci").readText())
        // The existing target stays; the source stays where it was.
        assertEquals("us", File(gc, "USA/Card B/save.gci").readText())
    }
}
