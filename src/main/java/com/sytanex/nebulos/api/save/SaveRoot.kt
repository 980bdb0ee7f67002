/*
 * Picks the folder that holds every emulator's save data and names per-game subfolders inside it.
 * The root is resolved in order: a path adopted from an intent extra, a path kept in a pointer
 * file under the app's files directory, then a "savedata" fallback beside it. A launching screen
 * stamps the root and game key onto an intent so the started activity adopts the same folder. Game
 * keys come from ROM names, made unique by size and content hash, kept in a key table file whose
 * lookups are cached until it changes. File writes go through writeAtomic.
 */
package com.sytanex.nebulos.api.save

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import unnamed.AndroidUtils

object SaveRoot {
  const val POINTER_FILE = "savedata_root.txt"
  const val FOLDER_NAME = "_Nebulos"
  const val LEGACY_FOLDER_NAME = "_nebulos-save-data"
  const val EXTRA_ROOT = "nebulos.saveRoot"
  const val EXTRA_GAME_KEY = "nebulos.gameKey"
  const val CORE_SUFFIX = "-core"
  const val UNMATCHED = "_unmatched"

  val CORE_IDS =
      listOf(
          "retroarch",
          "",
          "dolphin",
          "primehack",
          "cemu",
          "eden",
          "azahar",
          "watermelonds",
          "",
          "dusklight",
          "shipwright",
          "twoship",
          "",
          "",
          "",
          "oracles",
          "",
          "zelda2",
          "",
          "",
      )

  /**
   * Written by adopt and set, read by current and gameKey; volatile so other threads see the
   * latest value.
   */
  @Volatile private var adoptedRoot: File? = null
  @Volatile private var adoptedKey: String? = null

  @JvmStatic
  fun adopt(intent: Intent?) {
    // A missing or blank root extra returns before the key is touched, so a game key sent without
    // a root is ignored.
    val path = intent?.getStringExtra(EXTRA_ROOT)?.takeIf { it.isNotBlank() } ?: return
    // An unusable path keeps any earlier adopted root, yet the key below is still replaced,
    // possibly by null.
    File(path).takeIf { usable(it) }?.let { adoptedRoot = it }
    adoptedKey = intent.getStringExtra(EXTRA_GAME_KEY)?.takeIf { it.isNotBlank() }
  }

  const val README = "README.txt"
  const val GAMEKEYS_FILE = "gamekeys.tsv"

  /**
   * getExternalFilesDir can return null when external storage is unavailable; the pointer file,
   * fallback root and key table then all move to internal storage together.
   */
  private fun base(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

  fun pointerFile(context: Context): File = File(base(context), POINTER_FILE)

  fun fallbackRoot(context: Context): File = File(base(context), "savedata")

  fun gameKeysFile(context: Context): File = File(base(context), GAMEKEYS_FILE)

  /**
   * True whenever neither an adopted nor a persisted root was usable, since current then returns
   * this same path.
   */
  fun isFallback(context: Context): Boolean =
      current(context).absolutePath == fallbackRoot(context).absolutePath

  /**
   * A missing file, a read failure or whitespace-only content all yield null.
   */
  fun persisted(context: Context): String? =
      runCatching { pointerFile(context).takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null } }
          .getOrNull()

  @JvmStatic
  fun current(context: Context): File {
    adoptedRoot?.takeIf { usable(it) }?.let {
      return it
    }
    (context as? Activity)?.intent?.let { adopt(it) }
    // Checked again after adopting from the activity's own intent, so a started activity gets the
    // stamped root without calling adopt itself.
    adoptedRoot?.takeIf { usable(it) }?.let {
      return it
    }
    persisted(context)?.let { path ->
      File(path).takeIf { usable(it) }?.let {
        return it
      }
    }
    // The fallback is created but not checked, so current always returns a folder.
    return fallbackRoot(context).apply { mkdirs() }
  }

  /**
   * Creates at most one missing level: for a/b/_Nebulos with b missing, mkdirs is never tried and
   * the folder is rejected.
   */
  private fun usable(folder: File): Boolean =
      folder.isDirectory || (folder.parentFile?.isDirectory == true && runCatching { folder.mkdirs() }.getOrDefault(false))

  fun set(context: Context, folder: File): Boolean {
    // The pointer file is written only after the layout succeeds, and adoptedRoot changes only
    // when that write succeeds; on false the earlier state stays.
    if (!ensureLayout(folder)) return false
    val ok =
        runCatching {
              writeAtomic(pointerFile(context), folder.absolutePath.toByteArray(Charsets.UTF_8))
            }
            .isSuccess
    if (ok) adoptedRoot = folder
    return ok
  }

