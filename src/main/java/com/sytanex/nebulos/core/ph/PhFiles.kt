/*
 * Turns the ROM path the user picked into a Game that holds the stored ROM copy, the built module,
 * the save file and the data folder. prepare reuses an earlier build only when code.txt, the
 * module, the stored ROM and a stamp of the app update time and the ROM's size, date and path all
 * match. Otherwise it reads and identifies the ROM through PhRom, stores it under its game code
 * and runs build, writing code.txt and built-for.txt only afterwards. build unpacks the builder's
 * assets and runs GameBuilder while a daemon thread polls progress, then deletes its work folders.
 * Progress reaches the caller through report, and errors through Failure.
 */
package com.sytanex.nebulos.core.ph

import android.content.Context
import android.content.res.AssetManager
import android.os.SystemClock
import android.util.Log
import com.sytanex.nebulos.api.save.SaveRoot
import com.lorlebex.ph.GameBuilder
import java.io.File
import java.io.FileOutputStream
import unnamed.CommonUtils
import unnamed.RecompSaveData

/**
 * Prepares the game: checks the user's ROM dump, copies it into the data folder and, on the
 * first launch, builds the per-ROM module from it on the device. Later launches reuse it.
 */
object PhFiles {

    private const val TAG = "PhFiles"

    /**
     * Its message is meant for the user; PhActivity shows it unchanged.
     */
    class Failure(message: String) : Exception(message)

    /** Largest file that is still taken for a ROM (256 MiB). */
    private const val MAX_ROM = 256L * 1024 * 1024

    private const val wrongRom =
        "This is not a supported dump of Phantom Hourglass.\n\n" +
            "The port needs the USA or Europe release (clean, or with the D-pad patch)."

    /**
     * rom is the stored copy under the data folder, not the file the user picked.
     */
    class Game(
        val rom: File,
        val module: File,
        val save: File,
        val data: File,
    )

