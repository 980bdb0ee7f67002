/*
 * Turns a picked ROM file into everything the native game needs: a checked copy, a module built
 * from it, a save folder and a data folder. prepare compares a stamp file against the current app
 * install and ROM file, and it repeats the whole identify, copy and build sequence when anything
 * is missing or has changed. build unpacks the recompiler from the app's assets and runs
 * GameBuilder while a second thread reports its progress. Files are written under a .part name and
 * renamed into place, and the stamp is written last, so an interrupted first launch is simply
 * repeated.
 */
package com.sytanex.nebulos.core.st

import android.content.Context
import android.content.res.AssetManager
import android.os.SystemClock
import android.util.Log
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytaza.st.GameBuilder
import java.io.File
import unnamed.CommonUtils
import unnamed.RecompSaveData

/**
 * The files the port runs from: a checked copy of the ROM, the game module
 * built from it on first launch, and the save.
 */
object StFiles {

    /**
     * Its message is the text the user sees, because StActivity shows it as the error.
     */
    class Failure(message: String) : Exception(message)

    /**
     * rom is the copy in the data folder, module the built library, save the port's own save, and
     * data the folder the game is pointed at.
     */
    class Game(
        val rom: File,
        val module: File,
        val save: File,
        val data: File,
    )

    private const val TAG = "StFiles"
    /**
     * 256 shl 20 is 268,435,456 bytes (256 MiB); larger files are refused before they are read
     * into memory.
     */
    private const val MAX_ROM = 256L shl 20

    /**
     * This is filesDir/st, created on every call so callers can write into it at once.
     */
    fun dataDir(context: Context): File =
        File(context.filesDir, "st").also { it.mkdirs() }

    /**
     * Everything from a ROM to a launchable module: identified, copied,
     * built, cached.
     */
    fun prepare(
        context: Context,
        rom: File,
        progress: (Float, String) -> Unit,
    ): Game {
        if (!rom.isFile) throw Failure("The ROM was not found:\n${rom.path}")
        val data = dataDir(context)
        // When the link cannot be made, saves go to a plain folder inside the data folder and
        // launch continues.
        val savesDir = RecompSaveData.linkSaveDir(context, "st", data, "saves", "saves")
            ?: File(data, "saves").also {
                it.mkdirs()
                Log.w(TAG, "saves link failed: saves stay in ${it.path}")
            }
        val module = File(data, "game/libst_game.so")
        val builtFor = File(data, "game/built-for.txt")
        val codeFile = File(data, "game/code.txt")
        // Compared with built-for.txt to detect an app update or a different or changed ROM file.
        val rebuilt = stampText(context, rom)

        // It is null until a first build has finished, which forces that build.
        var code = codeFile.takeIf(File::isFile)?.readText()?.trim()
        // Rebuilds unless the module, its stamp and the ROM copy all fit the picked ROM.
        if (code == null || !module.isFile || builtFor.takeIf(File::isFile)?.readText() != rebuilt ||
            !File(data, "rom/$code.nds").isFile
        ) {
            progress(0.02f, "First launch: reading the ROM")
            // The old stamp is removed first, so a build interrupted from here on is repeated at
            // the next launch.
            builtFor.delete()
            if (rom.length() > MAX_ROM) throw Failure("This file is too large to be a DS game.")
            val bytes = rom.readBytes()
            // match may zero part of the header in bytes, so the copy written below carries that
            // change.
            val identified = StRom.match(bytes) ?: throw Failure(StRom.refusal(bytes))
            code = identified.code
            val prepared = File(data, "rom/$code.nds")
            prepared.parentFile?.mkdirs()
            // The copy is written under a .part name and renamed, so the final name only ever
            // holds a complete copy.
            val partial = File(prepared.path + ".part")
            partial.writeBytes(bytes)
            if (!partial.renameTo(prepared)) throw Failure("Could not copy the ROM into the game's folder.")
            Log.i(TAG, "ROM ${identified.sha1} (${identified.config})" +
                if (identified.cleared) ", unused header area cleared in the copy" else "")
            build(context, prepared, identified.config, module, progress)
            // The code and the stamp are written only after build() returns without throwing, so
            // they never describe a failed build.
            codeFile.writeText(code)
            builtFor.writeText(rebuilt)
        }

        // For example, config bkip1 gives code bkip, so its save is bkip.sav and its ROM copy is
        // rom/bkip.nds, the same names config bkip uses.
        val save = File(savesDir, "$code.sav")
        importEmulatorSave(context, rom, save)

        return Game(
            rom = File(data, "rom/$code.nds"),
            module = module,
            save = save,
            data = data,
        )
    }

