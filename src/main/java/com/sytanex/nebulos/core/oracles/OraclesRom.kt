package com.sytanex.nebulos.core.oracles

import java.security.MessageDigest

/**
 * One place that knows which games this plugin can run: a ROM is accepted only when its SHA-1
 * matches a known dump.
 */
object OraclesRom {

    /** SHA-1 of each supported ROM, to its game id. */
    val KNOWN = mapOf(
        /** Oracle of Ages (USA) */
        "880374fb978b18af4aa529e2e32f7ffb4d7dd2f4" to "ages",
        /** Oracle of Seasons (USA) */
        "ba1268290fb2b1b70505d2d7b5825fc8a4816a4b" to "seasons",
    )

    const val REFUSAL = "This is not a supported dump of Oracle of Ages or Oracle of Seasons.\n\n" +
            "The port needs the USA release, unmodified."

    /** The game id of [rom], or null when it is not a supported dump. */
    fun game(rom: ByteArray, known: Map<String, String> = KNOWN): String? = known[sha1(rom)]

    fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Any id not starting with "ages" is titled Oracle of Seasons.
     */
    fun title(game: String) =
        if (game.startsWith("ages")) "Oracle of Ages" else "Oracle of Seasons"
}