    /**
     * Always starts fresh: the config folder is re-unpacked and the old module deleted, so a
     * failed build leaves no module and the next launch rebuilds.
     */
    private fun build(context: Context, rom: File, module: File, report: (Float, String) -> Unit) {
        val config = File(dataDir(context), "phbuild")
        val scratch = File(context.cacheDir, "phbuild-work")
        config.deleteRecursively()
        unpack(context.assets, "phbuild", config)
        module.parentFile?.mkdirs()
        module.delete() // a half .so from an interrupted build must never persist
        val started = SystemClock.elapsedRealtime()
        var done = false
        // Reports the builder's progress until the build has returned.
        val thread = Thread {
            while (!done) {
                val percent = GameBuilder.progress()
                // Maps the builder's 0–100 percent onto 0.05–0.98 of the bar, after prepare's 0.02
                // step; for example, 50% gives 0.05 + 0.465 = 0.515.
                report(
                    0.05f + 0.93f * (percent / 100f),
                    "First launch: building the game ($percent%)",
                )
                try {
                    // Polls every 300 ms; the interrupt in the finally block wakes it, so it stops
                    // right after the build returns.
                    Thread.sleep(300)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply {
            isDaemon = true
            start()
        }
        /**
         * A non-null result is taken as the error message.
         */
        val error = try {
            GameBuilder.build(
                rom.path,
                config.path,
                module.path,
                scratch.path,
                null,
                true,
            )
        } finally {
            // finally runs on success and on exceptions, so the poller stops and the temporary
            // folders go even if build throws.
            done = true
            thread.interrupt()
            // Remove the unpacked build files and the work folder.
            config.deleteRecursively()
            scratch.deleteRecursively()
        }
        /**
         * A missing module counts as failure even when no message came back.
         */
        if (error != null || !module.isFile) {
            throw Failure(error ?: "The game could not be built.")
        }
        Log.i(TAG, "game built in ${SystemClock.elapsedRealtime() - started} ms (${module.length()} bytes)")
    }

    /**
     * Copies the emulator's save for this ROM once, when the port has no save yet.
     * The source is copied, never moved.
     */
    private fun importEmulatorSave(context: Context, rom: File, save: File) {
        // An existing port save is never overwritten, so the import happens at most once per save
        // file.
        if (save.exists()) return
        // Any error, such as an unreadable source, is logged and the game starts without the
        // import.
        runCatching {
            val source = File(
                com.sytanex.nebulos.api.save.SaveRoot
                    .coreSubDir(context, "watermelonds", "saves"),
                rom.nameWithoutExtension + ".sav",
            )
            // The source is found by the user's ROM file name, so game.nds looks for game.sav; a
            // missing or empty file means there is nothing to import.
            if (!source.isFile || source.length() == 0L) return
            save.parentFile?.mkdirs()
            // Copying to .part and renaming means a half-copied save never appears under the final
            // name.
            val part = File(save.path + ".part")
            source.copyTo(part, overwrite = true)
            if (part.renameTo(save)) {
                Log.i(TAG, "copied the emulator's save ${source.path} -> ${save.path}")
            }
        }.onFailure { CommonUtils.logFailure("save import failed: ", it, TAG) }
    }

    /**
     * Changes when the app is updated or the ROM's size, modification time or path changes, and
     * any change forces a rebuild in prepare.
     */
    private fun stampText(context: Context, rom: File): String =
        "${context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime}" +
            ":${rom.length()}:${rom.lastModified()}:${rom.path}"

    /**
     * AssetManager.list returns no children for a file, so an empty list is copied as a file,
     * while a folder is recreated and walked recursively.
     */
    private fun unpack(assets: AssetManager, from: String, to: File) {
        val children = assets.list(from) ?: emptyArray()
        if (children.isEmpty()) {
            assets.open(from).use { input -> FileOutputStream(to).use { output -> input.copyTo(output) } }
            return
        }
        to.mkdirs()
        for (child in children) unpack(assets, "$from/$child", File(to, child))
    }

    /**
     * Creates the folder on each call, so callers can write into it directly.
     */
    fun dataDir(context: Context): File = File(context.filesDir, "ph").apply { mkdirs() }

    fun prepare(
        context: Context,
        rom: File,
        report: (Float, String) -> Unit,
    ): Game {
        if (!rom.isFile) throw Failure("The ROM was not found:\n${rom.path}")

        // Saves go to a linked folder; if the link fails they stay in the data folder.
        val data = dataDir(context)
        val saveDir = RecompSaveData.linkSaveDir(context, "ph", data, "saves", "saves")
            ?: File(data, "saves").also {
                it.mkdirs()
                Log.w(TAG, "saves link failed: saves stay in ${it.path}")
            }
        val module = File(data, "game/libph_game.so")
        val stampFile = File(data, "game/built-for.txt")
        val codeFile = File(data, "game/code.txt")
        val stamp = stampText(context, rom)

        // All four checks must pass; for example, a changed ROM date alters the stamp and triggers
        // a full re-read and rebuild.
        var code = codeFile.takeIf { it.isFile }?.readText()?.trim()
        val built = code != null && module.isFile &&
            stampFile.takeIf { it.isFile }?.readText() == stamp &&
            File(data, "rom/${code}.nds").isFile

        if (!built) {
            report(0.02f, "First launch: reading the ROM")
            // Removing the stamp first means an interrupted run cannot look finished on the next
            // launch.
            stampFile.delete()
            // The size is checked before readBytes, so an oversized file is rejected without being
            // loaded into memory.
            if (rom.length() > MAX_ROM) throw Failure(wrongRom)

            // A dump that only matches with its unused header area cleared is stored cleared.
            val bytes = rom.readBytes()
            // match zeroes bytes 0x200 up to 0x4000 of this array in place when only the cleared
            // hash matches, so writeBytes below stores the cleared version.
            val identity = PhRom.match(bytes) ?: throw Failure(wrongRom)
            code = identity.code

            val store = File(data, "rom/${code}.nds").apply { parentFile?.mkdirs() }
            // Writing to .part and renaming keeps a partial ROM copy from ever sitting at the
            // final path.
            val part = File(store.path + ".part")
            part.writeBytes(bytes)
            if (!part.renameTo(store)) {
                throw Failure("Could not copy the ROM into the game's folder.")
            }
            val note = if (identity.cleared) ", unused header area cleared in the copy" else ""
            Log.i(TAG, "ROM ${identity.sha1} (${code})$note")

            // The build reads the stored copy, not the user's file.
            build(context, store, module, report)
            // build throws on failure, so the code and the stamp are written only after a
            // successful build.
            codeFile.writeText(code)
            stampFile.writeText(stamp)
        }

        // Non-null: on the reuse path the built check required it, and otherwise it was set from
        // the match.
        val romCode = code!!
        val save = File(saveDir, "${romCode}.sav")
        // Runs on every launch, but does nothing once the save exists.
        importEmulatorSave(context, rom, save)
        return Game(
            rom = File(data, "rom/${romCode}.nds"),
            module = module,
            save = save,
            data = data,
        )
    }
}
