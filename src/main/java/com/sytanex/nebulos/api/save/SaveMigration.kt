package com.sytanex.nebulos.api.save

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Migration of older save layouts into the current root:
 *  - legacy `<coreId>` folders (in the root and in `states`) are renamed to their
 *    [SaveRoot.coreFolder] names,
 *  - `files/states/<core>/<name>` folders move to `states/<core folder>/<save name>`,
 *    or to `_unmatched/<name>` when no save name is known for them,
 *  - the fallback root and every [register]ed old directory are merged into the root.
 *
 * Files are copied to a `.nebulos-part` file, verified by SHA-1 and only then deleted
 * from the source; a same-named destination with different content is never
 * overwritten — the newer file takes the real path, the other one is kept as a
 * `<name>.conflict-<ts>` sibling. A log is written to `.nebulos-migration.log` in the root.
 */
object SaveMigration {

    /** One registered old directory; [oldDir] resolves it (null = unavailable). */
    class Entry(val coreId: String, val label: String, val newSub: String, val oldDir: (Context) -> File?)

    data class Report(var moved: Int = 0, var identical: Int = 0, var conflicts: Int = 0, var failed: Int = 0, var unmatched: Int = 0) {
        /**
         * Failed and unmatched counts do not make a run count as changed.
         */
        val changed: Boolean get() = moved + conflicts + identical > 0
        override fun toString() = "moved=$moved identical=$identical conflicts=$conflicts failed=$failed unmatched=$unmatched"
    }

    private val entries = mutableListOf<Entry>()

    @JvmStatic
    @Synchronized
    fun register(coreId: String, label: String, newSub: String = "", oldDir: (Context) -> File?) {
        // Registering the same coreId and label again replaces the earlier entry.
        entries.removeAll { it.coreId == coreId && it.label == label }
        entries += Entry(coreId, label, newSub.trim('/'), oldDir)
    }

    fun registered(): List<Entry> = synchronized(this) { entries.toList() }

    /** [newSaveNameByVariant] maps a legacy state folder name to the current save folder name. */
    @JvmStatic
    @Synchronized
    fun run(context: Context, root: File, newSaveNameByVariant: Map<String, String>): Report {
        val report = Report()
        val logFile = File(root, ".nebulos-migration.log")
        val log = mutableListOf<String>()
        fun say(line: String) { log += "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())} $line" }
        runCatching {
            renameLegacyCoreFolders(root, report, ::say)
            // legacy states: routed by folder name into states/<core folder>/<save name>
            val statesRoot = File(context.filesDir, "states")
            for (coreDir in statesRoot.listFiles { f -> f.isDirectory }.orEmpty()) {
                for (sub in coreDir.listFiles { f -> f.isDirectory }.orEmpty()) {
                    val newName = newSaveNameByVariant[sub.name]
                    // With no save name, "abc" under core "x" goes to
                    // states/<coreFolder(x)>/_unmatched/abc.
                    val target = File(root, "states/${SaveRoot.coreFolder(coreDir.name)}/${newName ?: "_unmatched/${sub.name}"}")
                    if (newName == null) report.unmatched++
                    say("states ${coreDir.name}/${sub.name} -> ${target.relativeTo(root).path}")
                    mergeDir(sub, target, report, ::say)
                }
                // A core folder that still holds files after a failed merge is left in place.
                coreDir.delete()   // removed only if empty
            }
            statesRoot.delete()
            // previously unmatched states that now have a save name are moved into it
            for (coreDir in File(root, "states").listFiles { f -> f.isDirectory }.orEmpty()) {
                val unmatched = File(coreDir, "_unmatched").listFiles { f -> f.isDirectory }.orEmpty()
                for (variant in unmatched) {
                    // Variants that still have no save name stay under _unmatched for a later run.
                    val newName = newSaveNameByVariant[variant.name] ?: continue
                    say("states ${coreDir.name}/_unmatched/${variant.name} -> $newName")
                    mergeDir(variant, File(coreDir, newName), report, ::say)
                }
                File(coreDir, "_unmatched").delete()
            }
            // fallback root
            val fallback = SaveRoot.fallbackRoot(context)
            // Canonical paths are compared so that the same directory reached by a different path
            // is not merged into itself.
            if (fallback.isDirectory && fallback.canonicalPath != root.canonicalPath) {
                say("fallback ${fallback.path} -> root")
                mergeDir(fallback, root, report, ::say)
            }
            // registered old directories
            for (entry in registered()) {
                // An exception from the resolver is treated like an unavailable directory.
                val oldDir = runCatching { entry.oldDir(context) }.getOrNull() ?: continue
                if (!oldDir.isDirectory) continue
                val target = File(File(root, SaveRoot.coreFolder(entry.coreId)), entry.newSub)
                // Skips an old directory that is the root or lies inside it, and a target that
                // lies inside the old directory; merging either way would move files into their
                // own tree.
                if (inside(oldDir, root) || inside(target, oldDir)) continue
                say("${entry.coreId}: ${entry.label} ${oldDir.path} -> ${target.relativeTo(root).path}")
                mergeDir(oldDir, target, report, ::say)
            }
        }.onFailure {
            // An exception that stops the whole run counts as one failure; per-file errors are
            // counted inside mergeFile.
            report.failed++
            say("migration aborted: ${it.javaClass.simpleName}: ${it.message}")
        }
        // No log is written when nothing changed and nothing failed.
        if (report.changed || report.failed > 0) {
            log += "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())} summary $report"
            runCatching {
                if (logFile.length() > 256_000) logFile.delete()   // drop an oversized log
                logFile.parentFile?.mkdirs()
                // writeText replaces the file, so the log holds only this run's lines.
                logFile.writeText(log.joinToString("\n") + "\n")
            }
        }
        return report
    }

