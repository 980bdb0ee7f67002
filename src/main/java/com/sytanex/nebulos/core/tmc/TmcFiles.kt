package com.sytanex.nebulos.core.tmc

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.SystemClock
import android.util.Log
import com.sytanex.nebulos.api.save.SaveRoot
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import unnamed.RecompSaveData

/**
 * What the player's ROM becomes on this device.
 *
 * The ROM is checked against the one supported dump, then built into the game module the core
 * loads. The build is cached: it is redone only when the app or the ROM changed since the last
 * one. The save and the settings live beside it.
 */
object TmcFiles {

    private const val TAG = "TmcFiles"

    /** The size of the game's save file. */
    const val SAVE_SIZE = 8192L
    const val SAVE_NAME = "minishcap.sav"

    /**
     * @param module the built game module
     * @param settings the game's settings file (`game.toml`)
     */
    class Game(val rom: File, val data: File, val save: File, val module: File, val settings: File)

    /** @param onBuild invoked at most once, right before the build begins */
    @Throws(
        PackageManager.NameNotFoundException::class, Failure::class, IOException::class,
        NoSuchAlgorithmException::class,
    )
    fun prepare(context: Context, rom: File, onBuild: () -> Unit): Game {
        // A ROM that cannot be read is reported as such, not as unsupported.
        if (!rom.isFile || !rom.canRead())
            throw Failure("The ROM could not be read.")
        // The size is checked first, so a wrong file is not hashed.
        if ((rom.length() != TmcRom.SIZE || !TmcRom.isSupported(rom.readBytes())))
            throw Failure(TmcRom.REFUSAL)

        val dataDir = dataDir(context)
        // Saves go into the shared saves tree; if it cannot be linked, they stay in the app's
        // own files.
        val saveDir = RecompSaveData.linkSaveDir(context, "tmc", dataDir, "saves", "saves")
            ?: File(dataDir, "saves").apply {
                mkdirs()
                Log.w(TAG, "saves link failed: saves stay in $path")
            }
        val save = File(saveDir, SAVE_NAME)
        // Take over an emulator save of this ROM if the game has none yet.
        importEmulatorSave(context, rom, save)
        val settings = File(dataDir, "game.toml")
        // The settings are rewritten from the assets on every launch.
        context.assets.open("tmc/game.toml").use { s -> settings.outputStream().use { s.copyTo(it) } }
        val module = File(dataDir, "libgame.so")
        val builtFor = File(dataDir, "built-for.txt")
        // The build is keyed on the app's install time and the ROM's size, date and path.
        val romLength = rom.length()
        val inputs = "${context.packageManager.getPackageInfo(
            context.packageName, 0).lastUpdateTime}:" +
                "$romLength:${rom.lastModified()}:${rom.path}"
        /**
         * Rebuilds when the module is missing or the stored key is missing or differs, e.g. the
         * ROM was replaced or the app updated.
         */
        if (!(module.isFile && (if (builtFor.isFile) builtFor.readText() else "") == inputs)) {
            onBuild()
            // The key is dropped before building, so an interrupted build is redone.
            builtFor.delete()
            build(context, rom, dataDir, module)
            // Reached only if build did not throw, so the key always describes a finished module.
            builtFor.writeText(inputs)
        }
        return Game(rom, dataDir, save, module, settings)
    }

    class Failure(message: String) : Exception(message)

    // ---------------------------------------------------------------------------------------------

    fun dataDir(context: Context): File = File(context.filesDir, "tmc").apply { mkdirs() }

    /**
     * Copies the newest RetroArch save of this ROM into place, if the game has no save yet.
     * A failure only loses the import.
     */
    private fun importEmulatorSave(context: Context, rom: File, dst: File) {
        try {
            // An existing save is never overwritten.
            if (dst.exists()) return
            val dir = SaveRoot.coreSubDir(context, "retroarch", "saves")
            val bn = rom.nameWithoutExtension
            val n = "$bn.srm"
            val candidates = listOf(File(dir, "mGBA/$n"), File(dir, n))
                .filter { it.isFile && it.length() >= SAVE_SIZE }
            val src = candidates.maxByOrNull { it.lastModified() } ?: return
            dst.parentFile?.mkdirs()
            // Stage then rename, so a kill mid-copy never leaves a short save in place.
            val tmp = File("${dst.path}.part")
            // copyOf keeps exactly SAVE_SIZE bytes; a 9000-byte .srm is cut to its first 8192.
            tmp.writeBytes(src.readBytes().copyOf(SAVE_SIZE.toInt()))
            tmp.setLastModified(src.lastModified())
            // If the rename fails, no save is in place and the import is tried again on the next
            // launch.
            if (tmp.renameTo(dst)) Log.i(TAG, "copied the emulator's save ${src.path} -> ${dst.path}")
        } catch (t: Throwable) {
            Log.w(TAG, "save import failed: $t")
        }
    }

    private fun build(context: Context, rom: File, dataDir: File, module: File) {
        // The builder's symbols and headers, unpacked from the assets for this build only.
        val symbols = File(context.cacheDir, "tmcbuild")
        // Clears anything left by an earlier unpack before copying fresh assets.
        symbols.deleteRecursively()
        unpack(context.assets, "tmcbuild", symbols)

        // A module left from an earlier build must not count as this one's.
        module.delete()
        val lib = File(context.applicationInfo.nativeLibraryDir,
            "libminish_main.so")

        val started = android.os.SystemClock.elapsedRealtime()
        val err = try {
            TmcBuilder.build(
                rom.path,
                File(symbols, "symbols/minishcap.toml").path,
                File(symbols, "symbols/minishcap_reviewed.toml").path,
                File(symbols, "include").path,
                File(dataDir, "build").path,
                lib.path,
                module.path,
            )
        } finally {
            // Removed whether the build returns or throws.
            symbols.deleteRecursively()
        }
        // A build counts only if it reported no error and left the module behind.
        if (err != null || !module.isFile)
            throw Failure(err ?: "The game could not be built.")
        Log.i(TAG, "game built in ${android.os.SystemClock.elapsedRealtime() - started} ms " +
            "(${module.length()} bytes)")
    }

    /**
     * Copies the asset tree at [path] to [into]. An asset path that lists no children is a
     * file.
     */
    private fun unpack(am: AssetManager, path: String, into: File) {
        val children = am.list(path).orEmpty()
        // Assets are copied file by file, recursing through each directory.
        if (children.isEmpty()) {
            am.open(path).use { s -> into.outputStream().use { s.copyTo(it) } }
        } else {
            into.mkdirs()
            for (c in children) unpack(am, "$path/$c", File(into, c))
        }
    }
}
