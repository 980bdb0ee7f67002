/*
 * Turns a checked ROM image into one packed asset file. build checks the image's size and SHA-1,
 * drops an optional 512-byte copier header and hands the bytes to Builder through Rom, which maps
 * SNES bank addresses to file offsets. Builder.run executes thirteen extraction steps in a fixed
 * order. The steps read tables through Rom, reshape or decompress them with decompress, packArrays
 * and the integer encoders, and add them by name to one insertion-ordered map; assetFile then
 * serializes that map behind a name index. SoundBank loads an audio bank into a 64 KiB image,
 * follows references from fixed roots to mark reachable bytes, and writes only those back out as
 * load blocks.
 */
package com.sytanex.nebulos.core.zelda3

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.PriorityQueue
import java.util.TreeSet

/**
 * build is the public entry point. The rest is fixed table addresses, decoding helpers, and the
 * Builder, Rom and SoundBank classes that build drives.
 */
object Zelda3Assets {
    /**
     * Addresses of the per-entry tables that entranceInfo copies for one group of entrances. count
     * is the number of entries and prefix starts every asset name; each other field is the SNES
     * address of one table. An address of 0 marks a table the group lacks: entranceInfo then
     * writes zeros for doorwayOrientation, or skips the asset for associatedEntrance.
     */
    class EntranceTables(
        val prefix: String,
        val count: Int,
        val room: Int,
        val relativeCoords: Int,
        val scrollX: Int,
        val scrollY: Int,
        val playerX: Int,
        val playerY: Int,
        val cameraX: Int,
        val cameraY: Int,
        val blockset: Int,
        val floor: Int,
        val palace: Int,
        val doorwayOrientation: Int,
        val startingBg: Int,
        val quadrant1: Int,
        val quadrant2: Int,
        val exitDoor: Int,
        val associatedEntrance: Int,
        val music: Int,
    )

    /** Growable unsigned-byte buffer. */
    class ByteList {
        /**
         * Backing storage, of which only the first size bytes are meaningful. It starts at 64
         * bytes and doubles whenever it is full.
         */
        private var buf = ByteArray(64)
        /**
         * Number of bytes appended so far. It is also the offset where the next add will land, so
         * callers read it before appending to record where a record starts.
         */
        var size = 0
            private set

        fun add(vararg ints: Int) {
            for (i in ints) add(i)
        }

        /**
         * Rejects anything outside 0..255 with IllegalStateException, so callers must mask signed
         * values first. Example: add(-1) fails, while add(0xff) stores the byte 0xff.
         */
        fun add(i: Int) {
            check(i in 0..255) { "Value out of byte range" }
            if (size == buf.size) buf = buf.copyOf(size * 2)
            buf[size++] = i.toByte()
        }

        /**
         * Masks each signed byte with 0xff before add, so a stored -1 is appended as 255 and
         * passes the range check.
         */
        fun addAll(bs: ByteArray) = bs.forEach { add(it.toInt() and 0xff) }

        operator fun get(i: Int): Int {
            check(i in 0 until size)
            return buf[i].toInt() and 0xff
        }

        /**
         * Overwrites a byte that was already appended; dungeonSecrets uses it to patch offset
         * slots it reserved as zeros. Both the index and the value are checked.
         */
        operator fun set(i: Int, value: Int) {
            check(i in 0 until size && value in 0..0xff)
            buf[i] = value.toByte()
        }

        /**
         * Returns a trimmed copy, so later appends do not change arrays already handed out.
         */
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }

    /** Kinds of objects in a sound bank. */
    enum class Kind { SONG_LIST, SONG, PHRASE, PATTERN }

    private const val COPIER_HEADER = 0x200  // Size of a copier header, if present.
    private const val ROM_SHA1 = "6d4f10a8b10e10dbe624cb23cf03b88bb8252973"  // Hash of ROM image.
    /**
     * Size of a bare image (1 MiB). build also accepts this size plus COPIER_HEADER and rejects
     * every other size.
     */
    private const val ROM_SIZE = 0x100000

    /**
     * 133 dungeon entrances. associatedEntrance is 0, so no kEntranceData_entrance asset is
     * written for this group.
     */
    private val ENTRANCES = EntranceTables(
        prefix = "kEntranceData_",
        count = 133,
        room = 0x82c813,
        relativeCoords = 0x82c91d,
        scrollX = 0x82cd45,
        scrollY = 0x82ce4f,
        playerX = 0x82d063,
        playerY = 0x82cf59,
        cameraX = 0x82d277,
        cameraY = 0x82d16d,
        blockset = 0x82d381,
        floor = 0x82d406,
        palace = 0x82d48b,
        doorwayOrientation = 0x82d510,
        startingBg = 0x82d595,
        quadrant1 = 0x82d61a,
        quadrant2 = 0x82d69f,
        exitDoor = 0x82d724,
        associatedEntrance = 0,
        music = 0x82d82e,
    )

    /**
     * 7 starting points. doorwayOrientation is 0, so entranceInfo writes seven zeros for that
     * table instead of reading the ROM.
     */
    private val STARTING_POINTS = EntranceTables(
        prefix = "kStartingPoint_",
        count = 7,
        room = 0x82db6e,
        relativeCoords = 0x82db7c,
        scrollX = 0x82dbb4,
        scrollY = 0x82dbc2,
        playerX = 0x82dbde,
        playerY = 0x82dbd0,
        cameraX = 0x82dbfa,
        cameraY = 0x82dbec,
        blockset = 0x82dc08,
        floor = 0x82dc0f,
        palace = 0x82dc16,
        doorwayOrientation = 0,
        startingBg = 0x82dc1d,
        quadrant1 = 0x82dc24,
        quadrant2 = 0x82dc2b,
        exitDoor = 0x82dc32,
        associatedEntrance = 0x82dc40,
        music = 0x82dc4e,
    )

