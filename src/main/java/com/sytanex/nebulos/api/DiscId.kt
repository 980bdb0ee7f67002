/*
 * Reads an image file's opening bytes and extracts a six-character printable ASCII ID and a
 * system, GameCube or Wii, from a disc header. readFile fills a buffer, fromHeader chooses the
 * header offset from the container tag, and fromDiscHeader checks the ID and the magic words. If
 * that fails and the GCZ magic matches, readGczId loads the first block, inflating it if needed,
 * and parses it again. Any exception ends as null.
 */
package com.sytanex.nebulos.api

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater

object DiscId {
    data class Id(val gameId: String, val system: System)

    const val HEADER_BYTES = 32832

    /**
     * Returns -1 when fewer than four bytes remain, which never equals a magic word, so short
     * input yields null.
     */
    private fun readBigEndian32(b: ByteArray, offset: Int): Long {
        if (b.size < offset + 4) return -1
        return ((b[offset].toLong() and 0xFF) shl 24) or
            ((b[offset + 1].toLong() and 0xFF) shl 16) or
            ((b[offset + 2].toLong() and 0xFF) shl 8) or
            (b[offset + 3].toLong() and 0xFF)
    }

    private fun readLittleEndian32(b: ByteArray, offset: Int): Long {
        return (b[offset].toLong() and 0xFF) or
            ((b[offset + 1].toLong() and 0xFF) shl 8) or
            ((b[offset + 2].toLong() and 0xFF) shl 16) or
            ((b[offset + 3].toLong() and 0xFF) shl 24)
    }

    fun fromDiscHeader(header: ByteArray, offset: Int = 0): Id? {
        if (header.size < offset + 6) return null
        val raw = header.slice(offset until offset + 6)
        val id = raw.toByteArray().toString(Charsets.US_ASCII)
        if (!id.all { it.code in 0x20..0x7E }) return null
        // Disc magic words: Wii at 0x18, GameCube at 0x1C
        val wii = readBigEndian32(header, offset + 0x18) == 0x5D1C9EA3L
        val gc = readBigEndian32(header, offset + 0x1C) == 0xC2339F3DL
        // GameCube is tested first, so a header matching both magic words is reported as GameCube.
        val system = when {
            gc -> System.GAMECUBE
            wii -> System.WII
            else -> return null
        }
        return Id(id, system)
    }

    private fun readTag(b: ByteArray, offset: Int, len: Int): String {
        if (b.size < offset + len) return ""
        return String(b, offset, len, Charsets.US_ASCII)
    }

    /**
     * readTag returns an empty string for short input, so no tag matches and offset 0 is used.
     */
    fun fromHeader(b: ByteArray): Id? {
        // Offset of the disc header inside the container format
        val containerOffset = when {
            readTag(b, 0, 4) == "WBFS" -> 0x200
            readTag(b, 0, 4) == "CISO" -> 0x8000
            readTag(b, 0, 3) == "RVZ" || readTag(b, 0, 3) == "WIA" -> 0x58
            else -> 0
        }
        return fromDiscHeader(b, containerOffset)
    }

    private fun readLittleEndian64(b: ByteArray, offset: Int): Long {
        // Each half is masked to 32 bits, and the high word is shifted into the upper half.
        return (readLittleEndian32(b, offset) and 0xFFFFFFFFL) or
            ((readLittleEndian32(b, offset + 4) and 0xFFFFFFFFL) shl 32)
    }

    private fun readGczId(file: RandomAccessFile, header: ByteArray): Id? {
        val numBlocks = readLittleEndian32(header, 0x1C)
        // Bounds the count before it is used in the table-size arithmetic.
        if (numBlocks <= 0 || numBlocks > 1_000_000) return null
        val offsetsRaw = ByteArray(8).also {
            file.seek(0x20)
            file.readFully(it)
        }
        val firstBlock = readLittleEndian64(offsetsRaw, 0)
        // Top bit set marks a block stored without compression
        val isUncompressed = (firstBlock and Long.MIN_VALUE) != 0L
        val firstOffset = firstBlock and Long.MAX_VALUE
        // Block data follows the header, the 8-byte offset table and the 4-byte hash table
        val dataStart = 0x20 + numBlocks * 8 + numBlocks * 4
        val blockData = ByteArray(HEADER_BYTES)
        file.seek(dataStart + firstOffset)
        var read = file.read(blockData)
        // A read at end of file returns -1, and clamping it to 0 keeps setInput's length valid.
        if (read < 0) read = 0
        val out = ByteArray(256)
        if (isUncompressed) {
            if (read < 256) return null
            blockData.copyInto(out, endIndex = 256)
        } else {
            val inflater = Inflater()
            inflater.setInput(blockData, 0, read)
            // Inflates at most 256 bytes into out, and output shorter than 64 bytes is rejected.
            val produced = inflater.inflate(out)
            inflater.end()
            if (produced < 64) return null
        }
        return fromDiscHeader(out)
    }

    /**
     * runCatching turns I/O and inflate exceptions into null.
     */
    fun readFile(file: File): Id? = runCatching {
        RandomAccessFile(file, "r").use { f ->
            val buf = ByteArray(HEADER_BYTES)
            var read = 0
            // Loops because read may return fewer bytes than asked, and copyOf trims the buffer to
            // the bytes actually read.
            while (read < HEADER_BYTES) {
                val n = f.read(buf, read, HEADER_BYTES - read)
                if (n <= 0) break
                read += n
            }
            val header = buf.copyOf(read)
            // The GCZ path runs only when fromHeader returns null, and only with at least 32 bytes
            // for its header fields.
            fromHeader(header) ?: run {
                // GCZ magic
                if (read >= 32 && readLittleEndian32(header, 0) == 0xB10B_C001L) readGczId(f, header) else null
            }
        }
    }.getOrNull()
}
