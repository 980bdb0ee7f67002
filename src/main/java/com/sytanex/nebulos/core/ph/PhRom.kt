package com.sytanex.nebulos.core.ph

import java.security.MessageDigest

/**
 * Identifies the user's dump by its SHA-1, as given or with the unused header area cleared.
 */
object PhRom {
    /**
     * Half-open range, 0x200 up to but not including 0x4000, which is 15872 bytes.
     */
    const val UNUSED_FROM = 0x200
    const val UNUSED_TO = 0x4000

    /** SHA-1s of the accepted dumps, mapped to their game code. */
    val KNOWN = mapOf(
        "4c8f52dd719918bbcd46e73a8bae8628139c1b85" to "azee",
        "7e0d26d143992f1eee182b24f1abb9e7f038eacf" to "azee",
        "8915d99da2dd99bd2c05bc7a79fd2660a5e8ce5e" to "azee",
        "02be55db55cf254bd064d2b3eb368b92a5b4156d" to "azep",
        "8e3bbda6056c47f06fecf1a06d9f144a19283d88" to "azep",
    )

    class Match(val code: String, val sha1: String, val cleared: Boolean)

    /** null: rejected. [Match.cleared]: the bytes are left with the unused area zeroed. */
    fun match(bytes: ByteArray, known: Map<String, String> = KNOWN): Match? {
        val identity = bytes.sha1()
        known[identity]?.let { return Match(it, identity, false) }
        // A file shorter than the area's end cannot be cleared, so only the plain hash is tried.
        if (bytes.size < UNUSED_TO) return null
        // Saved so the caller's array is restored whenever null is returned.
        val saved = bytes.copyOfRange(UNUSED_FROM, UNUSED_TO)
        bytes.fill(0, UNUSED_FROM, UNUSED_TO)
        val cleaned = bytes.sha1()
        known[cleaned]?.let { return Match(it, cleaned, true) }
        saved.copyInto(bytes, UNUSED_FROM)
        return null
    }

    fun ByteArray.sha1(): String = buildString {
        for (byte in MessageDigest.getInstance("SHA-1").digest(this@sha1)) {
            // Two lowercase hex digits per byte give 40 characters, the form of the KNOWN keys.
            append("%02x".format(byte))
        }
    }
}
