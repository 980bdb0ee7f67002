package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import com.sytanex.nebulos.api.CoreDescriptor
import com.sytanex.nebulos.api.SubCore
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.menu.CoreSessionBase
import com.sytanex.nebulos.api.save.QuickState
import com.sytanex.nebulos.api.save.SaveRoot
import kotlinx.coroutines.channels.Channel
import java.io.File

// The library's own types and helpers that LibraryViewModel, LaunchCoroutine and the screen use.

/** One-off events from the view model to the screen. */
class EventChannel {
    val events = Channel<String>(Channel.BUFFERED)
    fun send(message: String) = events.trySend(message)
}

sealed interface HubScreenStatus {
    data object Loaded : HubScreenStatus
    data class Error(val hadFolder: Boolean) : HubScreenStatus
    data class Scanning(val target: ScanTarget) : HubScreenStatus
}

enum class ScanTarget { BIOS, ROMS }

data class GameIdSet(val ids: Set<Long>)

/** A collection open for editing: its name, its games and the name check's error. */
data class CollectionDraft(val id: Long, val name: String, val games: GameIdSet, val error: String?)

data class StorageInfo(val path: String, val freeBytes: Long)

/** A core that can run a game, with the variant (sub-core) picked for it. */
data class InstalledCore(val descriptor: CoreDescriptor, val variantId: String?) {
    val subCore: SubCore? get() = descriptor.subCores.firstOrNull { it.id == variantId }
}

typealias CoreSelection = InstalledCore

/** What the screen shows while a launch runs: "Starting <platform>..." once it is under way. */
data class LaunchStatus(val platform: String, val message: String)

data class RomFile(val path: String, val mode: String)

data class GameLocation(val romPath: String, val isRealFile: Boolean, val dataDir: String?)

object CoreCompatibility {
    /** A core accepts a game unless its check of the disc id / serial or of the title says otherwise. */
    fun supports(coreId: String, productCode: String?, title: String): Boolean =
        GameDetector.checkGame(coreId, productCode, title)

    /** A core with a check of its own that passes: it claims the game over a general core. */
    fun claims(coreId: String, productCode: String?, title: String): Boolean =
        (GameDetector.primaryCheckers.containsKey(coreId) || GameDetector.secondaryCheckers.containsKey(coreId)) &&
            supports(coreId, productCode, title)
}

/** Every registered core that lists the system, each variant as its own choice. */
fun coresForSystem(installed: List<CoreDescriptor>, system: System): List<InstalledCore> =
    installed.filter { system in it.systems }.flatMap { core ->
        listOf(InstalledCore(core, null)) + core.subCores.map { InstalledCore(core, it.id) }
    }

/** The first candidate that claims the game, else the first whose check passes, else the first candidate. */
fun pickCore(system: System, title: String, candidates: List<InstalledCore>, productCode: String?): InstalledCore? =
    candidates.firstOrNull { CoreCompatibility.claims(it.descriptor.id, productCode, title) }
        ?: candidates.firstOrNull { CoreCompatibility.supports(it.descriptor.id, productCode, title) } ?: candidates.firstOrNull()

data class SaveIndexEntry(val path: String, val slot: String, val valid: Boolean)

class SaveIndex(val entries: List<SaveIndexEntry>) {
    fun find(path: String?): SaveIndexEntry? = entries.firstOrNull { it.path == path }
}

/** The save index the game sessions keep beside the saves, one "path\tslot" line per game. */
fun loadSaveIndex(context: Context): SaveIndex? {
    val file = File(SaveRoot.current(context), "resume-index.txt")
    if (!file.isFile) return null
    return SaveIndex(file.readLines().mapNotNull { line ->
        val parts = line.split('\t')
        if (parts.size < 2) null else SaveIndexEntry(parts[0], parts[1], File(parts[0]).exists())
    })
}

/** Records [slot] as the game's latest save in the index, in place of the game's earlier line. */
fun noteSaveIndex(context: Context, path: String, slot: String) {
    runCatching {
        val file = File(SaveRoot.current(context), "resume-index.txt")
        val others = if (file.isFile) file.readLines().filter { it.substringBefore('\t') != path } else emptyList()
        file.writeText((others + "$path\t$slot").joinToString("\n"))
    }
}

data class StateFile(val slot: String, val file: File)

/** The newest state file [coreId]'s sessions keep for this game, named by its slot. */
fun latestStateFor(game: GameRecord, context: Context, coreId: String): StateFile? {
    val dir = CoreSessionBase.Companion.stateDir(context, coreId, game.path ?: game.root)
    return dir.listFiles()?.filter { it.isFile && it.name != "resume.pending" && it.name != QuickState.MARKER }
        ?.maxByOrNull { it.lastModified() }?.let { StateFile(it.nameWithoutExtension, it) }
}

fun locateGame(context: Context, game: GameRecord): GameLocation? {
    val path = game.path ?: return null
    val file = File(path)
    if (!file.exists()) return null
    return GameLocation(path, file.canRead(), null)
}

/** The game's file found again by name under the ROM folder, when its recorded path moved. */
fun findActualFile(context: Context, game: GameRecord): RomFile? {
    val recorded = File(game.path ?: game.root)
    if (recorded.exists()) return RomFile(recorded.path, if (recorded.canRead()) "real" else "fd")
    val romDir = AppPrefs(context).romDir() ?: return null
    return File(romDir).walkTopDown().firstOrNull { it.name == game.fileName }?.let { RomFile(it.path, "real") }
}

/** The game key the save folder uses for this game. */
fun resolveSaveRoot(context: Context, game: GameRecord): String? =
    SaveRoot.baseKey(game.path ?: game.root, game.isTitle)

fun readStorageInfo(app: Application): StorageInfo {
    val dir = SaveRoot.current(app)
    return StorageInfo(dir.path, dir.usableSpace)
}

fun useAppStorage(app: Application) {
    SaveRoot.clear(app)
}

/** Makes the folder the save root when it can hold the save layout and be written (SaveRoot.set checks it). */
fun canWriteTo(app: Application, folder: File): Boolean = SaveRoot.set(app, folder)

/** The file path of a picked document tree: "primary:Games" is <shared storage>/Games, "ABCD-1234:Games" /storage/ABCD-1234/Games. */
fun treePath(tree: Uri): String {
    val id = DocumentsContract.getTreeDocumentId(tree)
    val volume = id.substringBefore(':')
    val root = if (volume.equals("primary", ignoreCase = true)) Environment.getExternalStorageDirectory() else File("/storage/$volume")
    return File(root, id.substringAfter(':', "")).path
}

/** The system page where the user turns on all-files access for the app. */
fun allFilesAccessIntent(context: Context): Intent =
    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.packageName))

class NameCheck(val error: String)

object CommonFunctions {
    /** A collection name must not be blank nor used by another collection, compared as it is stored. */
    @JvmStatic
    fun checkName(name: String, others: List<Pair<Long, String>>, id: Long): NameCheck? = when {
        name.isBlank() -> NameCheck("ENTER A NAME")
        others.any { it.first != id && storedName(it.second).equals(storedName(name), ignoreCase = true) } -> NameCheck("THAT NAME IS TAKEN")
        else -> null
    }

    /** A collection name as it is stored: whitespace collapsed, cut to 24 characters. */
    fun storedName(name: String): String = name.replace(Regex("\\s+"), " ").trim().take(24).trim()
}