    /**
     * Validates the input and runs the whole extraction. progress receives values that rise from 0
     * to 1 as Builder finishes its steps; the default ignores them. A wrong size or hash raises
     * IllegalArgumentException with a user-facing message before any extraction starts.
     */
    fun build(data: ByteArray, progress: (Float) -> Unit = {}): ByteArray {
        var rom = data
        if (rom.size != ROM_SIZE) {
            require(rom.size == ROM_SIZE + COPIER_HEADER) {
                "This is not the US version of A Link to the Past (the file size is wrong)."
            }
            // Drops the 512-byte header so the hash and every later address are computed on the
            // bare 1 MiB image. Example: a 0x100200-byte file becomes the bytes from offset 0x200
            // to the end.
            rom = rom.copyOfRange(COPIER_HEADER, rom.size)
        }
        val hash = MessageDigest.getInstance("SHA-1").digest(rom)
        // Formats the digest as lowercase two-digit hex so it can be compared with ROM_SHA1 as a
        // string. Masking with 0xff stops negative bytes from printing as ffffffxx.
        require(hash.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) } == ROM_SHA1) {
            "This ROM is not supported. An unmodified US copy of A Link to the Past is required."
        }
        // Builder owns the Rom wrapper and returns the finished asset file.
        return Builder(Rom(rom)).run(progress)
    }

    /**
     * Expands one compressed block that starts at a SNES address, and reports both the output and
     * how many source bytes it used. Each command byte carries a 3-bit type and a count, and 0xff
     * ends the block. Back references copy from an absolute offset into the output built so far;
     * bigEndian selects the byte order of that offset. Example: code 0x23 gives type 0x20 and
     * count 4, so the next byte is repeated four times.
     */
    private fun decompress(rom: Rom, start: Int, bigEndian: Boolean): Decompressed {
        var a = start

        fun next(): Int {
            val b = rom.byte_(a)
            val previous = a
            // When the new address has low 16 bits of zero, the line below jumps to offset 0x8000
            // of that bank, because Rom only accepts addresses with bit 15 set. Example: after
            // 0x83ffff the next read is at 0x848000.
            a = previous + 1
            // Skip to the upper half of the next bank.
            if (a and 0xffff == 0) a = previous + 0x8001
            return b
        }

        val bytes = ByteList()
        while (true) {
            val code = next()
            // compressedLength counts the source bytes consumed, terminator included. The 0x7fff
            // mask removes the extra 0x8000 that a bank jump adds. Example: a block that reads
            // 0x83fffe and 0x83ffff ends with a at 0x848000; that gives 0x8002, masked to 2.
            if (code == 0xff) return Decompressed(bytes.toByteArray(), (a - start) and 0x7fff)
            var command = code and 0xe0
            var count: Int
            // Codes 0x00..0xdf hold the type in bits 5-7 and count-1 in bits 0-4. Codes 0xe0..0xfe
            // are the long form: bits 2-4 move up to become the type, and a 10-bit count-1 is
            // built from bits 0-1 and the next byte. Example: e5 10 gives type (0xe5 shl 3) and
            // 0xe0 = 0x20, and count 0x110 + 1 = 273.
            if (command != 0xe0) {
                count = code and 0x1f
            } else {
                command = (code shl 3) and 0xe0
                count = ((code and 3) shl 8) or next()
            }
            count++
            when {
                // Type 0x00: copy count literal bytes from the source.
                command == 0x00 -> for (i in 0 until count) bytes.add(next())
                // Types with bit 7 set (0x80, 0xa0, 0xc0, 0xe0): copy count bytes starting at a
                // two-byte output offset. Each byte is read after the earlier ones were appended,
                // so a source run that overlaps the end repeats itself. The offset must lie inside
                // the output already produced, or ByteList.get throws.
                command and 0x80 != 0 -> {
                    val b1 = next()
                    val b2 = next()
                    var offset = if (bigEndian) (b1 shl 8) or b2 else b1 or (b2 shl 8)
                    for (j in 0 until count) bytes.add(bytes[offset++])
                }
                // Type 0x20: repeat one byte count times.
                command and 0x40 == 0 -> {
                    val b = next()
                    for (i in 0 until count) bytes.add(b)
                }
                // Type 0x40: alternate two bytes for count output bytes, starting with the first;
                // an odd count ends on the first byte.
                command and 0x20 == 0 -> {
                    val b1 = next()
                    val b2 = next()
                    for (i in 0 until count) bytes.add(if (i and 1 == 0) b1 else b2)
                }
                else -> {
                    // Type 0x60: write count bytes that rise from the given value and wrap past
                    // 0xff to 0. Example: 0xfe with count 3 gives fe ff 00.
                    val b = next()
                    for (i in 0 until count) bytes.add((b + i) and 0xff)
                }
            }
        }
    }

    /**
     * Little-endian signed 16-bit encoding; example: -2 becomes fe ff.
     */
    private fun i16Bytes(ints: IntArray): ByteArray = wordBytes(ints, -32768..32767)

    /**
     * One byte per value. Values outside -128..127 throw instead of wrapping.
     */
    private fun i8Bytes(ints: IntArray): ByteArray {
        val bytes = ByteArray(ints.size)
        for (i in ints.indices) {
            val v = ints[i]
            check(v in -128..127) { "Value out of int8 range" }
            bytes[i] = v.toByte()
        }
        return bytes
    }

    /**
     * Writes the low byte first; only the low 16 bits of i are used.
     */
    private fun le16(stream: ByteArrayOutputStream, i: Int) {
        stream.write(i and 0xff)
        stream.write((i shr 8) and 0xff)
    }

    /**
     * Little-endian 32-bit. ushr keeps a negative i from sign-filling the high half before it is
     * masked.
     */
    private fun le32(stream: ByteArrayOutputStream, i: Int) {
        le16(stream, i and 0xffff)
        le16(stream, (i ushr 16) and 0xffff)
    }

    /**
     * Concatenates arrays behind a table of end offsets, followed by a trailing 16-bit tag. Only
     * the ends of the arrays before the last are stored; the last array ends where the tag begins.
     * Example: sizes 3, 5 and 2 give 03 00 08 00, then the ten data bytes, then tag 02 00. An
     * empty list yields an empty array with no tag.
     */
    private fun packArrays(arrays: List<ByteArray>): ByteArray {
        val stream = ByteArrayOutputStream()
        if (arrays.isEmpty()) return stream.toByteArray()
        // One offset for each array except the last; each is the running total of sizes so far.
        val offsets = IntArray(arrays.size - 1)
        var offset = 0
        for (i in offsets.indices) {
            offset += arrays[i].size
            offsets[i] = offset
        }
        // 16-bit offsets are used only when the largest stored offset fits in 16 bits and there
        // are at most 8192 arrays. The tag tells readers which width was chosen: n-1 (at most
        // 8191) means 16-bit offsets, and n+8191 (8192 or more) means 32-bit ones.
        val can16 = offset < 0x10000 && arrays.size <= 8192
        for (o in offsets) if (can16) le16(stream, o) else le32(stream, o)
        for (array in arrays) stream.write(array)
        val tag = if (can16) arrays.size - 1 else arrays.size + 8191
        le16(stream, tag)
        return stream.toByteArray()
    }

    /**
     * Little-endian unsigned 16-bit. Anything outside 0..65535 throws, including the Int.MIN_VALUE
     * marker used in overworldTables.
     */
    private fun u16Bytes(ints: IntArray): ByteArray = wordBytes(ints, 0..65535)

    private fun u8Bytes(ints: IntArray): ByteArray {
        val bytes = ByteArray(ints.size)
        for (i in ints.indices) {
            val v = ints[i]
            check(v in 0..255) { "Value out of uint8 range" }
            bytes[i] = v.toByte()
        }
        return bytes
    }

    /**
     * Shared by the 16-bit encoders: checks each value against range, then stores the low byte and
     * then the high byte. For negative values, toByte keeps the two's-complement bits.
     */
    private fun wordBytes(ints: IntArray, range: IntRange): ByteArray {
        val bytes = ByteArray(ints.size * 2)
        for (i in ints.indices) {
            val v = ints[i]
            check(v in range) { "Value out of 16-bit range" }
            bytes[i * 2] = v.toByte()
            bytes[i * 2 + 1] = (v shr 8).toByte()
        }
        return bytes
    }

    /**
     * Runs the extraction steps against one Rom and collects their output. Each asset name may be
     * added only once, so a Builder supports a single run; a second call would hit the duplicate
     * check on the first name.
     */
    class Builder(private val rom: Rom) {
        /**
         * Maps each name to its bytes, in insertion order. assetFile relies on that order to line
         * up the size table, the name block and the data.
         */
        private val assets = LinkedHashMap<String, ByteArray>()

        /** A parsed layer: the next read position, object bytes, and an optional door section. */
        class Layer(val end: Int, val objects: ByteArray, val doors: ByteArray?)

        /**
         * Rejects a repeated name with IllegalStateException instead of overwriting the earlier
         * asset.
         */
        private fun add(name: String, bytes: ByteArray) {
            if (!assets.containsKey(name)) assets[name] = bytes
            else error("Duplicate asset $name")
        }

        private fun addInt8(name: String, ints: IntArray) = add(name, i8Bytes(ints))

        private fun addUint16(name: String, ints: IntArray) = add(name, u16Bytes(ints))

        private fun addUint8(name: String, ints: IntArray) = add(name, u8Bytes(ints))

        /**
         * Copies count raw bytes, following Rom.bytes across bank boundaries.
         */
        private fun romBytes(name: String, address: Int, count: Int) = add(name, rom.bytes(address, count))

        /**
         * Reads count little-endian words through Rom.words, which follows bank boundaries, and
         * stores them again as uint16 in the same byte order.
         */
        private fun romWords(name: String, address: Int, count: Int) = addUint16(name, rom.words(address, count))

        private fun packed(name: String, arrays: List<ByteArray>) = add(name, packArrays(arrays))

        /**
         * Runs the steps in order and then serializes. progress reports 0 first, then (k+1)/14
         * after the step at index k, and 1 after assetFile. Example: after the first step it
         * reports 1/14, and after the last step it reports 13/14.
         */
        fun run(progress: (Float) -> Unit): ByteArray {
            val steps = listOf(
                { dialogue() }, { dungeonRooms() }, { dungeonMap() }, { dungeonSprites() },
                { enemyDamageData() }, { overworld() }, { overworldTables() }, { images() },
                { linkGraphics() }, { map32ToMap16() }, { misc() }, { tilemaps() }, { soundBanks() },
            )
            progress(0f)
            for ((index, step) in steps.withIndex()) {
                step()
                progress((index + 1f) / (steps.size + 1))
            }
            val result = assetFile()
            progress(1f)
            return result
        }

        /**
         * Serializes the collected assets. Layout: a 16-byte ASCII magic, the SHA-256 of the name
         * block, 32 zero bytes, the asset count and the name-block size as 32-bit little-endian
         * values, one 32-bit size per asset, the NUL-terminated UTF-8 names, then the asset data.
         * Example: with two assets, the fixed header is 88 bytes, followed by 8 bytes of sizes and
         * then the name block, and the data is padded to a multiple of 4.
         */
        private fun assetFile(): ByteArray {
            val names = ByteArrayOutputStream()
            for (name in assets.keys) {
                names.write(name.toByteArray(Charsets.UTF_8))
                names.write(0)
            }
            val namesBytes = names.toByteArray()

            val stream = ByteArrayOutputStream(ROM_SIZE)
            stream.write("Zelda3_v0     \n\u0000".toByteArray(Charsets.US_ASCII))
            // The hash covers only the names and their order, so the header fingerprints the name
            // list independently of the data.
            stream.write(MessageDigest.getInstance("SHA-256").digest(namesBytes))
            stream.write(ByteArray(32))
            le32(stream, assets.size)
            le32(stream, namesBytes.size)
            for (asset in assets.values) le32(stream, asset.size)
            stream.write(namesBytes)
            for (asset in assets.values) {
                // Each asset starts on a 4-byte boundary.
                while (stream.size() and 3 != 0) stream.write(0)
                stream.write(asset)
            }
            return stream.toByteArray()
        }

        /**
         * Re-encodes a decoded message. At each position the phrases are tried in index order. The
         * first phrase whose bytes match the next entries is written as the single code index +
         * 136, and the position moves past the phrase's length. If none matches, the current entry
         * is copied: one byte, or a command with its argument. Example: if phrase 5 matches, 141
         * is written. The first match wins, not the longest.
         */
        private fun compressMessage(bytes: List<IntArray>, compressedPhrases: List<ByteArray>): ByteArray {
            val result = ByteList()
            var i = 0
            while (i < bytes.size) {
                var phraseLen = -1
                for ((index, phrase) in compressedPhrases.withIndex()) {
                    if (i + phrase.size > bytes.size) continue
                    var ok = true
                    for (j in phrase.indices) {
                        val code = bytes[i + j][0]
                        // Only entries whose code is below 103 can be part of a phrase, so a
                        // command entry stops the match.
                        if (code >= 103 || code != phrase[j].toInt() and 0xff) {
                            ok = false
                            break
                        }
                    }
                    if (ok) {
                        phraseLen = index
                        break
                    }
                }
                if (phraseLen >= 0) {
                    result.add(phraseLen + 136)
                    i += compressedPhrases[phraseLen].size
                } else {
                    // Spreads the entry, so a two-int command is written together with its
                    // argument byte.
                    result.add(*bytes[i])
                    i++
                }
            }
            return result.toByteArray()
        }

        /**
         * Appends 3-byte entries from address until it reaches a word of 0xffff, and writes no
         * terminator; callers add ff ff themselves. Each entry's first word must be even, meaning
         * bit 0 of its first byte is clear.
         */
        private fun copySecrets(secrets: ByteList, address: Int) {
            var a = address
            while (rom.word(a) != 0xffff) {
                check(rom.word(a) and 1 == 0)
                secrets.add(rom.byte_(a), rom.byte_(a + 1), rom.byte_(a + 2))
                a += 3
            }
        }

        /**
         * Walks the message stream from 0x9c8000 and returns each message as a list of entries. A
         * character is one int, a command is one or two ints with its argument byte, and a
         * referenced phrase is expanded into character entries. Code 0x7f ends a message, 0xff
         * ends the stream, 0x80 moves to the second bank once, and codes 0x88 and above select
         * phrase code - 0x88. Codes 0x81..0x87 raise an error.
         */
        private fun decodeMessages(compressedPhrases: List<ByteArray>): List<List<IntArray>> {
            // Bytes taken by each code from 103 (0x67) to 127, the code included; codes outside
            // that range take one byte. Example: code 107 takes characterCounts[4] = 2 bytes, so
            // its argument is the byte just before the new position.
            val characterCounts = intArrayOf(1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
                1, 1, 1, 1, 1)
            val result = ArrayList<List<IntArray>>()
            var a = 0x9c8000  // Message data.
            var switchedBank = false
            while (true) {
                var dialogue = ArrayList<IntArray>()
                // Loop until end of message.
                while (true) {
                    val code = rom.byte_(a)
                    val dataSize = if (code >= 103 && code < 128) characterCounts[code - 103] else 1
                    a += dataSize

                    if (code == 0x7f) { // End of message
                        result.add(dialogue)
                        break
                    }
                    if (code < 0x67) { // Regular character
                        dialogue.add(intArrayOf(code))
                        continue
                    }
                    if (code < 0x80) {
                        // a already points past the argument, so a - 1 is the argument byte.
                        dialogue.add(if (dataSize == 2) intArrayOf(code, rom.byte_(a - 1))
                        else intArrayOf(code))
                        continue
                    }
                    if (code == 0xff) return result  // End of all messages
                    if (code == 0x80) { // Continue in the second text bank
                        check(!switchedBank)
                        dialogue = ArrayList()
                        // Entries already collected for the current message are replaced by an
                        // empty list, and decoding resumes at 0x8edf40; the check above stops a
                        // second switch.
                        a = 0x8edf40
                        switchedBank = true
                        continue
                    }
                    if (code >= 0x88) { // Compressed phrase
                        // Expands the phrase into plain character entries; compressMessage later
                        // folds them back.
                        for (b in compressedPhrases[code - 0x88]) dialogue.add(intArrayOf(b.toInt() and 0xff))
                        continue
                    }
                    error("Unexpected text code")
                }
            }
        }

        /**
         * Builds the three dialogue assets. Phrase i spans from word i to word i+1 of the pointer
         * table in bank 0x8e, so 98 words are read for 97 phrases. Example: words 0x8000 and
         * 0x8005 give a five-byte phrase at 0x8e8000. Messages are decoded with the phrases
         * expanded, then re-compressed against the same phrase list before packing.
         */
        private fun dialogue() {
            val phrases = ArrayList<ByteArray>(97)
            for (i in 0 until 97) {
                val a = rom.word(0x8ec703 + i * 2)
                val b = rom.word(0x8ec705 + i * 2)
                phrases.add(rom.bytes(0x8e0000 or a, b - a))
            }
            val messages = decodeMessages(phrases)
            // Exactly 397 messages are required; any other count stops the build.
            check(messages.size == 397) { "Unexpected message count" }
            // kDialogue is a one-element pack whose single element is a pack of two packs: all
            // phrases, then all re-compressed messages in order.
            packed("kDialogue", listOf(packArrays(listOf(packArrays(phrases), packArrays(messages.map { x ->
                compressMessage(x, phrases)
            })))))

            // 4096 bytes from 0x8e8000 and 99 bytes from 0x8ecadf, packed as two arrays inside a
            // one-element pack, with the same nesting as kDialogue.
            packed("kDialogueFont", listOf(packArrays(listOf(rom.bytes(0x8e8000, 4096), rom.bytes(0x8ecadf, 99)))))

            // A fixed two-array entry, holding the ASCII bytes of "us" and three zero bytes, again
            // wrapped in a one-element pack.
            packed("kDialogueMap", listOf(packArrays(listOf("us".toByteArray(Charsets.US_ASCII),
                byteArrayOf(0, 0, 0)))))
        }

        /**
         * Copies 14 floor layouts and their tile lists. Layout i has the fixed length sizes[i],
         * and its tile list holds one byte for each layout byte other than 0x0f. Example: a
         * 75-byte layout with 60 bytes equal to 0x0f gets 15 tile bytes. Both pointer tables hold
         * 16-bit offsets into bank 0x0a.
         */
        private fun dungeonMap() {
            val sizes = intArrayOf(75, 125, 50, 75, 175, 75, 50, 75, 50, 200, 150, 75, 100, 200)
            val floors = ArrayList<ByteArray>()
            val tiles = ArrayList<ByteArray>()
            for (i in 0..13) {
                val layout = rom.bytes(rom.word(0x8af605 + i * 2) + 0x0a0000, sizes[i])
                val tileCount = layout.count { it != 0x0f.toByte() }
                floors.add(layout)
                tiles.add(rom.bytes(rom.word(0x8afbe4 + i * 2) + 0x0a0000, tileCount))
            }
            packed("kDungMap_FloorLayout", floors)
            packed("kDungMap_Tiles", tiles)
        }

        /**
         * Rebuilds all 320 rooms into one byte stream with offset tables and shares overlapping
         * bytes between the 14-byte room headers. It also collects chests, teleport-message words
         * and pit rooms, then adds the entrance, room-list, secret and tile-attribute tables.
         * Offsets into kDungeonRoom and kDungeonRoomHeaders are written as uint16, so each stream
         * must stay below 64 KiB or addUint16 throws.
         */
        private fun dungeonRooms() {
            val kDungeonRoom = ByteList()
            val kDungeonRoomOffs = IntArray(0x140)
            val kDungeonRoomDoorOffs = IntArray(0x140)
            val kDungeonRoomHeaders = ByteList()
            val kDungeonRoomHeadersOffs = IntArray(0x140)
            val kDungeonRoomChests = ByteList()
            val kDungeonRoomTeleMsg = IntArray(0x140)

            // Room numbers from a 57-word table. The set removes duplicates, and only numbers
            // below 320 reach kDungeonPitsHurtPlayer, in ascending order.
            val hasPits = HashSet<Int>()
            for (i in 0..56)
                hasPits.add(rom.word(0x80990c + i * 2))

            // 168 three-byte chest records. The low 15 bits of the word are the room, bit 15 is
            // the big flag, and the third byte is the item. Records are grouped by room in table
            // order.
            val chests = HashMap<Int, MutableList<Pair<Int, Boolean>>>()
            for (i in 0..167) {
                val d = rom.word(0x81e96e + i * 3)
                val item = rom.byte_(0x81e970 + i * 3)
                val room = d and 0x7fff
                val big = (d and 0x8000) != 0
                chests.getOrPut(room) { ArrayList() }.add(item to big)
            }

            for (i in 0..319) {
                // Each room has a 24-bit pointer. Its two leading bytes are copied unchanged, and
                // three layers follow.
                var adr = rom.long_(0x1f8000 + i * 3)
                kDungeonRoomOffs[i] = kDungeonRoom.size
                kDungeonRoom.add(rom.byte_(adr++), rom.byte_(adr++))
                for (j in 0..2) {
                    val br = readLayer(adr)
                    adr = br.end
                    // Layer 2 always gets a door section, empty if the ROM had none, so every room
                    // has a kDungeonRoomDoorOffs entry. Layers 0 and 1 keep a door section only if
                    // it holds at least one door.
                    val bs = if (j == 2) br.doors ?: ByteArray(0) else br.doors?.takeIf { it.isNotEmpty() }
                    val off = writeLayer(kDungeonRoom, br.objects, bs)
                    if (j == 2)
                        // The offset points at the first door byte, just after the f0 ff marker.
                        kDungeonRoomDoorOffs[i] = off
                }
                // The recorded offset is where this header's 14 bytes begin inside the shared
                // stream, which may be inside bytes that the previous header already wrote.
                kDungeonRoomHeadersOffs[i] = appendScanBytes(kDungeonRoomHeaders, roomHeader(i))
                kDungeonRoomTeleMsg[i] = rom.word(0x87f61d + i * 2)
                for ((item, big) in chests[i] ?: emptyList())
                    // Each chest becomes three bytes: the room's low byte, the room's high bits
                    // with 0x80 set for a big chest, and the item. Rooms are below 0x140, so the
                    // high part is 0 or 1.
                    kDungeonRoomChests.add(i and 0xff, (i shr 8) or (if (big) 0x80 else 0), item)
            }

            add("kDungeonRoom", kDungeonRoom.toByteArray())
            addUint16("kDungeonRoomOffs", kDungeonRoomOffs)
            addUint16("kDungeonRoomDoorOffs", kDungeonRoomDoorOffs)
            add("kDungeonRoomHeaders", kDungeonRoomHeaders.toByteArray())
            addUint16("kDungeonRoomHeadersOffs", kDungeonRoomHeadersOffs)
            add("kDungeonRoomChests", kDungeonRoomChests.toByteArray())
            addUint16("kDungeonRoomTeleMsg", kDungeonRoomTeleMsg)
            addUint16("kDungeonPitsHurtPlayer", (0 until 320).filter { it in hasPits }.toIntArray())
            entranceInfo(ENTRANCES)
            entranceInfo(STARTING_POINTS)
            roomList("kDungeonRoomDefault", 0x84ef2f, 8)
            roomList("kDungeonRoomOverlay", 0x84ecc0, 19)

            dungeonSecrets()
            romWords("kDungAttrsForTile_Offs", 0x8e9000, 21)
            romBytes("kDungAttrsForTile", 0x8e902a, 1024)
            romWords("kMovableBlockDataInit", 0x84f1de, 198)
            romWords("kTorchDataInit", 0x84f36a, 144)
            romWords("kTorchDataJunk", 0x84f48a, 48)
        }

        /**
         * Builds kDungeonSecrets: 320 two-byte little-endian offsets (0x280 bytes), then one ff
         * ff-terminated list of 3-byte entries for each room that has any. Example: if room 0 is
         * the first with secrets and has two entries, slot 0 holds 0x0280 and its list occupies
         * 0x280..0x287.
         */
        private fun dungeonSecrets() {
            val secrets = ByteList()
            // Offset table, filled in below.
            for (i in 0..0x27f) secrets.add(0)
            val hasSecrets = BooleanArray(0x140)
            for (i in 0..0x13f) {
                val a = rom.word(0x81db69 + i * 2) or 0x810000
                if (rom.word(a) != 0xffff) {
                    hasSecrets[i] = true
                    // Records the list start before copySecrets grows the buffer.
                    secrets[i * 2] = secrets.size and 0xff
                    secrets[i * 2 + 1] = secrets.size shr 8
                    copySecrets(secrets, a)
                    secrets.add(0xff, 0xff)
                }
            }
            // Rooms without secrets point at the final terminator.
            for (i in hasSecrets.indices) {
                if (!hasSecrets[i]) {
                    // size - 2 is the ff ff written after the last room that had secrets.
                    val a = secrets.size - 2
                    secrets[i * 2] = a and 0xff
                    secrets[i * 2 + 1] = a shr 8
                }
            }
            add("kDungeonSecrets", secrets.toByteArray())
        }

        /**
         * Reads one layer starting at address: 3-byte objects until the word ffff, or until fff0
         * (bytes f0 ff). After fff0, 2-byte door entries run until the next ffff. end is the
         * address just after the terminating ffff. doors is null only when the layer had no door
         * marker; a marker followed directly by ffff gives an empty array.
         */
        private fun readLayer(address: Int): Layer {
            val result = ByteList()
            var a = address
            // Loop until 16-bit end of layer marker.
            while (true) {
                val b1 = rom.byte_(a)
                val b2 = rom.byte_(a + 1)
                val b = rom.byte_(a + 2)
                val c = b1 or (b2 shl 8)
                if (c == 0xffff) return Layer(a + 2, result.toByteArray(), null)
                if (c == 0xfff0) {
                    val doors = ByteList()
                    var d = a + 2
                    // Loop until 16-bit end of layer marker.
                    while (true) {
                        val b1a = rom.byte_(d)
                        val b2a = rom.byte_(d + 1)
                        if (b1a == 0xff && b2a == 0xff) {
                            return Layer(d + 2, result.toByteArray(), doors.toByteArray())
                        }
                        // Masks the first door byte with 0xf3, which clears bits 2 and 3, and
                        // keeps the second byte as is.
                        doors.add(b1a and 0xf3, b2a)
                        d += 2
                    }
                }
                result.add(b1, b2, b)
                a += 3
            }
        }

        /**
         * Writes a layer in the shape readLayer parses: the objects, then f0 ff and the doors when
         * doors is not null, then ff ff. Returns the offset of the first door byte, or 0 when
         * there are no doors. Example: appending 6 object bytes to a 10-byte list puts the marker
         * at 16..17 and returns 18.
         */
        private fun writeLayer(result: ByteList, objects: ByteArray, doors: ByteArray?): Int {
            result.addAll(objects)
            var off = 0
            if (doors != null) {
                result.add(0xf0, 0xff)
                off = result.size
                result.addAll(doors)
            }
            result.add(0xff, 0xff)
            return off
        }

        /** Appends [bytes], reusing the longest suffix of [list] that matches their start. */
        private fun appendScanBytes(list: ByteList, bytes: IntArray): Int {
            // Lengths are tried from bytes.size down, so the first hit is the longest overlap.
            // Example: if the list ends with 1 2 3 and bytes is 2 3 4 5, the overlap has length 2;
            // 4 5 are appended, and the return value is the old size minus 2. If all of bytes
            // already ends the list, nothing is appended.
            var commonLen = 0
            for (len in bytes.size downTo 1) {
                if (len > list.size) continue
                var ok = true
                for (j in 0 until len) {
                    if (list[list.size - len + j] != bytes[j]) {
                        ok = false
                        break
                    }
                }
                if (ok) {
                    commonLen = len
                    break
                }
            }
            val i = list.size - commonLen
            for (j in commonLen until bytes.size) {
                list.add(bytes[j])
            }
            return i
        }

        /**
         * Builds a room's 14-byte header from a 16-bit pointer in bank 0x04. Bit 1 of byte 0 is
         * cleared, bytes 5 and 6 go through roomHeaderTag, and byte 8 keeps only its low two bits.
         * The checks require bits 2-4 of byte 0 to be below 5 and byte 4 to be below 8.
         */
        private fun roomHeader(room: Int): IntArray {
            var a = rom.word(0x04f502 + room * 2) or 0x040000
            // A pointer that resolves to 0x04ffef is read from 0x82edc5 instead.
            if (a == 0x04ffef) a = 0x82edc5
            val code = rom.byte_(a)
            check(((code shr 2) and 7) < 5)
            val quadrants = rom.byte_(a + 4)
            check(quadrants < 8)
            val bytes = IntArray(14)
            bytes[0] = code and 0xfd
            bytes[1] = rom.byte_(a + 1)
            bytes[2] = rom.byte_(a + 2)
            bytes[3] = rom.byte_(a + 3)
            bytes[4] = quadrants
            bytes[5] = roomHeaderTag(rom.byte_(a + 5))
            bytes[6] = roomHeaderTag(rom.byte_(a + 6))
            bytes[7] = rom.byte_(a + 7)
            bytes[8] = rom.byte_(a + 8) and 3
            bytes[9] = rom.byte_(a + 9)
            bytes[10] = rom.byte_(a + 10)
            bytes[11] = rom.byte_(a + 11)
            bytes[12] = rom.byte_(a + 12)
            bytes[13] = rom.byte_(a + 13)
            return bytes
        }

        private fun roomHeaderTag(tag: Int): Int {
            check(tag < 0x40)
            // Tags must be below 0x40. Tag 30 is written as 31, and every other tag passes through
            // unchanged.
            return if (tag == 30) 31 else tag
        }

        /**
         * Copies count object layers, reached through 24-bit pointers, into name, and their start
         * offsets into name + "Offs". These layers may not contain a door section, and none is
         * written.
         */
        private fun roomList(name: String, address: Int, count: Int) {
            val kRooms = ByteList()
            val kOffs = IntArray(count)
            for (j in 0 until count) {
                kOffs[j] = kRooms.size
                val layer = readLayer(rom.long_(address + j * 3))
                check(layer.doors == null)
                writeLayer(kRooms, layer.objects, null)
            }
            add(name, kRooms.toByteArray())
            addUint16(name + "Offs", kOffs)
        }

        private fun entranceBytes(n: Int, baseAddress: Int): IntArray =
            IntArray(n) { rom.byte_(baseAddress + it) }

        /**
         * Words are read two bytes apart; example: entry 3 comes from baseAddress + 6.
         */
        private fun entranceWords(n: Int, baseAddress: Int): IntArray =
            IntArray(n) { rom.word(baseAddress + it * 2) }

        /**
         * Writes one group of entrance tables, naming each asset prefix + field. Most tables are
         * copied as bytes or words, while palace, quadrant1 and doorSettings are normalized on the
         * way. Room numbers must be below 0x140, and tables written with addUint8 must stay within
         * 0..255.
         */
        private fun entranceInfo(et: EntranceTables) {
            val n = et.count
            val kRooms = IntArray(n) { rom.word(et.room + it * 2) }
            for (i in kRooms.indices)
                check(kRooms[i] < 0x140)

            addUint16(et.prefix + "rooms", kRooms)
            // Eight bytes per entry, copied raw.
            romBytes(et.prefix + "relativeCoords", et.relativeCoords, n * 8)
            addUint16(et.prefix + "scrollX", entranceWords(n, et.scrollX))
            addUint16(et.prefix + "scrollY", entranceWords(n, et.scrollY))
            addUint16(et.prefix + "playerX", entranceWords(n, et.playerX))
            addUint16(et.prefix + "playerY", entranceWords(n, et.playerY))
            addUint16(et.prefix + "cameraX", entranceWords(n, et.cameraX))
            addUint16(et.prefix + "cameraY", entranceWords(n, et.cameraY))
            addUint8(et.prefix + "blockset", entranceBytes(n, et.blockset))
            // Floors are read as signed values and stored as int8.
            addInt8(et.prefix + "floor", IntArray(n) { rom.int8(et.floor + it) })
            addInt8(et.prefix + "palace", IntArray(n) {
                // Maps the signed palace value v to ((v + 2) shr 1 - 1) * 2, or to -1 when (v + 2)
                // shr 1 is 0. Examples: -1 and -2 give -1, 0 and 1 give 0, and 2 and 3 give 2.
                val index = (rom.int8(et.palace + it) + 2) shr 1
                if (index == 0) -1 else (index - 1) * 2
            })

            val doorwayOrientation = IntArray(n) {
                // Groups whose table address is 0 get zeros. Values are read as signed and stored
                // with addUint8, so each must be 0..127.
                if (et.doorwayOrientation != 0) rom.int8(et.doorwayOrientation + it) else 0
            }

            addUint8(et.prefix + "doorwayOrientation", doorwayOrientation)
            addUint8(et.prefix + "startingBg", entranceBytes(n, et.startingBg))
            addUint8(et.prefix + "quadrant1", IntArray(n) {
                // Keeps only bits 1 and 5 (mask 0x22).
                rom.byte_(et.quadrant1 + it) and 0x22
            })
            addUint8(et.prefix + "quadrant2", entranceBytes(n, et.quadrant2))

            val doorSettings = IntArray(n) {
                val d = rom.word(et.exitDoor + 2 * it)
                // 0xffff is kept as is. Other values have bits 0 and 14 cleared (mask 0xbffe), the
                // same mask that is used for exit doors.
                if (d != 0xffff) d and 0xbffe else d
            }
            addUint16(et.prefix + "doorSettings", doorSettings)
            if (et.associatedEntrance != 0) {
                // Written only for groups that have this table. The words are stored with
                // addUint8, so each must be at most 255.
                addUint8(et.prefix + "entrance", entranceWords(n, et.associatedEntrance))
            }

            addUint8(et.prefix + "musicTrack", entranceBytes(n, et.music))
        }

        /**
         * Rebuilds the sprite list of each of the 320 rooms into one stream. Each list holds the
         * byte found at the ROM pointer, then 3-byte entries, then ff. The stream opens with 00
         * ff, so a room left at offset 0 reads an empty list whose leading byte is 0.
         */
        private fun dungeonSprites() {
            val kDungeonSpriteOffs = IntArray(0x140)
            val kDungeonSprites = ByteList()
            kDungeonSprites.add(0, 0xff)
            for (i in 0..0x13f) {
                var place = rom.word(0x89d62e + i * 2)
                // The byte at the pointer becomes the list's leading byte, and the entries start
                // after it. The pointer table holds offsets into bank 0x89.
                val table = rom.byte_(0x890000 + place)
                place += 0x890001

                val sprites = ArrayList<IntArray>()
                val subtypes = ArrayList<MutableList<Int>>()

                while (rom.byte_(place) != 0xff) {
                    val b1 = rom.byte_(place)
                    val b2 = rom.byte_(place + 1)
                    val b3 = rom.byte_(place + 2)
                    place += 3
                    // An entry whose third byte is 0xe4 and whose first byte is 0xfe or 0xfd is
                    // attached to the sprite before it instead of being stored as a sprite.
                    if (b3 == 0xe4 && (b1 == 0xfe || b1 == 0xfd)) {
                        subtypes.last().add(b1)
                        continue
                    }
                    // For other entries whose third byte is not 0xe4 and whose second byte is 0xe0
                    // or more, bits 5 and 6 of the first byte are cleared (mask 0x9f).
                    sprites.add(if (b3 != 0xe4 && b2 >= 0xe0) intArrayOf(b1 and 0x9f, b2, b3)
                    else intArrayOf(b1, b2, b3))
                    subtypes.add(ArrayList())
                }

                // Rooms with no entries and a zero leading byte keep offset 0 and share the empty
                // list at the start.
                if (sprites.isNotEmpty() || table != 0) {
                    kDungeonSpriteOffs[i] = kDungeonSprites.size
                    kDungeonSprites.add(table)
                    for (j in sprites.indices) {
                        kDungeonSprites.add(*sprites[j])
                        val st = subtypes[j]
                        // An attached entry is written back as (value, 0, 0xe4) right after its
                        // sprite only when exactly one was attached. A sprite with no attached
                        // entries or with several gets none.
                        if (st.size == 1) {
                            kDungeonSprites.add(st[0], 0, 0xe4)
                        }
                    }
                    kDungeonSprites.add(0xff)
                }
            }

            add("kDungeonSprites", kDungeonSprites.toByteArray())
            addUint16("kDungeonSpriteOffs", kDungeonSpriteOffs)
        }

        private fun enemyDamageData() {
            // Stored decompressed; this table's back-reference offsets are big-endian.
            add("kEnemyDamageData", decompress(rom, 0x83e800, true).data)
        }

        /**
         * Stores the 160 high-byte maps and the 160 low-byte maps still compressed. Each block is
         * decompressed only to find its length, so its raw bytes can be cut out of the ROM.
         */
        private fun overworld() {
            fun overworldMaps(pointers: Int): List<ByteArray> {
                val result = ArrayList<ByteArray>(160)
                for (i in 0..159) {
                    val a = rom.long_(pointers + i * 3)
                    val deco = decompress(rom, a, true)
                    result.add(rom.bytes(a, deco.compressedLength))
                }
                return result
            }

            packed("kOverworld_Hibytes_Comp", overworldMaps(0x82f94d))
            packed("kOverworld_Lobytes_Comp", overworldMaps(0x82fb2d))
        }

        /**
         * Builds the overworld lookup tables by visiting each area that is not a secondary screen
         * and writing its values into fixed slots. Slots start as Int.MIN_VALUE unless a fill is
         * given. The encoders reject that value, so each such slot must be written by some area or
         * the build throws. Large areas copy their values to all four screens through spread,
         * which needs kOverworldMapIsSmall to be set for that area first.
         */
        private fun overworldTables() {
            val unset = Int.MIN_VALUE
            fun table(size: Int, fill: Int = unset): IntArray {
                val result = IntArray(size)
                for (i in 0 until size) result[i] = fill
                return result
            }

            val kOverworldMapIsSmall = table(192, 0)
            val kOverworldAuxTileThemeIndexes = table(128)
            val kOverworldBgPalettes = table(136)
            val kOverworld_SignText = table(128)
            val kOwMusicSets = table(256)
            val kOwMusicSets2 = table(96)

            // Areas that are not the secondary screens of a larger area.
            val areas = (0 until 160).filter {
                // Areas 128..159 are always included. A lower area is included when the byte at
                // 0x82a5ec + (area and 0x3f) equals its own low six bits; example: area 0x45 is
                // included if entry 5 holds 5.
                it >= 128 || rom.byte_(0x82a5ec + (it and 0x3f)) == (it and 0x3f)
            }
            val listed = BooleanArray(160)
            for (area in areas) listed[area] = true

            // Copies a value to all four screens of a large area.
            fun spread(table: IntArray, area: Int, index: Int, value: Int) {
                table[index] = value
                // Only areas below 128 can be large. Slots +1, +8 and +9 complete a 2 by 2 block
                // on an 8-wide grid; example: a large area 0x00 writes slots 0, 1, 8 and 9.
                if (area < 128 && kOverworldMapIsSmall[area] == 0) {
                    table[index + 1] = value
                    table[index + 8] = value
                    table[index + 9] = value
                }
            }

            for (area in areas) {
                // Set first in each iteration, so the spread calls below and in later loops see
                // the right size.
                kOverworldMapIsSmall[area] = if (rom.byte_(0x82f88d + area) != 0) 1 else 0
                if (area < 128) spread(kOverworldAuxTileThemeIndexes, area, area, rom.byte_(0x80fc9c + area))
                if (area < 136) spread(kOverworldBgPalettes, area, area, rom.byte_(0x80fd1c + area))
                if (area < 128) spread(kOverworld_SignText, area, area, rom.word(0x87f51d + area * 2))
                // Areas below 64 have four music values, one in each block of 64 slots (area, area
                // + 64, area + 128 and area + 192). Areas 64..159 have one value, stored in
                // kOwMusicSets2 at area - 64.
                if (area < 64) {
                    for (j in 0..3) {
                        spread(kOwMusicSets, area, area + j * 64, rom.byte_(0x82c303 + area + j * 64))
                    }
                } else {
                    spread(kOwMusicSets2, area, area - 64, rom.byte_(0x82c3c3 + area))
                }
            }

            val kBirdTravel_ScreenIndex = table(17)
            val kBirdTravel_Map16LoadSrcOff = table(17)
            val kBirdTravel_ScrollX = table(17)
            val kBirdTravel_ScrollY = table(17)
            val kBirdTravel_LinkXCoord = table(17)
            val kBirdTravel_LinkYCoord = table(17)
            val kBirdTravel_CameraXScroll = table(17)
            val kBirdTravel_CameraYScroll = table(17)
            val kBirdTravel_Unk1 = table(17)
            val kBirdTravel_Unk3 = table(17)
            val kWhirlpoolAreas = table(8)

            // Counts the bird-travel entries that are whirlpools, which gives their packed slot
            // numbers.
            var whirlpools = 0
            for (area in areas) {
                for (j in 0..16) {
                    if (rom.word(0x82eae5 + j * 2) == area) {
                        val n: Int
                        // The first nine entries keep their index. Later entries take slots 9, 10
                        // and so on in the order found, which is ascending area and then entry
                        // index. The word each of them has in the table at 0x82ecf8 goes to
                        // kWhirlpoolAreas at the matching position.
                        if (j < 9) {
                            n = j
                        } else {
                            kWhirlpoolAreas[whirlpools] = rom.word(0x82ecf8 + (j - 9) * 2)
                            n = whirlpools + 9
                            whirlpools++
                        }
                        kBirdTravel_ScreenIndex[n] = area
                        kBirdTravel_Map16LoadSrcOff[n] = rom.word(0x82eb07 + j * 2) and 0x1ffe
                        kBirdTravel_ScrollY[n] = rom.word(0x82eb29 + j * 2)
                        kBirdTravel_ScrollX[n] = rom.word(0x82eb4b + j * 2)
                        kBirdTravel_LinkYCoord[n] = rom.word(0x82eb6d + j * 2)
                        kBirdTravel_LinkXCoord[n] = rom.word(0x82eb8f + j * 2)
                        kBirdTravel_CameraYScroll[n] = rom.word(0x82ebb1 + j * 2)
                        kBirdTravel_CameraXScroll[n] = rom.word(0x82ebd3 + j * 2)
                        kBirdTravel_Unk1[n] = rom.int8(0x82ebf5 + j * 2)
                        kBirdTravel_Unk3[n] = rom.int8(0x82ec17 + j * 2)
                    }
                }
            }

            val kOverworld_Entrance_Area = table(0x81)
            val kOverworld_Entrance_Pos = table(0x81)
            val kOverworld_Entrance_Id = table(0x81)
            for (area in areas) {
                // Each of the 129 entrance entries keeps its own index. Only entries whose area is
                // included are filled, and positions keep only bits 1-12 (mask 0x1ffe).
                for (j in 0..0x80) {
                    if (rom.word(0x9bb96f + j * 2) == area) {
                        kOverworld_Entrance_Area[j] = area
                        kOverworld_Entrance_Id[j] = rom.byte_(0x9bbb73 + j)
                        kOverworld_Entrance_Pos[j] = rom.word(0x9bba71 + j * 2) and 0x1ffe
                    }
                }
            }

            class Hole(val entrance: Int, val pos: Int, val area: Int)

            val holes = ArrayList<Hole>()
            for (area in areas) {
                for (j in 0..18) {
                    if (rom.word(0x9bb826 + j * 2) == area) {
                        // Adds 0x400, then rebuilds the position from two 6-bit fields: x is bits
                        // 1-6, and y is bits 7-12 minus 8, modulo 64. The result is x shl 1 or y
                        // shl 7. Example: a raw word of 0x0102 becomes 0x502, so x = 1 and y = 10
                        // - 8 = 2, giving pos = 0x102.
                        val coords = rom.word(0x9bb800 + j * 2) + 0x400
                        val pos = (((coords shr 1) and 0x3f) shl 1) or
                                (((((coords shr 7) and 0x3f) - 8) and 0x3f) shl 7)
                        holes.add(Hole(rom.byte_(0x9bb84c + j), pos, area))
                    }
                }
            }
            // Holes are sorted by entrance, then position, then area, so the table order follows
            // entrance numbers rather than ROM order. The three output tables have 19 slots; if
            // fewer holes are found, the remaining slots stay unset and the encoders throw.
            holes.sortWith(compareBy<Hole>({ it.entrance }, { it.pos }, { it.area }))
            val kFallHole_Area = table(19)
            val kFallHole_Pos = table(19)
            val kFallHole_Entrances = table(19)
            for (i in holes.indices) {
                val hole = holes[i]
                kFallHole_Area[i] = hole.area
                kFallHole_Pos[i] = hole.pos
                kFallHole_Entrances[i] = hole.entrance
            }

            val kExitData_ScreenIndex = table(0x4F)
            val kExitDataRooms = table(0x4F)
            val kExitData_Map16LoadSrcOff = table(0x4F)
            val kExitData_ScrollX = table(0x4F)
            val kExitData_ScrollY = table(0x4F)
            val kExitData_XCoord = table(0x4F)
            val kExitData_YCoord = table(0x4F)
            val kExitData_CameraXScroll = table(0x4F)
            val kExitData_CameraYScroll = table(0x4F)
            // The door tables default to 0, so exits in areas that are not included, and exits
            // without a door, encode as 0. The other exit tables must be filled for all 79
            // entries.
            val kExitData_NormalDoor = table(0x4F, 0)
            val kExitData_FancyDoor = table(0x4F, 0)
            val kExitData_Unk1 = table(0x4F)
            val kExitData_Unk3 = table(0x4F)

            val kSpExit_Top = table(0x10, 0)
            val kSpExit_Bottom = table(0x10, 0)
            val kSpExit_Left = table(0x10, 0)
            val kSpExit_Right = table(0x10, 0)
            val kSpExit_Tab4 = table(0x10, 0)
            val kSpExit_Tab5 = table(0x10, 0)
            val kSpExit_Tab6 = table(0x10, 0)
            val kSpExit_Tab7 = table(0x10, 0)
            val kSpExit_LeftEdgeOfMap = table(0x10, 0)
            val kSpExit_Dir = table(0x10, 0)
            val kSpExit_SprGfx = table(0x10, 0)
            val kSpExit_AuxGfx = table(0x10, 0)
            val kSpExit_PalBg = table(0x10, 0)
            val kSpExit_PalSpr = table(0x10, 0)

            for (area in areas) {
                for (j in 0..0x4e) {
                    if (rom.byte_(0x82de28 + j) == area) {
                        val room = rom.word(0x82dd8a + j * 2)
                        kExitData_ScreenIndex[j] = area
                        kExitDataRooms[j] = room
                        kExitData_Map16LoadSrcOff[j] = rom.word(0x82de77 + j * 2) and 0x1ffe
                        kExitData_ScrollY[j] = rom.word(0x82df15 + j * 2)
                        kExitData_ScrollX[j] = rom.word(0x82dfb3 + j * 2)
                        kExitData_YCoord[j] = rom.word(0x82e051 + j * 2)
                        kExitData_XCoord[j] = rom.word(0x82e0ef + j * 2)
                        kExitData_CameraYScroll[j] = rom.word(0x82e18d + j * 2)
                        kExitData_CameraXScroll[j] = rom.word(0x82e22b + j * 2)
                        kExitData_Unk1[j] = rom.int8(0x82e2c9 + j)
                        kExitData_Unk3[j] = rom.int8(0x82e318 + j)

                        val normalDoor = rom.word(0x82e367 + j * 2)
                        val fancyDoor = rom.word(0x82e405 + j * 2)

                        // An exit may have a normal door or a fancy door, but not both. The door
                        // that is present is stored with bits 0 and 14 cleared.
                        check(normalDoor == 0 || fancyDoor == 0)
                        if (normalDoor != 0)
                            kExitData_NormalDoor[j] = normalDoor and 0xbffe
                        if (fancyDoor != 0)
                            kExitData_FancyDoor[j] = fancyDoor and 0xbffe

                        // Rooms 0x180..0x18f also fill slot room - 0x180 of the kSpExit tables.
                        // The byte tables are addressed by the full room number, and the word
                        // tables by the slot times two.
                        if (room >= 0x180 && room < 0x190) {
                            val index = room - 0x180
                            // shr 1 followed by times 2 clears bit 0.
                            kSpExit_Dir[index] = (rom.byte_(0x82e681 + room) shr 1) * 2
                            kSpExit_SprGfx[index] = rom.byte_(0x82e691 + room)
                            kSpExit_AuxGfx[index] = rom.byte_(0x82e6a1 + room)
                            kSpExit_PalBg[index] = rom.byte_(0x82e6b1 + room)
                            kSpExit_PalSpr[index] = rom.byte_(0x82e6c1 + room)
                            kSpExit_Top[index] = rom.word(0x82e6e1 + index * 2)
                            kSpExit_Bottom[index] = rom.word(0x82e701 + index * 2)
                            kSpExit_Left[index] = rom.word(0x82e721 + index * 2)
                            kSpExit_Right[index] = rom.word(0x82e741 + index * 2)
                            kSpExit_LeftEdgeOfMap[index] = rom.word(0x82e7e1 + index * 2)
                            kSpExit_Tab4[index] = rom.int16(0x82e761 + index * 2)
                            kSpExit_Tab6[index] = rom.int16(0x82e781 + index * 2)
                            kSpExit_Tab5[index] = rom.int16(0x82e7a1 + index * 2)
                            kSpExit_Tab7[index] = rom.int16(0x82e7c1 + index * 2)
                        }
                    }
                }
            }

            val kOverworldSecrets_Offs = table(0x80)
            val kOverworldSecrets = ByteList()
            for (area in areas) {
                if (area < 0x80) {
                    val a = rom.word(0x9bc2f9 + area * 2) or 0x9b0000
                    if (rom.word(a) != 0xffff) {
                        // The offset is copied to all four slots of a large area, so its screens
                        // share one list.
                        spread(kOverworldSecrets_Offs, area, area, kOverworldSecrets.size)
                        copySecrets(kOverworldSecrets, a)
                        kOverworldSecrets.add(0xff, 0xff)
                    }
                }
            }
            // Areas without secrets point at the final terminator.
            for (i in 0..0x7f) {
                // size - 2 is the last ff ff; example: with a 300-byte stream, the offset is 298.
                if (kOverworldSecrets_Offs[i] == unset) {
                    kOverworldSecrets_Offs[i] = kOverworldSecrets.size - 2
                }
            }
            // Sprite list offsets for three sets of 144 areas, at j * 144 + area, defaulting to 0.
            // The stream starts with one ff, so offset 0 is an empty list.
            val kOverworldSpriteOffs = table(3 * 144, 0)
            val kOverworldSprites = ByteList()
            val kOverworldSpriteGfx = table(4 * 64)
            val kOverworldSpritePalettes = table(4 * 64)

            // For each included area in range below 0x80, copies a sprite graphics byte and a
            // palette byte into slot group * 64 + (area and 0x3f); areas 0x40 and up read them
            // from group 3. Then, for any area in range, copies the area's 3-byte sprite entries,
            // if it has any, and points each set in subIds at them.
            fun spriteRange(range: IntRange, pointers: Int, subIds: IntArray, group: Int) {
                for (area in areas) {
                    if (area in range) {
                        if (area < 0x80) {
                            val low = area and 0x3f
                            val m = (if (area >= 0x40) 3 else group) * 64 + low
                            val n = group * 64 + low
                            spread(kOverworldSpriteGfx, area, n, rom.byte_(0x80fa41 + m))
                            spread(kOverworldSpritePalettes, area, n, rom.byte_(0x80fb41 + m))
                        }
                        // Pointers are offsets into bank 0x89. A list whose first byte is ff is
                        // not copied, and its offsets stay at 0.
                        var a = rom.word(pointers + area * 2) + 0x890000
                        if (rom.byte_(a) != 0xff) {
                            for (j in subIds)
                                kOverworldSpriteOffs[j * 144 + area] = kOverworldSprites.size
                            while (rom.byte_(a) != 0xff) {
                                kOverworldSprites.add(rom.byte_(a), rom.byte_(a + 1), rom.byte_(a + 2))
                                a += 3
                            }
                            kOverworldSprites.add(0xff)
                        }
                    }
                }
            }

            kOverworldSprites.add(0xff)
            spriteRange(0x00..0x3f, 0x89c881, intArrayOf(0), 0)
            spriteRange(0x00..0x3f, 0x89c901, intArrayOf(1), 1)
            spriteRange(0x00..0x3f, 0x89ca21, intArrayOf(2), 2)
            // Areas 0x40..0x8f have one list, used by sets 1 and 2, and areas 0x80..0x8f get no
            // graphics or palette slot. Together the four calls cover graphics slots 0..255.
            spriteRange(0x40..0x8f, 0x89ca21, intArrayOf(1, 2), 3)

            addUint8("kOverworldMapIsSmall", kOverworldMapIsSmall)
            addUint8("kOverworldAuxTileThemeIndexes", kOverworldAuxTileThemeIndexes)
            addUint8("kOverworldBgPalettes", kOverworldBgPalettes)
            addUint16("kOverworld_SignText", kOverworld_SignText)
            addUint8("kOwMusicSets", kOwMusicSets)
            addUint8("kOwMusicSets2", kOwMusicSets2)
            addUint16("kBirdTravel_ScreenIndex", kBirdTravel_ScreenIndex)
            addUint16("kBirdTravel_Map16LoadSrcOff", kBirdTravel_Map16LoadSrcOff)
            addUint16("kBirdTravel_ScrollX", kBirdTravel_ScrollX)
            addUint16("kBirdTravel_ScrollY", kBirdTravel_ScrollY)
            addUint16("kBirdTravel_LinkXCoord", kBirdTravel_LinkXCoord)
            addUint16("kBirdTravel_LinkYCoord", kBirdTravel_LinkYCoord)
            addUint16("kBirdTravel_CameraXScroll", kBirdTravel_CameraXScroll)
            addUint16("kBirdTravel_CameraYScroll", kBirdTravel_CameraYScroll)
            addInt8("kBirdTravel_Unk1", kBirdTravel_Unk1)
            addInt8("kBirdTravel_Unk3", kBirdTravel_Unk3)
            addUint16("kWhirlpoolAreas", kWhirlpoolAreas)
            addUint16("kOverworld_Entrance_Area", kOverworld_Entrance_Area)
            addUint16("kOverworld_Entrance_Pos", kOverworld_Entrance_Pos)
            addUint8("kOverworld_Entrance_Id", kOverworld_Entrance_Id)
            addUint16("kFallHole_Area", kFallHole_Area)
            addUint16("kFallHole_Pos", kFallHole_Pos)
            addUint8("kFallHole_Entrances", kFallHole_Entrances)
            addUint8("kExitData_ScreenIndex", kExitData_ScreenIndex)
            addUint16("kExitDataRooms", kExitDataRooms)
            addUint16("kExitData_Map16LoadSrcOff", kExitData_Map16LoadSrcOff)
            addUint16("kExitData_ScrollX", kExitData_ScrollX)
            addUint16("kExitData_ScrollY", kExitData_ScrollY)
            addUint16("kExitData_XCoord", kExitData_XCoord)
            addUint16("kExitData_YCoord", kExitData_YCoord)
            addUint16("kExitData_CameraXScroll", kExitData_CameraXScroll)
            addUint16("kExitData_CameraYScroll", kExitData_CameraYScroll)
            addUint16("kExitData_NormalDoor", kExitData_NormalDoor)
            addUint16("kExitData_FancyDoor", kExitData_FancyDoor)
            addInt8("kExitData_Unk1", kExitData_Unk1)
            addInt8("kExitData_Unk3", kExitData_Unk3)
            addUint16("kSpExit_Top", kSpExit_Top)
            addUint16("kSpExit_Bottom", kSpExit_Bottom)
            addUint16("kSpExit_Left", kSpExit_Left)
            addUint16("kSpExit_Right", kSpExit_Right)
            add("kSpExit_Tab4", i16Bytes(kSpExit_Tab4))
            add("kSpExit_Tab5", i16Bytes(kSpExit_Tab5))
            add("kSpExit_Tab6", i16Bytes(kSpExit_Tab6))
            add("kSpExit_Tab7", i16Bytes(kSpExit_Tab7))
            addUint16("kSpExit_LeftEdgeOfMap", kSpExit_LeftEdgeOfMap)
            addUint8("kSpExit_Dir", kSpExit_Dir)
            addUint8("kSpExit_SprGfx", kSpExit_SprGfx)
            addUint8("kSpExit_AuxGfx", kSpExit_AuxGfx)
            addUint8("kSpExit_PalBg", kSpExit_PalBg)
            addUint8("kSpExit_PalSpr", kSpExit_PalSpr)
            addUint16("kOverworldSecrets_Offs", kOverworldSecrets_Offs)
            add("kOverworldSecrets", kOverworldSecrets.toByteArray())
            addUint16("kOverworldSpriteOffs", kOverworldSpriteOffs)
            add("kOverworldSprites", kOverworldSprites.toByteArray())
            addUint8("kOverworldSpriteGfx", kOverworldSpriteGfx)
            addUint8("kOverworldSpritePalettes", kOverworldSpritePalettes)
            romBytes("kMap8DataToTileAttr", 0x8e9459, 512)
            romBytes("kSomeTileAttr", 0x9bf110, 3824)
        }

        private fun linkGraphics() {
            // Copies 0x7000 bytes unchanged.
            romBytes("kLinkGraphics", 0x108000, 0x7000)
        }

        /**
         * Returns the compressed bytes of a block, not its contents. Decompressing with
         * little-endian offsets serves only to measure the length.
         */
        private fun imageCompressed(address: Int): ByteArray {
            val deco = decompress(rom, address, false)
            return rom.bytes(address, deco.compressedLength)
        }

        /**
         * Assembles a 24-bit pointer for image i from three byte tables, each indexed by i: the
         * bank from 0x80cf80, the high byte from 0x80d05f and the low byte from 0x80d13e.
         */
        private fun imagePointer(i: Int): Int {
            return (rom.byte_(0x80cf80 + i) shl 16) or (rom.byte_(0x80d05f + i) shl 8) or
                    rom.byte_(0x80d13e + i)
        }

        /**
         * Packs 108 sprite sheets, whose pointers start at index 0x73, and 115 background sheets
         * at indexes 0..114. The first 12 sprite sheets are stored uncompressed as 1536 bytes each
         * (2048 * 3 / 4), and the rest are kept compressed.
         */
        private fun images() {
            val kSprGfx = ArrayList<ByteArray>(108)
            for (i in 0..107) {
                val a = imagePointer(0x73 + i)
                kSprGfx.add(if (i < 12) rom.bytes(a, 2048 * 3 / 4) else imageCompressed(a))
            }
            packed("kSprGfx", kSprGfx)
            val kBgGfx = ArrayList<ByteArray>(115)
            for (i in 0..114) kBgGfx.add(imageCompressed(imagePointer(i)))
            packed("kBgGfx", kBgGfx)
        }

        private fun map32ToMap16() {
            // Four raw chunks of 0x33fc bytes from fixed addresses, named by their index.
            val tab = intArrayOf(0x838000, 0x83b400, 0x848000, 0x84b400)
            for (i in tab.indices) {
                add("kMap32ToMap16_$i", rom.bytes(tab[i], 0x33fc))
            }
        }

        /**
         * Raw copies of fixed-size tables. romBytes counts bytes and romWords counts 16-bit words,
         * so a romWords count of 0x100 stores 512 bytes.
         */
        private fun misc() {
            romBytes("kOverworldMapGfx", 0x18c000, 0x4000)
            romBytes("kLightOverworldTilemap", 0x0ac727, 0x1000)
            romBytes("kDarkOverworldTilemap", 0x0ad727, 0x400)
            romWords("kPredefinedTileData", 0x9b52, 0x1926)
            romWords("kMap16ToMap8", 0x8f8000, 0x3aa0)
            romBytes("kGeneratedWishPondItem", 0x888450, 0x0100)
            romBytes("kGeneratedBombosArr", 0x8890fc, 0x0100)
            romBytes("kGeneratedEndSequence15", 0x8ead25, 0x0100)
            romBytes("kEnding_Credits_Text", 0x8eb178, 0x7c5)
            romWords("kEnding_Credits_Offs", 0x8eb93d, 0x018a)
            romWords("kEnding_MapData", 0x8eb038, 0x00a0)
            romWords("kEnding0_Offs", 0x8ec2e1, 0x0011)
            romBytes("kEnding0_Data", 0x8ebf4c, 0x0395)

            // Palettes
            romWords("kPalette_DungBgMain", 0x9bd734, 0x0708)
            romWords("kPalette_MainSpr", 0x9bd218, 0x0078)
            romWords("kPalette_ArmorAndGloves", 0x9bd308, 0x004b)
            romWords("kPalette_Sword", 0x9bd630, 0x000c)
            romWords("kPalette_Shield", 0x9bd648, 0x000c)
            romWords("kPalette_SpriteAux3", 0x9bd39e, 0x0054)
            romWords("kPalette_MiscSprite_Indoors", 0x9bd446, 0x004d)
            romWords("kPalette_SpriteAux1", 0x9bd4e0, 0x00a8)
            romWords("kPalette_OverworldBgMain", 0x9be6c8, 0x00d2)
            romWords("kPalette_OverworldBgAux12", 0x9be86c, 0x01a4)
            romWords("kPalette_OverworldBgAux3", 0x9be604, 0x0062)
            romWords("kPalette_PalaceMapBg", 0x9be544, 0x0060)
            romWords("kPalette_PalaceMapSpr", 0x9bd70a, 0x0015)
            romWords("kHudPalData", 0x9bd660, 0x0040)
            romWords("kOverworldMapPaletteData", 0x8adb27, 0x0100)
        }

        /**
         * Measures six tilemap streams and copies each unchanged, including the byte that ends it.
         * A record starts with a byte whose bit 7 is clear; a byte with bit 7 set ends the stream.
         */
        private fun tilemaps() {
            val bgTilemapLayers = intArrayOf(0x0cdd6d, 0x0ce7bf, 0x0ce2a8, 0x0ce63c, 0x0ce456, 0x0eda9c)
            for (i in 0..5) {
                var a = bgTilemapLayers[i]
                while ((rom.byte_(a) and 0x80) == 0) {
                    a += 2
                    // Two bytes after the record start, a big-endian word holds the flags and the
                    // length. If 0x40 is set in its first byte, two data bytes follow. Otherwise
                    // the low 14 bits plus 1 give the data size; example: 00 05 means six data
                    // bytes, so the next record starts 10 bytes later.
                    val compressed = (rom.byte_(a) and 0x40) != 0
                    var count = ((rom.byte_(a++) shl 8) or rom.byte_(a++)) and 0x3fff
                    count++
                    if (compressed) count = 2
                    a += count
                }
                // The length covers everything up to and including the terminating byte at a.
                romBytes("kBgTilemap_$i", bgTilemapLayers[i], a - bgTilemapLayers[i] + 1)
            }
        }

        private fun soundBanks() {
            // Reduces three sound banks to their reachable parts; each bank has its own roots.
            add("kSoundBank_intro", SoundBank(rom, 0x998000).intro())
            add("kSoundBank_indoor", SoundBank(rom, 0x9b8000).indoor())
            add("kSoundBank_ending", SoundBank(rom, 0x9ad380).ending())
        }
    }

    /**
     * data is the expanded block. compressedLength is the number of source bytes read, terminator
     * included, without the gaps skipped at bank boundaries.
     */
    class Decompressed(val data: ByteArray, val compressedLength: Int)

    /** A ROM image which is read using SNES addresses. */
    class Rom(private val data: ByteArray) {
        /**
         * Maps a SNES address to a file offset: bits 16-22 select a 32 KiB block and bits 0-14
         * give the offset within it, while bit 23 is ignored. Example: 0x9c8000 maps to 0x1c *
         * 0x8000 = 0xe0000. Addresses with bit 15 clear are rejected with IllegalStateException.
         */
        fun byte_(address: Int): Int {
            check(address and 0x8000 != 0) { "Bad ROM address" }
            val v = ((address shr 16) and 0x7f) * 0x8000 + (address and 0x7fff)
            return data[v].toInt() and 0xff
        }

        fun bytes(address: Int, count: Int): ByteArray {
            val result = ByteArray(count)
            var a = address
            for (j in 0 until count) {
                result[j] = byte_(a).toByte()
                // Past the end of a bank's upper half, bit 15 of the address is clear, so 0x8000
                // is added; example: 0x83ffff is followed by 0x848000.
                a++
                if (a and 0x8000 == 0) a += 0x8000
            }
            return result
        }

        /**
         * Signed 16-bit read.
         */
        fun int16(address: Int): Int = word(address).toShort().toInt()
        fun int8(address: Int): Int = byte_(address).toByte().toInt()
        /**
         * Three little-endian bytes, giving a 24-bit SNES address.
         */
        fun long_(address: Int): Int = word(address) or (byte_(address + 2) shl 16)
        /**
         * Little-endian. The second byte is read at address + 1, without bank handling.
         */
        fun word(address: Int): Int = byte_(address) or (byte_(address + 1) shl 8)

        /**
         * Like bytes, but word by word; the bank skip is checked only after each whole word.
         */
        fun words(address: Int, count: Int): IntArray {
            val result = IntArray(count)
            var a = address
            for (j in 0 until count) {
                result[j] = word(a)
                a += 2
                if (a and 0x8000 == 0) a += 0x8000
            }
            return result
        }
    }

    /** The contents of a sound bank, reduced to the parts that are reachable. */
    class SoundBank(rom: Rom, address: Int) {
        /**
         * 64 KiB image of the bank's target memory; -1 marks bytes that the bank does not load.
         */
        private val memory = IntArray(0x10000) { -1 }
        /**
         * Bytes reached by the walk; loadableSequence writes only these.
         */
        private val used = BooleanArray(0x10000)
        /**
         * The kind recorded for each referenced address. Referencing one address as two different
         * kinds is an error.
         */
        private val kinds = HashMap<Int, Kind>()
        /**
         * Addresses waiting to be decoded, taken lowest first.
         */
        private val queue = PriorityQueue<Int>()

        /**
         * Loads the bank's blocks. Each block is a size word, a target-address word and then size
         * data bytes, and a size of 0 ends the list. At most 257 blocks are read.
         */
        init {
            var a = address
            for (block in 0..256) {
                val dataSize = rom.word(a)
                val memoryAddress = rom.word(a + 2)
                if (dataSize == 0x0000) break
                a += 4
                for (n in 0 until dataSize) {
                    memory[memoryAddress + n] = rom.byte_(a)
                    val next = a + 1
                    // Steps through the ROM and skips to offset 0x8000 of the next bank when the
                    // low 16 bits fall below 0x8000; example: 0x99ffff is followed by 0x9a8000.
                    a = if ((next and 0xffff) < 0x8000) a + 0x8001 else next
                }
            }
        }

        /**
         * Reading a byte the bank does not load raises IllegalStateException, so every parsed
         * object must lie inside loaded data.
         */
        private fun byte_(address: Int): Int {
            val v = memory[address]
            check(v >= 0) { "Sound data outside the bank" }
            return v
        }

        private fun word(address: Int): Int {
            return byte_(address) or (byte_(address + 1) shl 8)
        }

        /**
         * Processes queued objects lowest address first. The next queued address, or -1 when none
         * is left, bounds a pattern so that its scan stops where the next object begins. Song
         * lists are already marked by songList and need no further work here.
         */
        private fun decodeObjects() {
            while (true) {
                val start = queue.poll() ?: return
                val next = queue.peek() ?: -1
                // getValue always finds a kind, because reference records it before queueing.
                when (kinds.getValue(start)) {
                    Kind.SONG_LIST -> {}
                    Kind.SONG -> song(start)
                    // A phrase is eight pattern pointers (16 bytes); reference skips a pointer of
                    // 0.
                    Kind.PHRASE -> {
                        for (j in 0 until 8) {
                            reference(word(start + j * 2), Kind.PATTERN)
                        }
                        mark(start, start + 16)
                    }
                    Kind.PATTERN -> pattern(start, next)
                }
            }
        }

        /**
         * Writes each run of marked bytes as a length word, a start-address word and the bytes,
         * and ends with a zero length. This is the same block layout that the init block reads.
         * Marked bytes the bank does not load are written as 0. Example: a marked run at
         * 0x3c00..0x3c6f produces 70 00 00 3c followed by 0x70 bytes.
         */
        private fun loadableSequence(): ByteArray {
            val stream = ByteArrayOutputStream()
            var i = 0
            while (i < 0x10000) {
                if (!used[i]) {
                    i++
                    continue
                }
                var j = i
                while (j < 0x10000 && used[j]) {
                    j++
                }
                le16(stream, j - i)
                le16(stream, i)
                while (i < j) {
                    stream.write(memory[i].coerceAtLeast(0))
                    i++
                }
                i = j
            }
            le16(stream, 0)
            return stream.toByteArray()
        }

        /**
         * Marks the range from start up to end, end excluded.
         */
        private fun mark(start: Int, end: Int) {
            used.fill(true, start, end)
        }

        /**
         * Scans a pattern from start until a 0 byte or until the scan reaches end, and marks what
         * it read. Up to two leading bytes with bit 7 clear are consumed before the byte that is
         * dispatched. 0xef references another pattern through the next word and skips three bytes.
         * Other bytes of 0xe0 and up skip lengths[command - 0xe0] bytes.
         */
        private fun pattern(start: Int, end: Int) {
            // Parameter byte counts for commands 0xe0 to 0xfa, in order.
            val lengths = intArrayOf(1, 1, 2, 3, 0, 1, 2, 1, 2, 1, 1, 3, 0, 1, 2, 3, 1, 3, 3, 0, 1, 3, 0, 3, 3, 3, 1)
            var i = start
            // The first read happens even when start equals end. With end = -1, only a 0 byte
            // stops the scan.
            while (i == start || i != end) {
                var command = byte_(i++)
                if (command == 0) break
                if (command and 0x80 == 0) {
                    command = byte_(i++)
                    if (command and 0x80 == 0) command = byte_(i++)
                }
                if (command == 0xef) {
                    reference(word(i), Kind.PATTERN)
                    i += 3
                    continue
                }
                if (command >= 0xe0) i += lengths[command - 0xe0]
            }
            // Example: for bytes 48 e1 0a 00, 0x48 has bit 7 clear, so e1 is dispatched. Its one
            // parameter byte is skipped, and the 0 ends the scan, so four bytes are marked.
            mark(start, i)
        }

        /**
         * Records that address holds an object of kind, and queues it once. Address 0 means no
         * object. An address the bank does not load still gets a kind for the conflict check, but
         * it is not queued, so it is neither decoded nor marked.
         */
        private fun reference(address: Int, kind: Kind) {
            if (address == 0) return
            // Addresses below 0x100 are rejected.
            check(address >= 0x100)
            val existing = kinds[address]
            if (existing != null) {
                check(existing == kind) { "Conflicting sound object" }
                return
            }
            kinds[address] = kind
            if (memory[address] >= 0) queue.add(address)
        }

        /**
         * Marks three fixed ranges and the sample data from 0x4000. The table at 0x3c00 has 4-byte
         * entries; for the 25 entries other than 10 and 20, the first word points at a sample
         * whose blocks are counted. The marked range runs from 0x4000 for 9 bytes per block
         * counted. Example: samples of 3 and 5 blocks mark 0x4000..0x4047.
         */
        private fun samples() {
            mark(0x3c00, 0x3c70)
            mark(0x3d00, 0x3dae)
            mark(0x3e00, 0x3ee1)
            var end = 0x4000
            for (i in 0 until 25) {
                if (i != 10 && i != 20) {
                    var p = word(0x3c00 + i * 4)
                    // Sample data comes in 9-byte blocks; bit 0 of the header marks the last one.
                    do {
                        val header = byte_(p)
                        p += 9
                        end += 9
                    } while (header and 1 == 0)
                }
            }
            mark(0x4000, end)
        }

        /**
         * Reads words from start until 0x0000. Values 1..0xff are followed by one more word, which
         * is skipped; larger values are phrase references. Example: the words 00ff d100 d200 0000
         * skip the first two, reference d200 as a phrase, and mark eight bytes including the
         * terminator.
         */
        private fun song(start: Int) {
            var a = start
            while (true) {
                val value = word(a)
                if (value == 0x0000) break
                if (value < 0x0100) {
                    a += 4
                    continue
                }
                reference(value, Kind.PHRASE)
                a += 2
            }
            a += 2
            mark(start, a)
        }

        /**
         * Marks count song pointers at 0xd000 and references each one as a song.
         */
        private fun songList(count: Int) {
            reference(0xd000, Kind.SONG_LIST)
            for (j in 0 until count) {
                reference(word(0xd000 + j * 2), Kind.SONG)
            }
            mark(0xd000, 0xd000 + count * 2)
        }

        /**
         * Scans one sound effect in the same way as pattern, but up to three leading bytes with
         * bit 7 clear come before the dispatched byte. Only 0xe0 (1 byte), 0xf1 (3 bytes) and 0xf9
         * (4 bytes) take parameters. A 0 or 0xff byte ends the effect, and so does reaching end.
         */
        private fun soundEffect(start: Int, end: Int) {
            var i = start
            while (i != end) {
                var command = byte_(i++)
                if (command == 0x00) break
                if (command and 0x80 == 0) {
                    command = byte_(i++)
                    if (command and 0x80 == 0) {
                        command = byte_(i++)
                        if (command and 0x80 == 0) command = byte_(i++)
                    }
                }
                if (command == 0xe0) {
                    i++
                    continue
                }
                if (command == 0xf1) {
                    i += 3
                    continue
                }
                if (command == 0xf9) {
                    i += 4
                    continue
                }
                if (command == 0xff) break
            }
            mark(start, i)
        }

        /**
         * Gathers effect start addresses from three pointer tables and a fixed list, then scans
         * each effect. The sorted set drops zero pointers and merges duplicates.
         */
        private fun soundEffects() {
            val locations = TreeSet<Int>()
            fun listEffects(a: Int, n: Int, wide: Boolean) {
                for (i in 0 until n) {
                    val b = word(a + i * 2)
                    if (b != 0) locations.add(b)
                }
                // Marks n * 3 or n * 4 bytes from the start of the table, which covers the n
                // pointer words and the n or 2n bytes after them.
                mark(a, a + n * (if (wide) 4 else 3))
            }
            listEffects(0x17c0, 32, false)
            listEffects(0x1820, 63, true)
            listEffects(0x191c, 63, true)
            val effects = intArrayOf(0x1a5b, 0x1d1c, 0x1ee2, 0x1f13, 0x1f1c, 0x252d, 0x2533,
                0x26a2, 0x277e, 0x279d, 0x27c9, 0x27f6, 0x2807, 0x2818, 0x2829, 0x2831, 0x284a)
            for (b in effects) locations.add(b)
            // Each effect ends at the latest where the next one starts.
            for (a in locations) {
                // The highest start has no successor and gets 0 as its bound, so only a terminator
                // byte ends it.
                soundEffect(a, locations.higher(a) ?: 0)
            }
        }

        /**
         * Marks the song list, adds one extra phrase root, decodes everything reachable and then
         * writes the marked bytes. loadableSequence must come last, after every mark.
         */
        fun ending(): ByteArray {
            songList(0x23)
            reference(0x2a10, Kind.PHRASE)
            decodeObjects()
            return loadableSequence()
        }

        /**
         * Uses the same 0x23 song pointers as the ending bank, with two phrases, one pattern and
         * one more phrase as extra roots.
         */
        fun indoor(): ByteArray {
            songList(0x23)
            for (a in intArrayOf(0xdc5e, 0xdc6e)) {
                reference(a, Kind.PHRASE)
            }
            reference(0xe905, Kind.PATTERN)
            reference(0xe94a, Kind.PHRASE)
            decodeObjects()
            return loadableSequence()
        }

        /**
         * This bank also keeps its samples and sound effects, which are marked after decoding.
         * They add no references, so placing them after decodeObjects does not change what is
         * decoded.
         */
        fun intro(): ByteArray {
            // The song table is taken to end where the first song begins; example: a first pointer
            // of 0xd046 gives 0x23 songs.
            songList((word(0xd000) - 0xd000) / 2)
            for (a in intArrayOf(0xd878, 0xd8a8, 0xd8b8, 0xdf11, 0xe37c)) {
                reference(a, Kind.PHRASE)
            }
            decodeObjects()
            samples()
            soundEffects()
            return loadableSequence()
        }
    }
}