  fun clear(context: Context) {
    // Only the pointer and the adopted root are dropped; adoptedKey and the folder's contents
    // stay.
    runCatching { pointerFile(context).delete() }
    adoptedRoot = null
  }

  fun ensureLayout(folder: File): Boolean =
      runCatching {
            // return is non-local from the inline lambda, so it returns false from ensureLayout
            // itself.
            if (!folder.isDirectory && !folder.mkdirs()) return false
            File(folder, "states").mkdirs()
            val readme = File(folder, README)
            // Written only when missing, so an existing README is kept even if readmeText changes.
            if (!readme.exists()) writeAtomic(readme, readmeText().toByteArray(Charsets.UTF_8))
            folder.canWrite()
          }
          .getOrDefault(false)

  @JvmStatic
  fun coreFolder(core: String): String {
    val safe = sanitizeSegment(core)
    // The suffix is added only when absent, so "dolphin" and "dolphin-core" map to the same
    // folder.
    return if (safe.endsWith(CORE_SUFFIX)) safe else safe + CORE_SUFFIX
  }

  @JvmStatic
  fun coreDir(context: Context, core: String): File =
      File(current(context), coreFolder(core)).apply { mkdirs() }

  @JvmStatic
  fun coreSubDir(context: Context, core: String, sub: String): File =
      File(coreDir(context, core), sub.trim('/')).apply { mkdirs() }

  private val BAD = Regex("")

  @JvmStatic
  fun sanitizeSegment(segment: String): String {
    var out = BAD.replace(segment, "_")
    out = Regex("").replace(out, " ").trim().trim('.').trim()
    if (out.length > 100) out = out.take(100).trim()
    // Empty results fall back to "game", and the reserved UNMATCHED name is altered so no game
    // folder can take it.
    if (out.isEmpty()) out = "game"
    if (out == UNMATCHED) out = "unmatched_"
    return out
  }

  // Hashes the file length plus at most its first MiB.
  fun quickHash(file: File): String =
      runCatching {
            val digest = MessageDigest.getInstance("SHA-1")
            // Length goes in first, so two files sharing the same first MiB but differing in size
            // hash differently.
            digest.update(file.length().toString().toByteArray())
            val buf = ByteArray(1 shl 20)
            file.inputStream().use { input ->
              var n = 0
              // read may return fewer bytes than asked, so the loop keeps filling until the buffer
              // is full or the stream ends.
              while (n < buf.size) {
                val r = input.read(buf, n, buf.size - n)
                if (r <= 0) break
                n += r
              }
              digest.update(buf, 0, n)
            }
            digest.digest().joinToString("") { "".format(it) }
          }
          .getOrDefault("")

  // Drops a short alphanumeric extension (1 to 5 characters) after the last dot.
  private fun stripExtension(name: String): String {
    val dot = name.lastIndexOf('.')
    // No dot, or only a leading dot as in ".config", keeps the name whole; "Game.v1.2.iso" becomes
    // "Game.v1.2", while "Game.backup" stays because its extension has six letters.
    if (dot <= 0) return name
    val ext = name.substring(dot + 1)
    return if (ext.length in 1..5 && ext.all { it.isLetterOrDigit() }) name.substring(0, dot) else name
  }

  @JvmStatic
  fun baseKey(path: String, isDirectory: Boolean): String {
    val file = File(path)
    val raw =
        if (isDirectory) file.name
        else {
          // A file with the extension checked here inside a folder named "code" takes its
          // grandparent's name instead of its own.
          if (file.extension.equals("", ignoreCase = true) && file.parentFile?.name == "code") {
            file.parentFile?.parentFile?.name ?: file.name
          } else {
            stripExtension(file.name)
          }
        }
    return sanitizeSegment(raw)
  }

  class KeyInput(
      val path: String,
      val isDir: Boolean,
      val size: Long,
      val contentHash: () -> String = { "" },
  )

