package com.sytanex.nebulos.core.sm64

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.sytanex.nebulos.api.ExternalData
import java.io.File
import java.security.MessageDigest

/**
 * Ghostship's files: its data directory, the files bundled with the app, and the asset archive
 * the ROM converter (torch) writes there once.
 */
object Sm64Files {

    private const val TAG = "Sm64Files"

    /** The archive torch writes into the data directory. */
    private const val ARCHIVE = "sm64.o2r"

    /** Written beside the archive once it is complete. */
    private const val STAMP = ".extracted"

    /** The converter version the archive was made with; another stamp means extract again. */
    private const val VERSION = "3.0.0"

    /** SHA-1 of each ROM the converter accepts (big-endian .z64), to its label. */
    val SUPPORTED_ROMS: Map<String, String> = mapOf(
        "9bef1128717f958171a4afac3ed78ee2bb4e86ce" to "US",
        "8a20a5c83d6ceb0f0506cfc9fa20d8f438cafe51" to "Japan",
    )

    fun dataDir(context: Context): File = File(context.filesDir, "sm64").apply { mkdirs() }

    fun archive(context: Context): File = File(dataDir(context), ARCHIVE)

    /** The archive is in place, not empty, and stamped by this converter version. */
    fun isExtracted(context: Context): Boolean {
        val stamp = File(dataDir(context), STAMP)
        return archive(context).length() > 0 && stamp.isFile && stamp.readText() == VERSION
    }

    fun markExtracted(context: Context) = File(dataDir(context), STAMP).writeText(VERSION)

    /** Uses an archive already made elsewhere (ExternalData "sm64"), when one is there. */
    fun linkExternal(context: Context) {
        if (ARCHIVE in ExternalData.INSTANCE.link(context, "sm64", dataDir(context), listOf(ARCHIVE))) {
            markExtracted(context)
        }
    }

    /**
     * Copies the files bundled under assets/sm64 into the data directory, once per app install.
     * Returns null when they are in place, or the reason they are not.
     */
    fun stageBundled(context: Context): String? = try {
        val dir = dataDir(context)
        val stamp = File(dir, ".bundled")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        if (!(stamp.isFile && stamp.readText() == version)) {
            for (name in context.assets.list("sm64").orEmpty()) copy(context.assets, "sm64/$name", File(dir, name))
            stamp.writeText(version)
        }
        null
    } catch (t: Throwable) {
        Log.e(TAG, "staging the bundled files failed", t)
        "Could not set up the game files: ${t.message ?: t}"
    }

    private fun copy(am: AssetManager, path: String, into: File) {
        val children = am.list(path).orEmpty()
        if (children.isEmpty()) {
            am.open(path).use { s -> into.outputStream().use { s.copyTo(it) } }
        } else {
            into.mkdirs()
            for (c in children) copy(am, "$path/$c", File(into, c))
        }
    }

    /** Lowercase hex SHA-1 of the whole file. */
    fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { s ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
