package com.sytanex.nebulos.core.oracles

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.sytanex.nebulos.api.save.SaveRoot
import java.io.File
import org.beltenex.GameBuilder
import unnamed.CommonUtils
import unnamed.RecompSaveData

/**
 * Turns the user's ROM into what the port runs, inside the app's own data area: checks the dump,
 * links the saves directory, imports an emulator save and builds the game module.
 */
object OraclesFiles {

    /** Largest ROM accepted, 8 MiB. */
    private const val MAX_ROM = 8L * 1024 * 1024

    /** Size an emulator's save must have to be imported. */
    private const val SRAM_SIZE = 8L * 1024

    /** Thumbnail size, the Game Boy screen. */
    private const val WIDTH = 160
    /**
     * 160 × 144 = 23040 pixels, so a thumbnail source is 69120 bytes of RGB24.
     */
    private const val HEIGHT = 144

    /** Paths of a prepared game. */
    class Game(val id: String, val rom: File, val data: File, val saves: File, val module: File)

    /**
     * Its message is shown to the player.
     */
    class Failure(message: String) : Exception(message)

    private const val TAG = "OraclesFiles"

    /** The directory holding this plugin's game data. */
    fun dataDir(context: Context): File = File(context.filesDir, "oracles").also { it.mkdirs() }

    /**
     * Copies the newest 8 KiB emulator save of this ROM (mGBA, Gambatte, or the plain RetroArch save
     * directory) to [destination], unless that file already exists.
     *
     * The copy goes to a `.part` file first, with its mtime copied across, and is then renamed.
     */
    private fun importEmulatorSave(context: Context, rom: File, destination: File) {
        // An existing save is never overwritten, so an import happens at most once per
        // destination.
        if (destination.exists()) return
        // Any failure is only logged; preparing the game goes on without the import.
        runCatching {
            val roots = SaveRoot.coreSubDir(context, "retroarch", "saves")
            val name = "${rom.nameWithoutExtension}.srm"
            val candidates = sequenceOf(
                File(roots, "mGBA/$name"),
                File(roots, "Gambatte/$name"),
                File(roots, name),
            )
            // Only files of exactly 8 KiB count, and the newest one wins. With none, nothing is
            // imported.
            val source = candidates
                .filter { it.isFile && it.length() == SRAM_SIZE }
                .maxByOrNull { it.lastModified() }
                ?: return
            destination.parentFile?.mkdirs()
            val staging = File(destination.path + ".part")
            // A failed copy leaves at most the .part file, never a partial destination.
            source.copyTo(staging, overwrite = true)
            staging.setLastModified(source.lastModified())
            // If the rename fails, the destination stays absent, so the next launch tries again.
            if (staging.renameTo(destination)) Log.i(TAG, "copied the emulator's save ${source.path} -> ${destination.path}")
        }.exceptionOrNull()?.let { CommonUtils.logErrorThrowable("save import failed: ", it, TAG) }
    }

    /**
     * Everything needed to boot the game. The module is only rebuilt when its stamp no longer
     * matches; [onBuilding] runs just before a build.
     */
    fun prepare(context: Context, rom: File, onBuilding: () -> Unit): Game {
        if (!rom.isFile) throw Failure("The ROM was not found:\n${rom.path}")
        // The size is checked first, so at most 8 MiB is read into memory for hashing.
        if (rom.length() > MAX_ROM) throw Failure(OraclesRom.REFUSAL)

        val id = OraclesRom.game(rom.readBytes()) ?: throw Failure(OraclesRom.REFUSAL)
        val data = dataDir(context)
        // If linking fails, saves fall back to a plain directory inside the data directory.
        val saves = RecompSaveData.linkSaveDir(context, "oracles", data, "saves", "saves")
            ?: File(data, "saves").also {
                it.mkdirs()
                Log.w(TAG, "saves link failed: saves stay in ${it.path}")
            }
        // For game id "ages" this is saves/ages/sram.sav.
        importEmulatorSave(context, rom, File(saves, "$id/sram.sav"))
        val module = File(data, "$id/libgame.so")
        val witness = File(data, "$id/built-for.txt")

        /**
         * The stamp folds in the app's last update time and the ROM's size, timestamp and path, so
         * an updated app or a changed ROM rebuilds the module.
         */
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        val stamp = "${pkg.lastUpdateTime}:${rom.length()}:${rom.lastModified()}:${rom.path}"
        // Fresh only if the module exists and the witness text equals the stamp exactly. A missing
        // witness means a rebuild.
        val fresh = module.isFile && witness.takeIf { it.isFile }?.readText() == stamp
        if (!fresh) {
            onBuilding()
            // The witness is removed before building, so a failed or interrupted build leaves no
            // matching stamp and the next launch rebuilds.
            witness.delete()
            build(context, id, rom, module)
            // Reached only when build returned without throwing.
            witness.writeText(stamp)
        }

        return Game(id, rom, data, saves, module)
    }

    /** RGB24 to ARGB8888, top row first, written as a PNG. */
    fun writeThumbnail(rgb: File, png: File) {
        val bytes = rgb.readBytes()
        // A file of any other size is ignored, and no PNG is written.
        if (bytes.size != WIDTH * HEIGHT * 3) return
        val px = IntArray(WIDTH * HEIGHT) { i ->
            val o = i * 3
            (0xFF shl 24) or
                    ((bytes[o].toInt() and 0xFF) shl 16) or
                    ((bytes[o + 1].toInt() and 0xFF) shl 8) or
                    (bytes[o + 2].toInt() and 0xFF)
        }
        val bmp = Bitmap.createBitmap(px, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
    }

    /**
     * Unpacks the bundled build inputs into the cache and builds [module] from [rom] with the plan
     * for game [id]. Throws [Failure] with the builder's message when no module results.
     */
    private fun build(context: Context, id: String, rom: File, module: File) {
        // Leftovers from an earlier build are removed before unpacking.
        val stage = File(context.cacheDir, "oraclesbuild").also { it.deleteRecursively() }
        unpack(context.assets, "oraclesbuild", stage)

        module.parentFile?.mkdirs()
        // The old module is deleted, so the isFile check below reflects only this build.
        module.delete()
        val loader = File(context.applicationInfo.nativeLibraryDir, "liboracles_main.so")

        val started = SystemClock.elapsedRealtime()
        val failure = try {
            GameBuilder.build(
                rom.path,
                File(stage, "plan/$id.plan").path,
                File(stage, "include").path,
                loader.path,
                File(stage, "game.c").path,
                module.path,
            )
        } finally {
            // The staged inputs are removed whether or not the build succeeded.
            stage.deleteRecursively()
        }

        // A null result alone does not count as success; the module file must also exist.
        if (failure != null || !module.isFile) {
            throw Failure(failure ?: "The game could not be built.")
        }
        Log.i(TAG, "game built in ${SystemClock.elapsedRealtime() - started} ms (${module.length()} bytes)")
    }

    /** Copies the asset file or directory tree at [path] to [out]. */
    private fun unpack(manager: AssetManager, path: String, out: File) {
        val children = manager.list(path) ?: emptyArray()
        // An asset path with no children is copied as a single file.
        if (children.isEmpty()) {
            manager.open(path).use { input -> out.outputStream().use { input.copyTo(it, 8 * 1024) } }
            return
        }
        out.mkdirs()
        for (child in children) unpack(manager, "$path/$child", File(out, child))
    }
}