  // Keeps remembered keys that still fit their base name, then gives every other input the first free
  // candidate: the bare name, the name with its size, the name with size and content hash, or a numbered one.
  @JvmStatic
  fun assignKeys(
      inputs: List<KeyInput>,
      remembered: Map<String, String> = emptyMap(),
  ): Map<String, String> {
    // Duplicate paths collapse to one entry; nameCounts compares base names ignoring case.
    val bases = inputs.associate { it.path to baseKey(it.path, it.isDir) }
    val nameCounts = bases.values.groupingBy { it.lowercase() }.eachCount()
    val result = LinkedHashMap<String, String>()
    val used = HashSet<String>()

    // Inputs sharing both base name and size, which a size tag alone cannot tell apart, so they
    // skip to the hashed form.
    val collisionPaths =
        inputs
            .groupBy { bases.getValue(it.path).lowercase() to it.size }
            .filterValues { it.size > 1 }
            .values
            .flatten()
            .map { it.path }
            .toSet()

    // Sorting by path makes the outcome independent of input order; a remembered key is kept only
    // while it still derives from the current base name, so a renamed ROM loses its old key, and
    // of two paths remembering the same key only the first keeps it.
    inputs.sortedBy { it.path }.forEach { input ->
      val base = bases.getValue(input.path)
      val rem = remembered[input.path] ?: return@forEach
      if (rem == base || rem.startsWith("$base [")) {
        if (used.add(rem.lowercase())) result[input.path] = rem
      }
    }

    inputs.sortedBy { it.path }.forEach { input ->
      if (input.path in result) return@forEach
      val base = bases.getValue(input.path)
      // Example: two "Zelda" files of sizes 1024 and 2048 fail the bare name (count 2) and become
      // "Zelda [400]" and "Zelda [800]".
      val sizeTag = "$base [${java.lang.Long.toHexString(input.size)}]"
      val chain =
          buildList {
            if (nameCounts.getValue(base.lowercase()) == 1) add(base)
            if (input.path !in collisionPaths) add(sizeTag)
            // contentHash is called for every input not kept from memory, even when an earlier
            // candidate wins.
            add("$base [${java.lang.Long.toHexString(input.size)}-${input.contentHash().take(8)}]")
          }
      val pick =
          chain.firstOrNull { used.add(it.lowercase()) } ?: run {
            var n = 2
            while (!used.add("${chain.last()}-$n".lowercase())) n++
            "${chain.last()}-$n"
          }
      result[input.path] = pick
    }
    return result
  }

  @JvmStatic
  fun writeAtomic(file: File, bytes: ByteArray) = writeAtomic(file) { it.write(bytes) }

  // Writes to a temporary sibling file first and renames it over the target.
  @JvmStatic
  fun writeAtomic(file: File, block: (OutputStream) -> Unit) {
    file.parentFile?.mkdirs()
    // The temp file sits beside the target so the rename stays on one filesystem.
    val tmp = File(file.parentFile, "${file.name}.nebulos-part")
    try {
      FileOutputStream(tmp).use {
        block(it)
        it.flush()
        // Syncing is best effort; its failure is ignored.
        runCatching { it.fd.sync() }
      }
      // If the first rename fails, the target is deleted and the rename retried; an IOException
      // follows a second failure, and the target is then gone.
      if (!tmp.renameTo(file)) {
        file.delete()
        if (!tmp.renameTo(file)) throw IOException("rename failed: $file")
      }
    } finally {
      // Removes a leftover temp file after any failure; after a successful rename it no longer
      // exists.
      if (tmp.exists()) tmp.delete()
    }
  }

  fun readmeText(): String =
      """
Nebulos save data
=================

This folder holds ALL of your game save data and save states from every emulator inside Nebulos.
It is meant to be portable: to move your progress to another device, copy this whole folder
("_Nebulos") into the ROMs folder of the new device (or anywhere on its internal storage / SD card),
then start Nebulos. Nebulos looks for this folder by name on every start and uses it automatically.

Layout
  states/<core>-core/<game>/slotN save states made from the Nebulos in-game menu (slotN.png = thumbnail)
  <core>-core/...                    each emulator's own save data (memory cards, battery saves, NAND saves, native states)
  .nebulos-migration.log          log of data moved here from older Nebulos storage

Notes
  - Game names are the ROM file names without extension, so the same ROM keeps its saves on every device.
  - Close Nebulos and any running game before copying, moving or deleting this folder.
  - NOT stored here (they are not save data and are big or device specific): shader / pipeline caches, logs,
    emulator settings, keys, firmware, BIOS files and downloaded GPU drivers.
  - Do not rename this folder: Nebulos finds it by its exact name.

"""
          .trimIndent()

