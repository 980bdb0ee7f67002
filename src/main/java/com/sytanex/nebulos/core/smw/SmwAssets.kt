/*
 * Turns a 512 KiB ROM image into one asset file of named byte blobs, and checks its size and SHA-1
 * before reading any data. build() strips an optional 0x200-byte leading block, hashes the rest
 * and passes it to Builder as a Rom. Builder's add* steps each copy, measure or decompress ROM
 * regions through Rom's bank-aware address mapping and append named Assets in call order.
 * assemble() then writes a header, a name table and the 4-byte-aligned data of every Asset into
 * one array through Output. Progress is reported through the caller's callback at fixed fractions
 * between 0 and 1.
 */
package com.sytanex.nebulos.core.smw

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Builds the asset file from an unmodified Super Mario World (USA) ROM.
 * The ROM is checked by size and SHA-1 before anything is read from it.
 */
object SmwAssets {
    /**
     * Expected image length without the leading block; any other length except this plus
     * COPIER_HEADER_SIZE is rejected in build().
     */
    private const val ROM_SIZE = 0x80000
    private const val COPIER_HEADER_SIZE = 0x200
    /**
     * Lowercase hex, compared as a string against the digest that build() formats with "%02x" per
     * byte.
     */
    private const val ROM_SHA1 = "6b47bb75d16514b6a476aa0c73a683a2a4c18765"

    /** A named entry of the asset file. */
    class Asset(val name: String, val data: ByteArray)

    /**
     * Growable byte writer used by assemble, packArrays and packBlob; every multi-byte writer
     * emits little-endian order, and bits above the written width are dropped by toByte().
     */
    class Output {
        private var buffer = ByteArray(1024)
        private var size = 0

        /**
         * Grows to at least double the old capacity: with 1024 bytes used out of 1024, reserving
         * 3000 gives max(2048, 4024) = 4024.
         */
        private fun reserve(extra: Int) {
            if (size + extra > buffer.size) {
                val newCapacity = maxOf(buffer.size * 2, size + extra)
                buffer = buffer.copyOf(newCapacity)
            }
        }

        /**
         * Pads with zero bytes up to a multiple of 4 of this writer's own length, so alignment is
         * relative to the start of this Output, not to any outer file.
         */
        fun alignTo4() {
            while (size % 4 != 0) {
                u8(0)
            }
        }

        fun u8(value: Int) {
            reserve(1)
            buffer[size++] = value.toByte()
        }

        /**
         * u16(0x1234) writes 0x34 then 0x12.
         */
        fun u16(value: Int) {
            u8(value)
            u8(value shr 8)
        }

        fun u24(value: Int) {
            u16(value)
            u8(value shr 16)
        }

        /**
         * Built from two u16 calls, so u32(0x01020304) writes 04 03 02 01; passing a negative Int
         * writes its two's-complement bytes.
         */
        fun u32(value: Int) {
            u16(value)
            u16(value shr 16)
        }

        fun raw(bytes: ByteArray) {
            reserve(bytes.size)
            bytes.copyInto(buffer, size)
            size += bytes.size
        }

        /**
         * Returns only the written part; later writes do not affect the returned array.
         */
        fun toByteArray(): ByteArray = buffer.copyOf(size)
    }

    /**
     * Maps 24-bit bus addresses onto a flat image where each bank contributes only its upper
     * 0x8000 bytes.
     */
    class Rom(private val data: ByteArray) {
        /**
         * Address 0x05E000 maps to 5 * 0x8000 + 0x6000 = 0x2E000; bit 7 of the bank is masked off,
         * so 0x85E000 reads the same byte, and banks from 0x10 upward index past a 0x80000-byte
         * image and throw.
         */
        fun byte_(address: Int): Int {
            require(address and 0x8000 != 0) { "Not a ROM address: 0x${Integer.toHexString(address)}" }
            val off = ((address shr 16) and 0x7F) * 0x8000 + (address and 0x7FFF)
            return data[off].toInt() and 0xFF
        }

        // Moves an address that left the ROM half of a bank into the ROM half of the next bank.
        private fun intoBank(address: Int): Int = if (address and 0x8000 == 0) address + 0x8000 else address

        /**
         * Reads len bytes in order; after each byte intoBank lifts an address that wrapped into a
         * bank's lower half, so 0x05FFFF is followed by 0x068000 rather than 0x060000.
         */
        fun bytes(address: Int, len: Int): ByteArray {
            var temp = address
            return ByteArray(len) {
                val byte = byte_(temp).toByte()
                temp++
                temp = intoBank(temp)
                byte
            }
        }

        /**
         * Copies 2 * len bytes in ROM order without swapping; only the pair start goes through
         * intoBank, the second byte of a pair is read at temp + 1 directly.
         */
        fun words(address: Int, len: Int): ByteArray {
            var temp = address
            val out = ByteArray(len * 2)
            for (i in 0 until len) {
                out[i * 2] = byte_(temp).toByte()
                out[i * 2 + 1] = byte_(temp + 1).toByte()
                temp += 2
                temp = intoBank(temp)
            }
            return out
        }

        /**
         * Little-endian 16-bit read; neither byte goes through intoBank.
         */
        fun word(address: Int): Int = byte_(address) or (byte_(address + 1) shl 8)

        /**
         * 24-bit little-endian pointer such as a bank:address triple stored in tables of 3-byte
         * entries.
         */
        fun long_(address: Int): Int = word(address) or (byte_(address + 2) shl 16)
    }