    private fun build(
        context: Context,
        rom: File,
        config: String,
        module: File,
        progress: (Float, String) -> Unit,
    ) {
        // The recompiler's files are unpacked fresh for every build, into a folder that the
        // finally block removes again.
        val dir = File(dataDir(context), "stbuild")
        val workDir = File(context.cacheDir, "stbuild-work")
        dir.deleteRecursively()
        unpack(context.assets, "stbuild", dir)
        val picked = File(dir, "configs/$config")
        // configs/<config> becomes the folder's config, and the other configs stay there until the
        // folder is deleted.
        if (!picked.renameTo(File(dir, "config")))
            throw Failure("The recompiler's file for this release is missing.")

        module.parentFile?.mkdirs()
        // Any old module is removed, so the isFile check after the build reflects this build only.
        module.delete()
        val started = SystemClock.elapsedRealtime()
        var done = false
        // Feeds the builder's progress to the loading screen while the build runs.
        val poller = Thread {
            while (!done) {
                val p = GameBuilder.progress()
                // Maps the builder's 0 to 100 onto 0.05 to 0.98 of the bar; for example, p = 50
                // gives 0.5 × 0.93 + 0.05 = 0.515.
                progress(p / 100f * 0.93f + 0.05f, "First launch: building the game ($p%)")
                try {
                    Thread.sleep(300)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        // A daemon thread, so it cannot keep the process alive.
        poller.isDaemon = true
        poller.start()
        val error = try {
            GameBuilder.build(
                rom.path, dir.path, module.path, workDir.path,
                null,
                true,
            )
        } finally {
            done = true
            // interrupt() cuts the 300 ms sleep short, so the poller stops without waiting it out.
            poller.interrupt()
            // The unpacked recompiler and its work folder go, on failure too.
            dir.deleteRecursively()
            workDir.deleteRecursively()
        }
        // build returns an error text or null, and only null together with an existing module file
        // counts as success.
        if (error != null || !module.isFile)
            throw Failure(error ?: "The game could not be built.")
        Log.i(TAG, "game built in ${SystemClock.elapsedRealtime() - started} ms " +
            "(${module.length()} bytes)")
    }

    /** Copies the asset file or folder tree at [path] to [dest]. */
    private fun unpack(manager: AssetManager, path: String, dest: File) {
        // list gives no children for a plain file, so an empty result is copied as a file, while a
        // folder recurses into each child.
        val children = manager.list(path) ?: emptyArray()
        if (children.isEmpty()) {
            manager.open(path).use { input ->
                dest.outputStream().use { input.copyTo(it, 8192) }
            }
            return
        }
        dest.mkdirs()
        children.forEach { unpack(manager, "$path/$it", File(dest, it)) }
    }

    /** Changes when the app is updated or the picked ROM file changes. */
    private fun stampText(context: Context, rom: File): String {
        val updated = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        // The stamp has the form update time : length : modified time : path, and a change in any
        // part forces a rebuild.
        return "$updated:${rom.length()}:${rom.lastModified()}:${rom.path}"
    }

    /**
     * Copies the emulator's existing save file in once, when the port has
     * no save of its own yet.
     */
    private fun importEmulatorSave(context: Context, rom: File, libst: File) {
        // Returns at once when the port already has a save, so this never overwrites one.
        if (libst.exists()) return
        runCatching {
            // The emulator's save is found by the picked file's name, so game.nds pairs with
            // game.sav.
            val emulator = File(
                SaveRoot.coreSubDir(context, "watermelonds", "saves"),
                rom.nameWithoutExtension + ".sav",
            )
            // A missing or empty file is skipped; because runCatching is inline, this return
            // leaves importEmulatorSave.
            if (!emulator.isFile || emulator.length() == 0L) return
            libst.parentFile?.mkdirs()
            val partial = File(libst.path + ".part")
            // The save is copied to a .part file and renamed, like the ROM copy; any error is only
            // logged and launch continues.
            emulator.copyTo(partial, overwrite = true)
            if (partial.renameTo(libst))
                Log.i(TAG, "copied the emulator's save ${emulator.path} -> ${libst.path}")
        }.onFailure { CommonUtils.logErrorThrowable("save import failed: ", it, TAG) }
    }
}