    /** Renames root/<coreId> and root/states/<coreId> to their [SaveRoot.coreFolder] names, merging if the target exists. */
    private fun renameLegacyCoreFolders(root: File, report: Report, say: (String) -> Unit) {
        for (parent in listOf(root, File(root, "states"))) {
            for (cid in SaveRoot.CORE_IDS.filter { it.isNotEmpty() }) {
                val oldDir = File(parent, cid)
                if (!oldDir.isDirectory) continue
                val newDir = File(parent, SaveRoot.coreFolder(cid))
                say("rename ${oldDir.relativeTo(root).path} -> ${newDir.relativeTo(root).path}")
                // A plain rename is tried first; if the target already exists or the rename fails,
                // the folder is merged file by file.
                if (newDir.exists() || !oldDir.renameTo(newDir)) mergeDir(oldDir, newDir, report, say)
            }
        }
    }

    fun mergeDir(src: File, dest: File, report: Report, say: (String) -> Unit) {
        for (file in src.listFiles().orEmpty()) {
            // Part files left by an interrupted copy are deleted, never migrated.
            if (file.name.endsWith(".nebulos-part")) {   // leftover partial copy
                file.delete(); continue
            }
            if (file.isDirectory) mergeDir(file, File(dest, file.name), report, say)
            else mergeFile(file, File(dest, file.name), report, say)
        }
        // The source directory stays if any file in it failed to move.
        src.delete()   // no-op unless empty
    }

    fun mergeFile(src: File, dest: File, report: Report, say: (String) -> Unit) {
        runCatching {
            if (!dest.exists()) {
                if (copyVerified(src, dest)) { src.delete(); report.moved++ }
                else { report.failed++; say("FAILED ${src.path}") }
                return
            }
            if (sameContent(src, dest)) { src.delete(); report.identical++; return }
            // divergent copies: the newer file takes the real path; the other one is kept
            // as a `.conflict-<ts>` sibling named by its own mtime.
            if (src.lastModified() > dest.lastModified()) {
                val stale = conflictName(dest, dest.lastModified())   // name the old dest by its mtime
                // The old destination is set aside before copying, so a failed copy can rename it
                // back and leave the real path as it was.
                if (!dest.renameTo(stale)) { report.failed++; say("FAILED to set aside ${dest.path}"); return }
                if (copyVerified(src, dest)) { src.delete(); report.conflicts++;
                    say("conflict ${dest.path}: newer migrated file wins, previous kept as ${stale.name}") }
                else { stale.renameTo(dest); report.failed++; say("FAILED ${src.path}") }
            } else {                                   // dest is newer-or-equal: keep it, stash the old copy
                // The stashed copy is named by the source's own mtime, not the destination's.
                val stale = conflictName(dest, src.lastModified())
                if (copyVerified(src, stale)) { src.delete(); report.conflicts++;
                    say("conflict ${dest.path}: root file kept, old copy stored as ${stale.name}") }
                else { report.failed++; say("FAILED ${src.path}") }
            }
        }.onFailure { report.failed++; say("FAILED ${src.path}: ${it.javaClass.simpleName} ${it.message}") }
    }

    fun conflictName(dest: File, srcMtime: Long): File {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(srcMtime))
        var candidate = File(dest.parentFile, "${dest.name}.conflict-$stamp")
        var n = 2
        // Repeated stamps get "-2", "-3" and so on until the name is free.
        while (candidate.exists()) {
            candidate = File(dest.parentFile, "${dest.name}.conflict-$stamp-$n")
            n++
        }
        return candidate
    }

    fun copyVerified(src: File, dest: File): Boolean {
        dest.parentFile?.mkdirs()
        val part = File(dest.parentFile, dest.name + ".nebulos-part")
        return try {
            src.inputStream().use { input -> part.outputStream().use { output ->
                input.copyTo(output, 64 * 1024)
                output.flush()
                runCatching { output.fd.sync() }   // persist before the rename; failures are ignored
            } }
            // The copy counts only if length and SHA-1 both match and the rename succeeds; any
            // other outcome returns false and the finally block removes the part file.
            if (part.length() == src.length() && sha1(part) == sha1(src)) {
                // The source mtime is kept, so later newer-or-older comparisons use the original
                // time.
                part.setLastModified(src.lastModified())
                part.renameTo(dest)
            } else false
        } finally {
            if (part.exists()) part.delete()
        }
    }

    /**
     * Files of different length are never hashed.
     */
    fun sameContent(a: File, b: File) = a.length() == b.length() && sha1(a) == sha1(b)

    private fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        val buf = ByteArray(64 * 1024)
        file.inputStream().use { while (true) { val n = it.read(buf); if (n <= 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun inside(dir: File, other: File): Boolean = runCatching {
        val d = dir.canonicalPath; val o = other.canonicalPath
        // The separator is appended so that "/a/bc" is not counted as inside "/a/b".
        d == o || d.startsWith(o + File.separator)
    }.getOrDefault(false)
}