    /**
     * data is the expanded output; compressedLength is how many ROM bytes the stream used,
     * terminator included.
     */
    class Decompressed(val data: ByteArray, val compressedLength: Int)

    /**
     * Collects Assets in the order the add* steps call add(); that order becomes the order of
     * names and data in the assembled file.
     */
    class Builder(
        private val rom: Rom,
        private val progress: (Float) -> Unit,
    ) {
        private val assets = mutableListOf<Asset>()

        private fun add(name: String, data: ByteArray) {
            assets.add(Asset(name, data))
        }

        private fun bytes(name: String, address: Int, len: Int) {
            add(name, rom.bytes(address, len))
        }

        private fun words(name: String, address: Int, len: Int) {
            add(name, rom.words(address, len))
        }

        private fun empty(vararg names: String) {
            for (name in names) {
                add(name, ByteArray(0))
            }
        }

        /**
         * Lays out the file: a 16-byte ASCII tag, the SHA-256 of the name table, 32 zero bytes,
         * the entry count, the name-table length, one u32 size per entry, the name table, then
         * each entry's data.
         */
        private fun assemble(): ByteArray {
            val ordered = Output()
            for (asset in assets) {
                // Each name is written as UTF-8 followed by a zero byte, so names must not
                // themselves contain a zero byte.
                ordered.raw(asset.name.toByteArray(Charsets.UTF_8))
                ordered.u8(0)
            }
            val orderedBytes = ordered.toByteArray()

            val content = Output()
            // Six characters, eight spaces, a newline and a NUL make exactly 16 bytes.
            content.raw("Smw_v0        \n\u0000".toByteArray(Charsets.US_ASCII))
            content.raw(MessageDigest.getInstance("SHA-256").digest(orderedBytes))
            content.raw(ByteArray(32))
            content.u32(assets.size)
            content.u32(orderedBytes.size)
            for (asset in assets) {
                content.u32(asset.data.size)
            }
            content.raw(orderedBytes)
            for (asset in assets) {
                // Padding is inserted before each entry's data, including the first; the per-entry
                // sizes written above do not count the padding.
                content.alignTo4()
                content.raw(asset.data)
            }
            return content.toByteArray()
        }

        /** Decompresses the block at [where] and reports how many ROM bytes it took. */
        private fun decompress(where: Int): Decompressed {
            // from walks the compressed stream in bus addresses, so bank crossings follow the same
            // upper-half mapping as Rom.
            var from = where
            // When the low 16 bits wrap to zero the address lands in the lower half of the next
            // bank, which has no ROM here, so 0x8000 is added: 0x05FFFF is followed by 0x068000.
            fun next(): Int {
                val out = rom.byte_(from)
                from++
                if (from and 0xFFFF == 0) {
                    // Skip the lower half of the next bank
                    from += 0x8000
                }
                return out
            }

            // Output buffer starting at 0x4000 bytes and doubled whenever it fills; positionCursor
            // is both the write index and the current output length.
            var positionCursor0 = ByteArray(0x4000)
            var positionCursor = 0
            fun putByte(byte: Int) {
                if (positionCursor == positionCursor0.size) {
                    positionCursor0 = positionCursor0.copyOf(positionCursor * 2)
                }
                positionCursor0[positionCursor++] = byte.toByte()
            }

            // Stream of commands ending at a 0xFF control byte; each command's top three bits
            // select the kind and the remaining bits give a length minus one.
            while (true) {
                val control = next()
                if (control == 0xFF) {
                    break
                }

                var command = control and 0xE0
                val len: Int
                // Top bits 111 mark a long command: bits 2-4 of the control byte become the kind,
                // and two low bits plus the next byte give a 10-bit length; 0xE4 followed by 0x0F
                // is a byte fill of 16.
                if (command == 0xE0) {
                    command = (control shl 3) and 0xE0
                    val highBits = (control and 0x03) shl 8
                    len = 1 + (highBits or next())
                } else {
                    // Short form: control 0x23 is kind 0x20 with length 4.
                    len = 1 + (control and 0x1F)
                }

                when {
                    command == 0x00 -> { // Literal bytes
                        for (i in 0 until len) {
                            putByte(next())
                        }
                    }

                    // Any kind with bit 7 set copies from earlier output at a big-endian absolute
                    // offset read from the next two bytes; overlapping copies work because bytes
                    // are read one at a time after being written.
                    command and 0x80 != 0 -> { // Copy from earlier output
                        var source = (next() shl 8) or next()
                        for (i in 0 until len) {
                            // The source must already be written, so a copy can never read past
                            // the current output end.
                            if (source >= positionCursor) {
                                error("Bad back-reference in compressed data")
                            }
                            putByte(positionCursor0[source].toInt())
                            source++
                        }
                    }

                    command == 0x20 -> { // Byte fill
                        val byte = next()
                        for (i in 0 until len) {
                            putByte(byte)
                        }
                    }

                    // Bytes alternate per output byte, so an odd length ends on byte0: length 3
                    // with 0xAA, 0xBB gives AA BB AA.
                    command == 0x40 -> { // Alternating two-byte fill
                        val byte0 = next()
                        val byte1 = next()
                        for (i in 0 until len) {
                            putByte(if (i % 2 == 0) byte0 else byte1)
                        }
                    }

                    else -> { // Incrementing fill
                        // Only kind 0x60 reaches here; putByte truncates, so a start of 0xFE with
                        // length 3 gives FE FF 00.
                        val byte = next()
                        for (i in 0 until len) {
                            putByte(byte + i)
                        }
                    }
                }
            }

            // The mask removes the 0x8000 skip added by next(): a 0x20-byte stream starting at
            // 0x05FFF0 ends at 0x068010, a difference of 0x8020 that masks to 0x20; streams of
            // 0x8000 bytes or more would not fit this mask.
            return Decompressed(data = positionCursor0.copyOf(positionCursor), compressedLength = (from - where) and 0x7FFF)
        }

        private fun compressedBlock(address: Int): ByteArray {
            // Stores the still-compressed bytes; the stream is decompressed only to learn its
            // length, and rom.bytes applies the same bank skip as next().
            return rom.bytes(address, decompress(address).compressedLength)
        }

        /**
         * Skips a 5-byte header, then reads 3-byte objects until an 0xFF first byte; the returned
         * length includes the terminator.
         */
        private fun levelLength(address: Int): Int {
            var index = address + 5
            while (true) {
                val x0 = rom.byte_(index)
                index++
                if (x0 == 255) {
                    break
                }
                val y0 = rom.byte_(index)
                index++
                val x1 = rom.byte_(index)
                index++
                val with6WideBlock = (x0 and 0x60) shr 1
                val extraLevelFormat = y0 shr 4
                // (x0 and 0x60) shr 1 gives 0x00, 0x10, 0x20 or 0x30 and the high nibble of y0
                // fills the low four bits, so x0 = 0x40 with y0 = 0x2F gives 0x22.
                val tileset = with6WideBlock or extraLevelFormat
                // Some values carry extra bytes after the three already read: 0x22, 0x23, and 0
                // with x1 == 0 have one, 0x27 has two, all others none.
                val nextObjectOffset = when {
                    tileset == 0 && x1 == 0 -> 1
                    tileset == 0x22 -> 1
                    tileset == 0x23 -> 1
                    tileset == 0x27 -> 2
                    else -> 0
                }
                index += nextObjectOffset
            }
            return index - address
        }

        /**
         * Measures an RLE stream ending at the word 0xFFFF: a control byte with bit 7 clear is
         * followed by 1 + (low 7 bits) literal bytes, with bit 7 set by one byte to repeat; 0x03
         * is followed by four bytes.
         */
        private fun rleLength(address: Int): Int {
            var index = address
            // The terminator is tested as a 16-bit word at each control position, so a single 0xFF
            // control byte not followed by another 0xFF is treated as a run.
            while (rom.word(index) != 0xFFFF) {
                val x0 = rom.byte_(index)
                index++
                index += if ((x0 and 0x80) == 0) 1 + (x0 and 0x7F) else 1
            }
            index += 2 // Terminator
            return index - address
        }

        /**
         * Same control format as rleLength but measured by output size instead of a terminator;
         * the length counts for both kinds, so 0x85 is a run of six taking two ROM bytes.
         */
        private fun rleLengthForSize(address: Int, size: Int): Int {
            var index = address
            var decompressedLen = 0
            // Stops as soon as at least size bytes are produced, so a last entry that overshoots
            // size is still counted whole.
            while (decompressedLen < size) {
                val x0 = rom.byte_(index)
                index++
                val len = 1 + (x0 and 0x7F)
                index += if ((x0 and 0x80) == 0) len else 1 // Copy and run
                decompressedLen += len
            }
            return index - address
        }

        // Skips the first byte and the 3-byte entries up to the 0xFF terminator
        private fun spriteDataLength(address: Int): Int {
            // The returned length includes the leading byte and the 0xFF terminator; an empty list
            // gives 2.
            var index = address + 1
            while (rom.byte_(index) != 0xFF) {
                index += 3
            }
            index++
            return index - address
        }

        /**
         * Each entry has a 2-byte header whose first byte has bit 7 clear, then a big-endian size
         * word; a byte with bit 7 set where a header would start ends the image.
         */
        private fun stripeImageLength(address: Int): Int {
            var index = address
            while (rom.byte_(index) and 0x80 == 0) {
                index += 2
                val size = (rom.byte_(index) shl 8) or rom.byte_(index + 1)
                index += 2 // Size
                // Bit 14 of the size marks a repeated value stored as two bytes; otherwise 1 +
                // (low 14 bits) bytes follow, so size 0x001F means 0x20 bytes.
                index += if (size and 0x4000 != 0) 2 else 1 + (size and 0x3FFF)
            }
            index++ // Terminator
            return index - address
        }

        /**
         * Packs a list of arrays into one blob: distinct arrays' end offsets, their bytes, an
         * optional index table, then trailing u16 words for the distinct count and the item count
         * with flags.
         */
        private fun packArrays(arrays: List<ByteArray>): ByteArray {
            if (arrays.isEmpty()) {
                return ByteArray(0)
            }

            // Caps the item count at 0x1000 so count - 1 fits below the 0x4000 and 0x8000 flag
            // bits.
            check(arrays.size <= 0x1000)
            val deduplicated = mutableListOf<ByteArray>()
            val mapping = mutableMapOf<ByteBuffer, Int>()
            // ByteBuffer equality and hashing compare remaining content, so equal arrays share one
            // index; the wrapped arrays must not be changed after this point.
            fun getDedupIndex(value: ByteArray): Int {
                val key = ByteBuffer.wrap(value)
                return mapping.getOrPut(key) {
                    deduplicated.add(value)
                    deduplicated.size - 1
                }
            }
            val indices = arrays.map(::getDedupIndex)

            // End offsets of all but the last distinct array
            val ends = IntArray(deduplicated.size - 1)
            var total = 0
            for (i in ends.indices) {
                total += deduplicated[i].size
                ends[i] = total
            }
            // Worked example: [A(3 bytes), B(2 bytes), A] gives distinct [A, B], ends [3], indices
            // [0, 1, 0], and numItems 2.
            var numItems = arrays.size - 1
            // Ends are written as u16 when the last stored end is below 0x10000, flagged by
            // 0x8000; with one distinct array no ends are stored and this is always the small
            // form.
            val isSmall = ends.isEmpty() || ends.last() < 0x10000
            if (isSmall) {
                numItems = numItems or 0x8000
            }

            val output = Output()
            ends.forEach { end ->
                if (isSmall) {
                    output.u16(end)
                } else {
                    output.u32(end)
                }
            }
            deduplicated.forEach { output.raw(it) }
            // The index table is written only when some array repeated; an index is one byte while
            // at most 256 distinct arrays exist, else two bytes.
            if (deduplicated.size != arrays.size) {
                indices.forEach { index ->
                    if (ends.size <= 0xFF) {
                        output.u8(index)
                    } else {
                        output.u16(index)
                    }
                }
                // For the example this writes 03 00, A, B, 00 01 00, 01 00, then 02 C0 as numItems
                // with both flags.
                output.u16(ends.size)
                numItems = numItems or 0x4000
            }
            output.u16(numItems)

            return output.toByteArray()
        }

        /**
         * Ranges are [start, end) bus addresses; they are sorted and merged, so duplicates
         * collapse and touching ranges join: (10,20), (15,30), (30,35) become (10,35).
         */
        private fun packBlob(rangesMut: List<Pair<Int, Int>>): ByteArray {
            val ranges =
                rangesMut
                    .sortedWith(
                        compareBy({ r -> r.first }, { r -> r.second }),
                    ).fold(mutableListOf<Pair<Int, Int>>()) { acc, range ->
                        val last = acc.lastOrNull()
                        if (last == null || range.first > last.second) {
                            acc.add(range)
                        } else if (range.second > last.second) {
                            acc[acc.size - 1] = last.first to range.second
                        }
                        acc
                    }
            val output = Output()
            // Header is a u16 range count, a u24 start address per range, then a u24 offset per
            // range into this blob where its bytes begin.
            output.u16(ranges.size)
            ranges.forEach { output.u24(it.first) }
            // Data begins after 2 bytes of count and 6 bytes per range, so one range has its bytes
            // at offset 8; an empty list yields only the two-byte count.
            var compressedAddress = 2 + 6 * ranges.size
            for ((start, end) in ranges) {
                output.u24(compressedAddress)
                compressedAddress += end - start
            }
            ranges.forEach { output.raw(rom.bytes(it.first, it.second - it.first)) }
            return output.toByteArray()
        }

        private fun lunarMagicFeatures(): ByteArray {
            var features0 = 0
            fun flag(index: Int, present: Boolean) {
                if (present) {
                    features0 = features0 or (1 shl index)
                }
            }
            // The same four bytes set bit 2 when they are all 0xEA and bit 20 when they differ
            // from the vanilla bytes.
            val patched = rom.bytes(0xA149, 4)
            val vanilla = byteArrayOf(0x22, 0x28, 0xBA.toByte(), 0x00)
            val nops = ByteArray(4) { 0xEA.toByte() }
            flag(2, patched.contentEquals(nops))
            flag(3, rom.byte_(0x480D0) == 0x60)
            flag(4, rom.byte_(0xA5E1) == 0xEA)
            flag(5, rom.byte_(0xAF71) == 0x22)
            flag(6, rom.byte_(0xEF570) != 0xC2)
            flag(7, !rom.bytes(0xAA6B, 4).contentEquals(vanilla))
            flag(9, rom.byte_(0xAACE) == 0x10)
            flag(12, rom.byte_(0x5B15D) == 0xEA)
            flag(17, rom.byte_(0x5855C) == 0x8D)
            flag(18, rom.byte_(0xA045) == 0x22)
            flag(19, rom.byte_(0x194B6) == 0x5C)
            flag(20, !patched.contentEquals(vanilla))
            flag(21, rom.byte_(0xA0A0) == 0xEA)
            flag(22, rom.byte_(0xAA8D) != 0x08)
            flag(23, rom.byte_(0x58E24) == 0x8F)
            flag(24, rom.byte_(0x3BA26) == 0x00)
            // Compares the 24-bit value at 0xA2A1 with a fixed constant: 0 when equal, 1
            // otherwise.
            val changedPointer = if (rom.long_(0xA2A1) == 0x86F122) 0 else 1
            // Sixteen little-endian bytes: the flag word, two zero words, then changedPointer.
            return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(features0)
                .putInt(0)
                .putInt(0)
                .putInt(changedPointer)
                .array()
        }

        private fun addGraphics() {
            val gfx0 = rom.bytes(0xB992, 50)
            val gfx1 = rom.bytes(0xB9C4, 50)
            val gfx2 = rom.bytes(0xB9F6, 50)
            // The three 50-byte tables hold the low, high and bank bytes of each pointer, so entry
            // i is gfx0[i] | gfx1[i] << 8 | gfx2[i] << 16.
            val gfx = (0 until 50).map { i -> compressedBlock((gfx0[i].toInt() and 0xFF) or ((gfx1[i].toInt() and 0xFF) shl 8) or ((gfx2[i].toInt() and 0xFF) shl 16)) }
            add("kGraphicsPtrs", packArrays(gfx))
            // These two blocks are stored decompressed, unlike kGraphicsPtrs; their pointers are
            // 16-bit words placed in bank 0x08.
            add("kGfx32", decompress(0x80000 or rom.word(0xB8D8)).data)
            add("kGfx33", decompress(0x80000 or rom.word(0xB88B)).data)
        }

        private fun addImagesAndAudio() {
            fun stripeImage(address: Int): ByteArray = rom.bytes(address, stripeImageLength(address))
            // Entry 0 is stored empty and its pointer is never read; the others follow 3-byte
            // pointers.
            add("kLoadStripeImagePtrs", packArrays((0 until 0x56).map { i -> if (i == 0) ByteArray(0) else stripeImage(rom.long_(0x84D0 + i * 3)) }))
            add("kLayer3ImagePtrs", packArrays((0 until 0x2D).map { i -> stripeImage(rom.long_(0x59000 + i * 3)) }))

            // Audio
            bytes("kSpcCreditsMusicBank", 0x3E400, 0x19E0)
            bytes("kSpcLevelMusicBank", 0xEAED6, 0x4203)
            // copyOf pads the copied bytes with two trailing zeros.
            add("kSpcEngine", rom.bytes(0xE8000, 0x18B1).copyOf(0x18B3))
            bytes("kSpcSamples", 0xF8000, 0x6F7A)
            bytes("kSpcOverworldMusicBank", 0xE98B1, 0x1623)
        }

        private fun addMap16AndPalettes() {
            // All fixed-size tables below copy raw ROM bytes; words() takes a count of 16-bit
            // entries, so 0x304 copies 0x608 bytes.
            words("kMap16Data_OverworldLayer1", 0x5D000, 0x304)
            words("kMap16Data", 0xD8000, 0x1080)
            words("kMap16Data_Castle", 0xDBC00, 0x2C8)
            words("kMap16Data_Rope", 0xDC800, 0x2C8)
            words("kMap16Data_Underground", 0xDD400, 0x2C8)
            words("kMap16Data_GhostHouse", 0xDE300, 0x2C8)

            words("kGlobalPalettes_Sky", 0xB0A0, 0x10)
            words("kGlobalPalettes_Background", 0xB0B0, 0x60)
            words("kGlobalPalettes_Layer3", 0xB170, 0x10)
            words("kGlobalPalettes_Foreground", 0xB190, 0x60)
            words("kGlobalPalettes_Objects", 0xB250, 0x3C)
            words("kPlayerPalettes", 0xB2C8, 0x28)
            words("kGlobalPalettes_Sprites", 0xB318, 0x54)
            words("kGlobalPalettes_YoshiBerry", 0xB674, 0x15)
            words("kGlobalPalettes_Flashing", 0xB60C, 0x10)
            words("kGlobalPalettes_OW_Objects", 0xB528, 0x2A)
            words("kGlobalPalettes_OW_Sprites", 0xB57C, 0x38)
            words("kGlobalPalettes_B5EC", 0xB5EC, 0x10)
            words("kGlobalPalettes_OW_Areas", 0xB3D8, 0xA8)
            words("kGlobalPalettes_OW_AreasPassed", 0xB732, 0xA8)
            words("kGlobalPalettes_Bowser", 0xB69E, 0x38)
            words("kGlobalPalettes_Layer3Smasher", 0xB66C, 0x4)
        }

        private fun addMiscTables() {
            bytes("kGameMode1B_EndingCinema_Tilemaps", 0xC95C7, 0x751)
            words("kGameMode1B_EndingCinema_RowPointers", 0xC9D18, 0xCA)
            bytes("kLevelInfo_05F000", 0x5F000, 0x200)
            bytes("kLevelInfo_05F200", 0x5F200, 0x200)
            bytes("kLevelInfo_05F400", 0x5F400, 0x200)
            bytes("kLevelInfo_05F600", 0x5F600, 0x200)
            bytes("kLoadLevel_DATA_05D608", 0x5D608, 0x100)
            bytes("kDisplayMessage_DATA_05A5D9", 0x5A5D9, 0xB26)
            bytes("kOverworldLightningAndRandomCloudSpawning", 0x4F708, 0x80)
            words("kLevelNames", 0x4A0FC, 0x100)
            bytes("kLineGuideSpeedTableData", 0x7F9DB, 0x218)
        }

        private fun addLevels() {
            // Copies each pointed-to level object stream using levelLength, then packs the list so
            // identical streams are stored once.
            fun layer1(name: String, length: Int, getAddress: (Int) -> Int) {
                val data = mutableListOf<ByteArray>()
                for (i in 0 until length) {
                    val pos = getAddress(i)
                    data.add(rom.bytes(pos, levelLength(pos)))
                }
                add(name, packArrays(data))
            }

            // Layer 2 entries are either object streams or RLE data; the per-entry flag array is
            // stored alongside as "<name>_IsBg".
            fun layer2(name: String, length: Int, getAddress: (Int) -> Int) {
                val isBg = ByteArray(length)
                val data = mutableListOf<ByteArray>()
                for (i in 0 until length) {
                    var address = getAddress(i)
                    // A bank byte of 0xFF marks RLE data, which is then read from bank 0x0C with
                    // the same low word: 0xFFE900 becomes 0x0CE900 and gets 0x12, while 0xFFE800
                    // gets 2.
                    val isBg0 = (address and 0xFF0000) == 0xFF0000
                    if (isBg0) {
                        address = 0xC0000 or (address and 0xFFFF)
                        isBg[i] = if (address and 0xFFFF < 0xE8FE) 2 else 0x12
                    }
                    // Only bit 1 decides the format, so both 2 and 0x12 select rleLength and 0
                    // selects levelLength.
                    val len = when (isBg[i].toInt() and 2) {
                        0 -> levelLength(address)
                        else -> rleLength(address)
                    }
                    data.add(rom.bytes(address, len))
                }
                add(name, packArrays(data))
                add("${name}_IsBg", isBg)
            }

            layer1("kLevelData_Layer1", 0x200) { rom.long_(0x5E000 + it * 3) }
            layer1("kEntranceData_Layer1", 6) { rom.long_(0x5D766 + it * 3) }
            layer1("kChoclateIsland2_Layer1", 9) { rom.word(0x5DB08 + it * 2) or 0x60000 }
            layer1("kRollCallData_Layer1", 13) { rom.word(0xCAD58 + it * 2) or 0xC0000 }
            layer2("kLevelData_Layer2", 0x200) { rom.long_(0x5E600 + it * 3) }
            layer2("kEntranceData_Layer2", 6) { rom.long_(0x5D778 + it * 3) }
            layer2("kChoclateIsland2_Layer2", 9) { rom.word(0x5DB2C + it * 2) or 0xFF0000 }
            // Entry 12 keeps bank 0x0C, so its flag stays 0 and it is measured as an object
            // stream; the other twelve are RLE.
            layer2("kRollCallData_Layer2", 13) { rom.word(0xCAD72 + it * 2) or (if (it != 12) 0xFF0000 else 0xC0000) }
            layer2("kBufferCreditsBackgrounds_Layer2", 7) { rom.word(0xC93C1 + it * 2) or 0xFF0000 }
        }

        private fun addSprites() {
            val sprites = mutableListOf<Pair<Int, Int>>()
            fun touch(start: Int) {
                val len = spriteDataLength(start)
                sprites.add(start to start + len)
            }
            // Every entry's bank byte is 7, so all level sprite pointers resolve into bank 7; the
            // same table is stored as kLmSpritePtrBankByte.
            val sprTable = ByteArray(0x200) { 7 }
            for (i in 0 until 0x200) {
                // Ranges may overlap or repeat; packBlob merges them, so the blob holds each ROM
                // byte once.
                touch(rom.word(0x5EC00 + i * 2) or ((sprTable[i].toInt() and 0xFF) shl 16))
            }
            touch(0x7C3EE)
            for (i in 0 until 9) {
                touch(rom.word(0x5DB1A + i * 2) or 0x70000)
            }
            add("kLvlSprBlob", packBlob(sprites))
            add("kLmSpritePtrBankByte", sprTable)

            words("kLoadLevel_SpriteDataPtrs", 0x5EC00, 0x200)
            bytes("kFileSelectText_EraseFile", 0x5B6FE, 0x197)
            bytes("kInitializeMode7TilemapsAndPalettes_TilemapData", 0x3D9DE, 0x390)
        }

        private fun addOverworldEvents() {
            // The pointer read from the ROM must still point where the unmodified game has the table
            fun original(pointer: Int, expected: Int): Int {
                // Fails the build with IllegalStateException instead of copying a table from an
                // unexpected address.
                if (pointer != expected) {
                    error("Unexpected table pointer in ROM")
                }
                return pointer
            }

            fun tableBytes(name: String, pointerAddress: Int, expected: Int, len: Int) {
                bytes(name, original(rom.long_(pointerAddress), expected), len)
            }

            fun tableWords(name: String, pointerAddress: Int, expected: Int, len: Int) {
                words(name, original(rom.long_(pointerAddress), expected), len)
            }

            fun layer2Tilemap(name: String, pointerAddress: Int) {
                // The bank byte for both tilemaps is read once from 0x4DC79; only the 16-bit part
                // differs per pointer.
                val address = rom.word(pointerAddress) or (rom.byte_(0x4DC79) shl 16)
                // Length is measured by decompressing until 0x2000 output bytes are accounted for,
                // since this RLE data has no terminator.
                bytes(name, address, rleLengthForSize(address, 0x2000))
            }

            tableWords("kLayer2EventData_TileEntries", 0x4E49F, 0x4DD8D, 0x2E6)
            tableWords("kChangingLayer1OverworldTiles_Layer1TileLocation", 0x4EC8C, 0x4D85D, 0x70)
            tableWords("kOwEventProcess01_DestroyTileAnimation_DATA_04E587", 0x4EEC9, 0x4E587, 0x10)
            tableWords("kCheckIfDestroyTileEventIsActive_DATA_04E5B6", 0x4E69C, 0x4E5B6, 0x10)
            tableWords("kOwEventProcess01_DestroyTileAnimation_DATA_04D93D", 0x4EDB8, 0x4D93D, 0x70)
            tableBytes("kOwEventProcess07_SilentEventsAndEndOfEvent_SilentEventTiles", 0x4E9F4, 0x4E8E4, 0x2C)
            tableBytes("kOwEventProcess07_SilentEventsAndEndOfEvent_SilentEventTiles_TileLayer", 0x4EA27, 0x4E910, 0x2C)
            tableWords("kOwEventProcess07_SilentEventsAndEndOfEvent_SilentEventTiles_TileNum", 0x4EA32, 0x4E994, 0x2C)
            tableWords("kOwEventProcess07_SilentEventsAndEndOfEvent_SilentEventTiles_TilemapLocation", 0x4EA38, 0x4E93C, 0x2C)
            bytes("kOwDestruction_TileToIdx_04E5A7", 0x4E5A7, 5)
            bytes("kOwDestruction_TopTile_04E5AC", 0x4E5AC, 5)
            bytes("kOwDestruction_BottomTile_04E5B1", 0x4E5B1, 5)
            tableBytes("kOwDestruction_TriggerEvent_04E5D6", 0x4E67C, 0x4E5D6, 16)

            // Placeholder entries with zero-length data still get a name, a size of 0 and
            // alignment padding in assemble().
            empty("kLmEventStuff1", "kLmEventStuff2", "kLmEventStuff3", "kLmEventStuff4")

            tableBytes("kOverworldLayer2EventTilemap_Tiles", 0x4EAF5, 0xC8000, 0xD00)
            layer2Tilemap("kLoadOverworldLayer2AndEventsTilemaps_OverworldLayer2Tilemap", 0x4DC72)
            layer2Tilemap("kLoadOverworldLayer2AndEventsTilemaps_OverworldLayer2Tilemap_Prop", 0x4DC8D)
            // Bank and low word come from separate ROM locations; the combined pointer must equal
            // 0xC8D00.
            bytes(
                "kOverworldLayer2EventTilemap_Prop",
                original(rom.word(0x4DD45) or (rom.byte_(0x4DD4A) shl 16), 0xC8D00),
                0x66A,
            )
        }

        private fun addGameTables() {
            bytes("kLoadOverworldLayer1AndEvents_DATA_0CF7DF", 0xCF7DF, 0x800)
            empty("kRom")
            bytes("kUpdateLevelName_LevelNameStrings", 0x49AC5, 0x1CC)
            bytes("kGameMode25_ShowEnemyRollcallScreen_TileData", 0xCAF11, 0x691)
            empty("kLmPalettes")
            bytes("kPlayerGFXRt_HeadTilePointerIndex", 0xE00C, 0xC0)
            bytes("kPlayerGFXRt_BodyTilePointerIndex", 0xE0CC, 0xC0)
            bytes("kLvlInitialFlags", 0x5DDA0, 0x60)
            bytes("kLoadOverworldSprites_SpriteSlotData", 0x4F625, 0x41)
            bytes("kChangingLayer1OverworldTiles_TilesThatChange", 0x4DA1D, 0x16)
            bytes("kChangingLayer1OverworldTiles_TilesToBecome", 0x4DA33, 0x16)
            bytes("kOverworldEventProcess01_DestroyTileAnimation_DATA_04EE7A", 0x4EE7A, 0x30)
            words("kLevelTileAnimations_FrameData", 0x5B999, 0xD0)
            bytes("kSetPlayerPose_WalkingPoseCount", 0xDC78, 4)
            bytes("kDrawLoadingLetters_TileData", 0x90D1, 0x34)
            bytes("kDrawLoadingLetters_TileData_BottomTiles", 0x9105, 0x34)
            bytes("kDrawLoadingLetters_TileData_TopProp", 0x9139, 0x34)
            bytes("kDrawLoadingLetters_TileData_BottomProp", 0x916A, 0x34)
        }

        private fun addOverworldTables() {
            words("kOwTileAnimations_WaterTileNumbers", 0x48000, 0x03)
            words("kOwTileAnimations_TileNumbers", 0x48006, 0x40)
            words("kOwStarPipeWarp_SrcX_048431", 0x48431, 0x1B)
            words("kOwStarPipeWarp_SrcY_048467", 0x48467, 0x1B)
            words("kOwStarPipeWarp_DstX_04849D", 0x4849D, 0x1B)
            words("kOwStarPipeWarp_DstY_0484D3", 0x484D3, 0x1B)
            words("kOwLevelsForcedMusicChange_048D74", 0x48D74, 0x0B)
            bytes("kOwSubmapMusic_048D8A", 0x48D8A, 0x07)
            words("kOw_KoopaKidTeleportXYPos_048E49", 0x48E49, 0x06)
            bytes("kOwTriggerSaveTiles_048F7F", 0x48F7F, 0x08)
            words("kOwNoAutoMoveLevels_04906C", 0x4906C, 0x06)
            bytes("kOwHardcodedPathLevel_049078", 0x49078, 0x0A)
            words("kOwHardcodedPathChocolateIsland2_049082", 0x49082, 0x02)
            bytes("kOwHardcodedPathTiles_049086", 0x49086, 0x44)
            bytes("kOwHardcodedPathDirs_0490CA", 0x490CA, 0x44)
            bytes("kOwHardcodedPathStartIndex_04910E", 0x4910E, 0x0A)
            bytes("kOwExitLevelTiles_049426", 0x49426, 0x0A)
            words("kUpdateLevelName_DATA_049C91", 0x49C91, 0x1F)
            words("kUpdateLevelName_DATA_049CCF", 0x49CCF, 0x0F)
            words("kUpdateLevelName_DATA_049CED", 0x49CED, 0x0D)
            bytes("kOwExitSource_049964", 0x49964, 0x46)
            bytes("kOwExitDest_0499AA", 0x499AA, 0x46)
            bytes("kOwExitExtra_0499F0", 0x499F0, 0x1C)
            words("kOwExitLayerPosition_049A0C", 0x49A0C, 0x0C)
            bytes("kOwUnknownTableA_From_04A03C", 0x4A03C, 0x18)
            words("kOwUnknownTableA_Alpha_04A054", 0x4A054, 0x18)
            words("kOwUnknownTableA_XY_04A084", 0x4A084, 0x30)
            bytes("kOwUnknownTableA_Direction_04A0E4", 0x4A0E4, 0x18)
            bytes("kOwDirectionAfterBeatingLevel_04D678", 0x4D678, 0x71)
            bytes("kOwSubmapTileset_04DC02", 0x4DC02, 0x07)
            words("kLayer2EventData_Ptrs_04E359", 0x4E359, 0x79)

            empty("kLmInitSaveData")
            bytes("kInitializeSaveData_InitialOWPlayerPos", 0x9EF0, 0x16)
            words("kOWSpr07_Smoke_DATA_04FC1E", 0x4FC1E, 0x04)
            words("kLoadOverworldSprites_SubmapBooXPosOffset", 0x4F666, 0x03)
            words("kLoadOverworldSprites_SubmapBooYPosOffset", 0x4F66C, 0x03)

            bytes("kLoadLevelHeader_LevelMusicTable", 0x584DB, 0x08)
            // Eight consecutive bytes plus two single bytes read from separate addresses, ten
            // bytes in all.
            add(
                "kLevelsThatTriggerCutscenes",
                rom.bytes(0xC9A7, 0x08) + byteArrayOf(rom.byte_(0xCA0C).toByte(), rom.byte_(0xCA13).toByte()),
            )
        }

        private fun addLunarMagicPlaceholders() {
            empty(
                "kLmExgfx",
                "kLmSuperExgfx",
                "kLmGraphicsRemapped",
                "kLmModifyMap16Ids",
                "kLm5DE00",
                "kLm6FC00",
                "kLm6FE00",
                "kLm10B8BC",
                "kLmLevelData3FE00",
                "kLmLevelData5DC85",
                "kLmLevelData5DC8A",
                "kLm5FE00",
                "kLevelInfo_05F800",
                "kLevelInfo_05FA00",
                "kLevelInfo_05FC00",
                "kMap16_0",
                "kMap16_1",
                "kMap16_2",
                "kMap16_3",
                "kMap16_4",
                "kMap16_5",
                "kMap16_6",
                "kMap16_7",
                "kMap16_TS",
                "kLmLvlExAnim",
            )
            // packBlob of an empty list produces only the two-byte zero count, not an empty array.
            add("kLmExanimBlob", packBlob(emptyList()))

            empty(
                "kLmOverworldPal",
                "kLmDisplayMessage_Tab0",
                "kLmDisplayMessage_3BC7F",
                "kLmDisplayMessage_3BE80",
                "kLmDisplayMessage_Tab1",
                "kLmTitleScreenMoves",
                "kLmLevelNamesPatch",
                "kOwLayer1AndEvents",
                "kOwLayer1AndEvents2",
                "kLmLvlInfo",
                "kLmCustomMap16Bg",
                "kLmSprExtraSize",
            )

            add("kLmFeatures", lunarMagicFeatures())
        }

        /**
         * The sequence determines the entry order in the file and must end with assemble(); each
         * progress value is reported once, in increasing order.
         */
        fun build(): ByteArray {
            progress(0.0f)
            addGraphics()
            progress(0.35f)
            addImagesAndAudio()
            progress(0.45f)
            addMap16AndPalettes()
            addMiscTables()
            progress(0.5f)
            addLevels()
            progress(0.7f)
            addSprites()
            progress(0.8f)
            addOverworldEvents()
            addGameTables()
            addOverworldTables()
            addLunarMagicPlaceholders()
            progress(0.9f)
            val result = assemble()
            progress(1.0f)
            return result
        }
    }

    /** Builds the asset file from an unmodified SMW ROM; throws if it isn't the expected ROM. */
    fun build(romRaw: ByteArray, progress: (Float) -> Unit = {}): ByteArray {
        // A file 0x200 bytes longer than ROM_SIZE has its first 0x200 bytes removed; every other
        // size fails with IOException.
        val rom = when (romRaw.size) {
            ROM_SIZE -> romRaw
            ROM_SIZE + COPIER_HEADER_SIZE -> romRaw.copyOfRange(COPIER_HEADER_SIZE, romRaw.size)
            else -> {
                throw IOException(
                    "This file is not the right size. Choose an unmodified Super Mario World (USA) ROM (512 KB).",
                )
            }
        }
        // Hex-encodes the SHA-1 of the stripped image in lowercase so it compares equal to
        // ROM_SHA1 only for that exact image.
        val sha1 = MessageDigest.getInstance("SHA-1")
            .digest(rom)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        if (sha1 != ROM_SHA1) {
            throw IOException(
                "This ROM is not supported. Choose an unmodified Super Mario World (USA) ROM.",
            )
        }
        // Decoding errors inside the builder surface as IllegalStateException or
        // IllegalArgumentException, not IOException.
        return Builder(Rom(rom), progress).build()
    }
}