  fun refreshGameKeys(context: Context, inputs: List<KeyInput>): Map<String, String> {
    val file = gameKeysFile(context)
    val remembered =
        runCatching {
              if (file.isFile)
                  file
                      .readLines()
                      .mapNotNull { line ->
                        val idx = line.split(*charArrayOf())
                        // Lines that do not split into exactly two parts are skipped; for a
                        // repeated path the later line wins.
                        if (idx.size == 2) idx[0] to idx[1] else null
                      }
                      .toMap()
              else null
            }
            .getOrNull()
    val keys = assignKeys(inputs, remembered ?: emptyMap())
    // Rows are sorted by path and cover only the current inputs, so paths no longer passed in drop
    // out of the table.
    val body = keys.entries.sortedBy { it.key }.joinToString("\n") { (p, k) -> "$p\t$k" }
    // Writing only on change leaves the modification time alone, so lookupKey does not reload
    // needlessly; a failed write is swallowed and the keys are still returned.
    if (runCatching { file.readText() }.getOrNull() != body) {
      runCatching { writeAtomic(file, body.toByteArray(Charsets.UTF_8)) }
    }
    return keys
  }

  @JvmStatic
  fun gameKey(context: Context, path: String): String {
    // An adopted key wins for any path; without a table entry the bare base name is used, with no
    // disambiguation.
    adoptedKey?.let {
      return it
    }
    val file = gameKeysFile(context)
    lookupKey(file, path)?.let {
      return it
    }
    return baseKey(path, File(path).isDirectory)
  }

  /**
   * These cache fields are only touched inside the synchronized lookupKey; a stamp of -1 forces
   * the first load.
   */
  private var tableFile: String? = null

  private var tableStamp = -1L

  private var table: Map<String, String> = emptyMap()

  // Reloads the key table only when the file path or its modification time changes.
  @Synchronized
  private fun lookupKey(file: File, path: String): String? {
    if (!file.isFile) return null
    if (tableFile != file.path || tableStamp != file.lastModified()) {
      table =
          runCatching {
                file
                    .readLines()
                    .mapNotNull { line ->
                      val idx = line.split(*charArrayOf())
                      if (idx.size == 2) idx[0] to idx[1] else null
                    }
                    .toMap()
              }
              .getOrDefault(emptyMap())
      tableFile = file.path
      tableStamp = file.lastModified()
    }
    return table[path]
  }

  @JvmStatic
  fun statesDir(context: Context, core: String, gameKey: String): File =
      File(current(context), "states/${coreFolder(core)}/${sanitizeSegment(gameKey)}").apply { mkdirs() }

  fun legacyHash(fileId: String): String =
      MessageDigest.getInstance("SHA-1")
          .digest(fileId.toByteArray(Charsets.UTF_8))
          .joinToString("", "", "") { "".format(it) }
          .take(16)

  @JvmStatic
  fun stamp(context: Context, intent: Intent, gameKey: String?): Intent {
    // Resolving the root here may create the fallback folder; a null key leaves any existing key
    // extra in place.
    intent.putExtra(EXTRA_ROOT, current(context).absolutePath)
    if (gameKey != null) intent.putExtra(EXTRA_GAME_KEY, gameKey)
    return intent
  }

  fun sizeLabel(bytes: Long): String =
      when {
        bytes < 1024 -> "$bytes"
        bytes < 1024 * 1024 -> "${bytes / 1024}"
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "", bytes / (1024.0 * 1024))
        else -> String.format(Locale.ROOT, "", bytes / (1024.0 * 1024 * 1024))
      }

  /**
   * capped is true when the walk ran out of its entry budget, so the counts are partial.
   */
  data class Stats(
      val files: Int,
      val bytes: Long,
      val lastModified: Long,
      val dataFiles: Int,
      val capped: Boolean = false,
  )

  // Walks the tree visiting at most [limit] entries; the result is capped when that budget runs out.
  fun stats(folder: File, limit: Int = 20000): Stats {
    var files = 0
    var dataFiles = 0
    var bytes = 0L
    var newest = 0L
    var budget = limit

    fun walk(dir: File, top: Boolean) {
      // Unreadable or non-directory entries return no list and are skipped silently.
      val children = dir.listFiles() ?: return
      for (f in children) {
        // Every entry, directories included, spends budget; with limit 2 and three files, the
        // third drives budget to -1 and the result is capped, while exactly two entries are not.
        if (--budget < 0) break
        if (f.isDirectory) {
          walk(f, false)
        } else {
          files++
          bytes += f.length()
          // The newest time covers all files, including the README, dotfiles and temp files.
          if (f.lastModified() > newest) newest = f.lastModified()
          // Only the README at the top level is excluded from dataFiles; one with that name deeper
          // down still counts.
          if (!top || f.name != README) {
            val n = f.name
            if (!n.startsWith(".") && !AndroidUtils.fileNameMatches(f, ".nebulos-part", false)) {
              dataFiles++
            }
          }
        }
      }
    }

    walk(folder, true)
    return Stats(files, bytes, newest, dataFiles, budget < 0)
  }
}
