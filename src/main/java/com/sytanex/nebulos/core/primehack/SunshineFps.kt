/*
 * Reads a disc id and revision from the start of a disc image and turns on Gecko codes for discs
 * whose id starts with GMS. prepare gathers code names from the system GameSettings inis chosen by
 * iniNames and keeps those starting with 60FPS. It then writes them into the user game ini through
 * enableInIni, which moves them out of [Gecko_Disabled] and into [Gecko_Enabled]. enableEarly
 * separately turns cheats on in Dolphin.ini.
 */
package com.sytanex.nebulos.core.primehack

import java.io.File

object SunshineFps {

    private val GC_MAGIC = 0xC2339F3DL
    /**
     * Covers the largest header offset, 0x8000, plus the 0x20 header bytes read past it.
     */
    const val HEADER_BYTES = 0x8040

    data class Disc(val id: String, val revision: Int)

    fun isSunshine(gameId: String?) = gameId != null && gameId.length >= 3 && gameId.startsWith("GMS")

    fun parseDisc(data: ByteArray): Disc? {
        /**
         * Returns an empty string when the bytes would run past the end, so short data fails the
         * six-character check below.
         */
        fun tag(off: Int, len: Int): String =
            if (data.size < off + len) "" else String(data, off, len, Charsets.UTF_8)
        /**
         * Reads a big-endian 32-bit value. The -1 returned for data that is too short never equals
         * GC_MAGIC.
         */
        fun u32(off: Int): Long {
            if (data.size < off + 4) return -1L
            return ((data[off].toLong() and 0xFF) shl 24) or ((data[off + 1].toLong() and 0xFF) shl 16) or
                ((data[off + 2].toLong() and 0xFF) shl 8) or (data[off + 3].toLong() and 0xFF)
        }
        // Offset of the disc header inside the image container.
        val off = when {
            tag(0, 4) == "WBFS" -> 0x200
            tag(0, 4) == "CISO" -> 0x8000
            tag(0, 3) == "RVZ" || tag(0, 3) == "WIA" -> 0x58
            else -> 0x0
        }
        val idTag = tag(off, 6)
        /**
         * Each of the six id characters must be printable ASCII; any other byte rejects the image.
         */
        if (idTag.length < 6 || idTag.any { it.code < 0x20 || it.code >= 0x7f }) return null
        if (u32(off + 0x1c) != GC_MAGIC) return null
        /**
         * This index is in range because the magic check already required data through off + 0x1f.
         */
        val revision = data[off + 7].toInt() and 0xFF
        return Disc(idTag, revision)
    }

    /**
     * Example: under [Gecko], the line $60FPS [someone] yields 60FPS. Lines in other sections, and
     * lines that do not start with $, are ignored.
     */
    fun geckoNames(iniText: String): List<String> = buildList {
        var inGecko = false
        iniText.lines().forEach { line ->
            val l = line.trim()
            if (l.startsWith("[")) {
                // Every header either starts or ends the Gecko section. [Gecko_Enabled] does not
                // count, because the match is exact apart from case.
                inGecko = l.equals("[Gecko]", ignoreCase = true)
                return@forEach
            }
            if (inGecko && l.startsWith("$")) add(l.substring(1).substringBefore('[').trim())
        }
    }

    /**
     * Example: Disc(GMSE01, 2) gives GMS.ini, GMSE01.ini and GMSE01r2.ini, ordered from general to
     * most specific.
     */
    fun iniNames(disc: Disc): List<String> = listOf(
        disc.id.substring(0, 3),
        disc.id,
        "${disc.id}r${disc.revision}"
    ).map { "$it.ini" }

    fun resolveCodeNames(names: Collection<String>): List<String> =
        names.filter { it.startsWith("60FPS", ignoreCase = true) }.distinct()

    fun prepare(userDir: File, sysDir: File, disc: Disc?): List<String> {
        if (disc == null || !isSunshine(disc.id)) return emptyList()
        val names = buildList {
            for (ini in iniNames(disc)) {
                val f = File(File(sysDir, "GameSettings"), ini).takeIf { it.isFile } ?: continue
                addAll(geckoNames(f.readText()))
            }
        }
        // Matching is case-insensitive and repeats are dropped. If no name qualifies, a code named
        // 60FPS is enabled anyway.
        val enabled = resolveCodeNames(names).ifEmpty { listOf("60FPS") }
        val gameIni = File(File(userDir, "GameSettings").apply { mkdirs() }, "${disc.id}.ini")
        // A missing user ini is treated as empty text, so the new file holds only the enabled
        // section.
        enableInIni(if (gameIni.exists()) gameIni.readText() else "", enabled).let { gameIni.writeText(it) }
        return enabled
    }

    /** Turns on cheats in Dolphin.ini so the Gecko codes take effect. */
    fun enableEarly(userDir: File, disc: Disc?) {
        if (disc == null || !isSunshine(disc.id)) return
        val cfg = File(userDir, "Config").apply { mkdirs() }
        PrimeHackProfiles.INSTANCE.mergeSection(File(cfg, "Dolphin.ini"), "Core", mapOf("EnableCheats" to "True"))
    }

    fun enableInIni(iniText: String, enabled: List<String>): String {
        val lines = ArrayList(iniText.lines())
        // Trailing blank lines are dropped so that the output ends with exactly one newline.
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)

        // Codes to enable are taken out of [Gecko_Disabled].
        val disabledRange = sectionRange(lines, "Gecko_Disabled")
        if (disabledRange != null) {
            // Compares each line with its $ and surrounding spaces stripped, skipping the header
            // line.
            val toMove = disabledRange.drop(1).filter { lines[it].trim().removePrefix("$").trim() in enabled }
            // Removing from the highest index down keeps the remaining indices valid.
            for (i in (if (toMove.size > 1) toMove.reversed() else toMove)) lines.removeAt(i)
        }

        // The range is found after the removals so that its indices match the edited list. A
        // missing section is appended, after a blank line unless the list is empty.
        val enabledRange = sectionRange(lines, "Gecko_Enabled") ?: run {
            if (lines.isNotEmpty()) lines.add("")
            lines.add("[Gecko_Enabled]")
            lines.size - 1..lines.size - 1
        }
        val present = enabledRange.drop(1).map { lines[it].trim().removePrefix("$").trim() }.toSet()
        // New lines go right after the section's last line, in the given order, and that last line
        // may be a blank line before the next header. Names already present are skipped. Example:
        // empty input gives [Gecko_Enabled] followed by $60FPS.
        var insertAt = enabledRange.last + 1
        for (name in enabled) {
            if (name in present) continue
            lines.add(insertAt, "\$$name")
            insertAt++
        }
        return lines.joinToString("\n") + "\n"
    }

    // Header line index through the last line before the next section.
    private fun sectionRange(lines: List<String>, name: String): IntRange? {
        // The header must match exactly after trimming, and unlike geckoNames the match is
        // case-sensitive.
        val start = lines.indexOfFirst { it.trim() == "[$name]" }
        if (start < 0) return null
        var end = lines.size
        for (i in start + 1 until lines.size) {
            if (lines[i].trim().startsWith("[")) { end = i; break }
        }
        // A header with no body gives the range start..start.
        return start..(end - 1)
    }
}
