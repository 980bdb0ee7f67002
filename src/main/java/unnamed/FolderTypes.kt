package unnamed

import java.io.File
import java.io.FileFilter

// What EmulatorFileScanner's ROM and BIOS folder search works with.

enum class FolderKind { ROMS, BIOS }

data class FolderCandidate(@JvmField val path: String, @JvmField val fileCount: Int, @JvmField val truncated: Boolean)

sealed interface FolderMatch

object NoFolderMatch : FolderMatch

data class SingleFolderMatch(val candidate: FolderCandidate) : FolderMatch

data class MultipleFolderMatches(val candidates: List<FolderCandidate>) : FolderMatch

/** Folders never searched: system, app-data and build folders. */
object ExcludedDirs {
    @JvmField
    val names: Set<String> = setOf("android", "bios", "firmware", "keys", "system", "user", "users", "cache", "build", ".git")

    @JvmStatic
    fun isExcluded(name: String): Boolean = name.lowercase() in names || name.startsWith(".")
}

/** 6: folders only (the folder search); 7: every entry (the file search). */
class ScanFileFilter(private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean = if (kind == 6) file.isDirectory else true
}

/** 11: candidates with more matching files first; 12, 13: files by name. */
class ScanComparator(private val kind: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = if (kind == 11) {
        (b as FolderCandidate).fileCount.compareTo((a as FolderCandidate).fileCount)
    } else {
        (a as File).name.compareTo((b as File).name, ignoreCase = true)
    }
}

/** After the inner order, 0: complete counts before truncated ones; 1: the shorter path. */
class ChainedComparator(private val kind: Int, private val inner: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val first = inner.compare(a, b)
        if (first != 0) return first
        val x = a as FolderCandidate
        val y = b as FolderCandidate
        return if (kind == 0) x.truncated.compareTo(y.truncated) else x.path.length.compareTo(y.path.length)
    }
}

/** The folder search runs to its depth limit: it is never stopped early. */
class StopCondition(private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = false
}
