/*
 * Runs the native shader cache flush on separate threads so that callers do not block. The
 * exception is flushBlocking, which waits a bounded time when the game closes. flush and
 * startPeriodic keep shared state in lastFull and periodic. logSummary combines the native entry
 * count with what is on disk in Cache/Shaders.
 */
package com.sytanex.nebulos.core.primehack

import android.util.Log
import com.sytanex.nebulos.core.primehack.jni.NativeLibrary
import com.sytanex.nebulos.core.primehack.jni.utils.DirectoryInitialization
import java.io.File

object ShaderCacheKeeper {
    private const val TAG = "NebulosShader"

    /** Interval between background shader cache flushes. */
    private const val PERIODIC_FLUSH_MS = 60000L

    @Volatile
    private var lastFull = 0L

    private var periodic: Thread? = null

    private fun File.isCacheFile() = name.endsWith(".cache")

    fun flush(full: Boolean) {
        // A full flush at most every 15 s; otherwise a partial one.
        val doFull = full && System.currentTimeMillis() - lastFull > 15000
        if (doFull) lastFull = System.currentTimeMillis()
        // Each call starts its own thread and swallows any error from the native call.
        Thread({
            try {
                NativeLibrary.FlushShaderCaches(doFull)
            } catch (e: Throwable) {
            }
        }, "shader-flush").start()
    }

    /** Flushes the shader caches on close, waiting up to 2.5 s for the flush. */
    fun flushBlocking() {
        val t = Thread({
            try {
                NativeLibrary.FlushShaderCaches(true)
            } catch (e: Throwable) {
            }
        }, "shader-flush")
        t.start()
        try {
            t.join(2500)
        } catch (e: Throwable) {
        }
        try {
            // This pause runs even after a timed-out join, so the call can take about 2.8 s. The
            // log line follows whether or not the flush finished.
            Thread.sleep(300)
        } catch (e: Throwable) {
        }
        Log.i(TAG, "flushed on close")
    }

    private fun shaderCacheSummary(): String {
        val files = File(DirectoryInitialization.getUserDirectory(), "Cache/Shaders").listFiles { f ->
            f.isCacheFile()
        } ?: return "empty"
        val size = files.sumOf { it.length() }
        // Uses integer division, so 1500 bytes shows as 1 KB.
        return "${files.size} files, ${size / 1024} KB"
    }

    fun logSummary(gameId: String? = null) {
        // A value of -1 in the log marks a failed native call.
        val entries = runCatching { NativeLibrary.GetShaderCacheEntries() }.getOrDefault(-1)
        Log.i(
            TAG,
            "Shader cache: $entries entries restored (${shaderCacheSummary()})" +
                    (gameId?.let { " [$it]" }.orEmpty()),
        )
    }

    fun startPeriodic() {
        // periodic is never cleared in this code, so only the first call starts a thread.
        if (periodic != null) return
        periodic = Thread({
            try {
                while (true) {
                    // Sleeps before each partial flush, so the first flush comes one minute after
                    // start. An interrupt during the sleep ends the loop.
                    Thread.sleep(PERIODIC_FLUSH_MS)
                    try {
                        NativeLibrary.FlushShaderCaches(false)
                    } catch (e: Throwable) {
                    }
                }
            } catch (e: InterruptedException) {
            }
        }, "shader-flush-periodic").apply {
            // Marked as a daemon so this endless loop does not keep the JVM from exiting.
            isDaemon = true
            start()
        }
    }
}
