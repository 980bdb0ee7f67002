package com.sytanex.nebulos.api.crash

import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

/**
 * Record of a running game session: process, launch id, pid, core, title
 * and start time, stored as [Properties] text.
 */
data class RunMarker(
    val process: String,
    val launchId: String,
    val pid: Int,
    val core: String,
    val title: String,
    val startedAt: Long,
) {
    /**
     * Properties.store escapes separators and non-ASCII characters and writes a timestamp comment
     * line first; load skips that line.
     */
    fun encode(): String = Properties().apply {
        put("process", process)
        put("launchId", launchId)
        put("pid", pid.toString())
        put("core", core)
        put("title", title)
        put("startedAt", startedAt.toString())
    }.let { props ->
        StringWriter().also { props.store(it, null) }.toString()
    }

    companion object {
        /** Parses [encode] output; null when a required field is missing or malformed. */
        fun decode(text: String): RunMarker? = runCatching {
            val props = Properties()
            props.load(StringReader(text))
            // A missing process or launchId, or a missing or non-numeric pid, throws here and
            // decode returns null. Missing core and title become empty, and startedAt becomes 0.
            RunMarker(
                process = props.getProperty("process"),
                launchId = props.getProperty("launchId"),
                pid = props.getProperty("pid").toInt(),
                core = props.getProperty("core").orEmpty(),
                title = props.getProperty("title").orEmpty(),
                startedAt = props.getProperty("startedAt")?.toLongOrNull() ?: 0L,
            )
        }.getOrNull()
    }
}
