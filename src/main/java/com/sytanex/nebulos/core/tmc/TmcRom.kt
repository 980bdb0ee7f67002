package com.sytanex.nebulos.core.tmc

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Identifying the ROM: only the one dump the game was recompiled from is accepted, compared by
 * its SHA-1.
 */
object TmcRom {
    /** SHA-1 of the supported dump: the USA release, unmodified. */
    const val SHA1 = "b4bd50e4131b027c334547b4524e2dbbd4227130"
    /**
     * 2^24 bytes, 16 MiB.
     */
    const val SIZE = 16_777_216L
    const val REFUSAL =
        "This is not a supported dump of The Minish Cap.\n\n" +
        "The port needs the USA release (.gba), unmodified."

    /** @param expected the SHA-1 to match, as lowercase hex */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun isSupported(bytes: ByteArray, expected: String = SHA1): Boolean = sha1(bytes) == expected

    /**
     * Each of the 20 digest bytes becomes two lowercase hex digits, 40 characters, the form SHA1
     * is written in.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
}
