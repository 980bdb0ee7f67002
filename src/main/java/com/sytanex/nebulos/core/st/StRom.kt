/*
 * Identifies a ROM dump by its SHA-1 in a fixed table and names the recompiler config that goes
 * with it. When the plain hash is unknown, it tries a second hash with part of the header zeroed.
 * refusal builds the user-facing text for a dump that does not match.
 */
package com.sytanex.nebulos.core.st

import java.security.MessageDigest

/**
 * Identifies a Spirit Tracks dump by its SHA-1 and names the recompiler
 * config that fits it.
 */
object StRom {

    /**
     * The start and the exclusive end of the zeroed range, which is 0x4000 − 0x200 = 15,872 bytes.
     */
    const val UNUSED_FROM = 0x200
    const val UNUSED_TO = 0x4000

    /** One known cartridge. */
    class Match(val config: String, val sha1: String, val cleared: Boolean) {
        /** The first four characters of the config; names the ROM copy and the save. */
        val code get() = config.take(4)
    }

    // SHA-1 of each supported dump to its recompiler config.
    val KNOWN = mapOf(
        "1f0921b5e99db9d92d24710f1b004e4f3c997b73" to "bkie",
        "6a63d88702c34da626e273dfca4931d52ac4551b" to "bkie",
        "6896c1db2b3a725cb991f711a875fc2228b7620e" to "bkie",
        "9e99cc803a14ce038eb908db585431f8254f09ee" to "bkip",
        "dcb221a89acb894503a461c2c7d4cfdad9a06b68" to "bkip1",
        "b9096f46e9163750a9e3f6c2fc0758e6094b6135" to "bkip1",
        "b0288a880498c12508e53f4373085eb88955e14b" to "bkip1",
        "4efbff9a263fe622f3f7e7cfb7bea8046b86e57d" to "bkip1",
        "52d7f22255d5d86fc40d3a43c7de969e0365ff7d" to "bkip1",
    )

    /**
     * Looks the dump up by its SHA-1; failing that, by its SHA-1 with the
     * unused header area cleared. On such a match [bytes] keeps the cleared
     * area; otherwise it is restored.
     */
    fun match(bytes: ByteArray, known: Map<String, String> = KNOWN): Match? {
        val sha = sha1(bytes)
        known[sha]?.let { return Match(it, sha, cleared = false) }
        // A dump shorter than UNUSED_TO cannot hold the range, so it is rejected without being
        // touched.
        if (bytes.size < UNUSED_TO) return null
        val saved = bytes.copyOfRange(UNUSED_FROM, UNUSED_TO)
        // Zeroes the bytes in place, so the caller's array is changed from this point on.
        java.util.Arrays.fill(bytes, UNUSED_FROM, UNUSED_TO, 0.toByte())
        val clearedSha = sha1(bytes)
        known[clearedSha]?.let { return Match(it, clearedSha, cleared = true) }
        // Puts the original bytes back, so on a null result the array is as it came in.
        saved.copyInto(bytes, destinationOffset = UNUSED_FROM)
        return null
    }

    fun refusal(bytes: ByteArray): String {
        // Reads four ASCII bytes from offset 12 and the byte at offset 30 to choose the more
        // specific refusal, and shorter arrays get the general one.
        val usa11 = bytes.size > 30 &&
            String(bytes, 12, 4, Charsets.US_ASCII) == "BKIE" && bytes[30].toInt() == 1
        return buildString {
            append(if (usa11) "This is the USA 1.1 release of Spirit Tracks, which the port cannot use."
                   else "This is not a supported dump of Spirit Tracks.")
            append("\n\nThe port needs the USA 1.0 release (clean, or with the D-pad patch) or a European one.")
        }
    }

    /**
     * Gives lowercase hex with two digits per byte, 40 characters in all, the same form as KNOWN's
     * keys.
     */
    fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
