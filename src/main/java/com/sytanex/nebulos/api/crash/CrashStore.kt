package com.sytanex.nebulos.api.crash

import java.io.File

/**
 * The directory of launch markers: one `run.` marker per game process,
 * written by [writeMarker], and one `done.` marker per launch that
 * ended cleanly, written by [markDone] and pruned by [prune].
 */
class CrashStore(
    private val dir: File,
) {
    /**
     * Drop the launch's done marker: a launch marked done is never
     * started again by [decide]. Best-effort
     */
    fun markDone(launchId: String) {
        dir.mkdirs()
        try {
            doneFile(launchId).writeText("")
        } catch (_: Throwable) {
        }
    }

    fun isDone(launchId: String): Boolean = doneFile(launchId).exists()

    fun consume(marker: RunMarker) {
        markDone(marker.launchId)

        val current = readMarker(marker.process)
        // Delete only if the marker still belongs to this launch; a newer launch of the same
        // process may have replaced it.
        if (current?.launchId == marker.launchId) markerFile(marker.process).delete()
    }

    /**
     * Decide whether [process] may start the launch [launchId] in [pid]:
     * a launch already done, or one recorded for another pid, is a
     * re-creation and must not start again
     */
    fun decide(
        process: String,
        launchId: String,
        pid: Int,
    ): LaunchDecision {
        if (isDone(launchId)) return LaunchDecision.ABORT_RELAUNCH
        val marker = readMarker(process)
        // The same launch id under another pid means the activity was re-created in a new process.
        // A marker for a different launch never blocks.
        if (marker != null && marker.launchId == launchId && marker.pid != pid) return LaunchDecision.ABORT_RELAUNCH
        return LaunchDecision.START
    }

    /** The launch ended cleanly: mark it done and drop its run marker */
    fun finishClean(
        process: String,
        launchId: String,
    ) {
        markDone(launchId)

        val current = readMarker(process)
        if (current?.launchId == launchId) markerFile(process).delete()
    }

    /**
     * Remove every done-marker older than [maxAgeMs] (measured against
     * [now])
     */
    fun prune(
        now: Long,
        maxAgeMs: Long = 24 * 60 * 60 * 1000,
    ) {
        // listFiles gives null for a missing or unreadable directory; nothing is pruned then. The
        // default age is 86,400,000 ms (24 h).
        dir.listFiles { f -> f.name.startsWith("done.") }?.forEach { f ->
            if (now - f.lastModified() > maxAgeMs) f.delete()
        }
    }

    /** Every parseable marker (unparseable files are skipped) */
    fun allMarkers(): List<RunMarker> =
        dir
            .listFiles { f -> f.name.startsWith("run.") }
            ?.mapNotNull { f -> runCatching { RunMarker.decode(f.readText()) }.getOrNull() }
            .orEmpty()

    /**
     * Markers are keyed by the text after the first ':', so "pkg:game" and ":game" share one file.
     * A name without ':' keeps its full text, and a name ending in ':' maps to "run.main".
     */
    private fun markerFile(process: String): File = File(dir, "run.${process.substringAfter(':').ifEmpty { "main" }}")

    /**
     * Only letters, digits, '-' and '_' survive, so the file name never gains a path separator or
     * a dot. Ids differing only in dropped characters share one done marker.
     */
    private fun doneFile(launchId: String): File = File(dir, "done.${launchId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}")

    /**
     * Persist the launch's marker through a temp file and a rename,
     * falling back to a direct write when the rename fails
     */
    fun writeMarker(marker: RunMarker) {
        dir.mkdirs()
        val file = markerFile(marker.process)
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(marker.encode())
        // On rename failure the marker is written in place and the temp file discarded.
        if (!tmp.renameTo(file)) {
            file.writeText(marker.encode())
            tmp.delete()
        }
    }

    fun readMarker(process: String): RunMarker? {
        val file = markerFile(process)
        if (!file.isFile) return null
        // A missing file and undecodable content both yield null.
        return runCatching { RunMarker.decode(file.readText()) }.getOrNull()
    }
}
