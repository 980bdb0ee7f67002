package unnamed

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import com.sytanex.nebulos.api.CoreRegistry
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

// LibraryViewModel's background work: scans, folder searches, cores and launch bookkeeping.

internal suspend fun LibraryViewModel.syncLibrary(app: Application) = scanLibrary(true)

internal suspend fun LibraryViewModel.fullRescan(app: Application) = scanLibrary(false)

/** Scans the ROM folder into the games table; games no longer found are dropped after a complete scan. */
private suspend fun LibraryViewModel.scanLibrary(useCache: Boolean) {
    val root = romDir.value?.let { File(it) } ?: return
    scanning.value = true
    count.value = 0
    loading.value = LoadingProgress("Loading library", root.path, emptyList())
    try {
        val existing = gameDao.getAll()
        val cache = HashMap(existing.associateBy { it.path ?: it.root })
        val result = withContext(Dispatchers.IO) {
            GameFileScanner(root, cache, useCache) {
                count.value = it
                loading.value = LoadingProgress("Loading library", "$it FILES", emptyList())
            }.run(this)
        }
        loading.value = LoadingProgress("Loading library", "SAVING", listOf("${result.records.size} GAMES FOUND"))
        gameDao.upsertAll(result.records)
        if (result.complete) {
            val found = result.records.map { it.path }.toSet()
            gameDao.deleteAll(existing.filter { it.path !in found && it.path?.startsWith(root.path) == true })
        }
    } finally {
        scanning.value = false
        loading.value = null
    }
}

/** The save-data folder picker's answer: saves and states go there from now on, in place of "_Nebulos" next to the games. */
fun LibraryViewModel.setSaveDataDir(path: String) {
    prefs.prefs.edit { putString("save_dir", path) }
    viewModelScope.launch { ensureStorageDir() }
}

/** Adds the games of the Mac builder's nebulos-library.json (format version 1). */
internal suspend fun LibraryViewModel.loadLibrary(hasStore: Boolean, romFolder: File?) {
    if (!hasStore) return
    val file = getApplication<Application>().getExternalFilesDir(null)?.resolve("nebulos-library.json") ?: return
    val json = withContext(Dispatchers.IO) { JSONObject(file.readText()) }
    if (json.getInt("version") != 1) return
    val known = gameDao.getAll().associateBy { it.path }
    val list = json.getJSONArray("games")
    val records = (0 until list.length()).map { i ->
        val g = list.getJSONObject(i)
        val path = g.getString("path")
        val old = known[path]
        GameRecord(id = old?.id ?: 0L, root = path, path = path, fileName = g.getString("file"), title = g.getString("title"),
            system = g.getString("system"), size = g.getLong("size"), coreOverride = g.optString("core").ifEmpty { null },
            favorite = old?.favorite ?: false, lastPlayedAt = old?.lastPlayedAt, playCount = old?.playCount ?: 0,
            isTitle = File(path).isDirectory, gameId = g.optString("gameId").ifEmpty { null })
    }
    gameDao.upsertAll(records)
}

internal suspend fun LibraryViewModel.searchRoms(manual: Boolean) {
    val extensions = SystemDetection.supportedExtensions()
    val found = withContext(Dispatchers.IO) {
        EmulatorFileScanner.pickBestCandidate(EmulatorFileScanner.findEmulatorFiles(ArrayList(storageRoots()), FolderKind.ROMS, extensions))
    }
    when (found) {
        is SingleFolderMatch -> setRomDir(found.candidate.path)
        is MultipleFolderMatches -> { entries.value = found.candidates; status.value = HubScreenStatus.Loaded }
        else -> { errorMessage.value = "NO ROM FOLDER FOUND"; status.value = HubScreenStatus.Error(prefs.romDir() != null) }
    }
}

internal suspend fun LibraryViewModel.searchBios(automatic: Boolean) {
    val found = withContext(Dispatchers.IO) {
        EmulatorFileScanner.pickBestCandidate(EmulatorFileScanner.findEmulatorFiles(ArrayList(storageRoots()), FolderKind.BIOS, emptySet()))
    }
    prefs.prefs.edit { putBoolean("bios_searched", true) }
    when (found) {
        is SingleFolderMatch -> setBiosDir(found.candidate.path)
        is MultipleFolderMatches -> { entries.value = found.candidates; status.value = HubScreenStatus.Loaded }
        else -> status.value = if (automatic) HubScreenStatus.Loaded else HubScreenStatus.Error(biosDir.value != null)
    }
}

/** Counts the key and firmware files in the BIOS folder for the status line. */
internal suspend fun LibraryViewModel.loadBiosIndex(path: String) {
    val n = withContext(Dispatchers.IO) { EmulatorFileScanner.countKeyFiles(File(path), 0) }
    message.value = "$n BIOS FILES"
}

internal suspend fun LibraryViewModel.scanBiosFiles(path: String) {
    val n = withContext(Dispatchers.IO) { EmulatorFileScanner.countKeyFiles(File(path), 0) }
    if (n > 0) setBiosDir(path) else errorMessage.value = "NO BIOS FILES IN THAT FOLDER"
}

internal suspend fun LibraryViewModel.ensureBiosLibraryFresh(context: Context) {
    prefs.prefs.getString("bios_dir", null)?.let { loadBiosIndex(it) }
}

internal fun LibraryViewModel.loadCores(app: Application) {
    cores.value = CoreRegistry.INSTANCE.all()
}

internal suspend fun LibraryViewModel.findCoreEntry(app: Application) = withContext(Dispatchers.IO) { loadCores(app) }

/** Returns once no library scan is running. */
internal suspend fun LibraryViewModel.awaitReady() {
    scanning.first { !it }
}

internal suspend fun LibraryViewModel.recordLaunch(game: GameRecord) {
    gameDao.update(game.copy(lastPlayedAt = java.lang.System.currentTimeMillis(), playCount = game.playCount + 1))
}

/** Shows the crash notice for an interrupted run and offers to resume it where a resume point exists. */
internal fun LibraryViewModel.showCrash(context: Context, marker: com.sytanex.nebulos.api.crash.RunMarker, reason: String?) {
    crashNotice.value = com.sytanex.nebulos.api.crash.CrashText.INSTANCE.title(marker) to com.sytanex.nebulos.api.crash.CrashText.INSTANCE.hint(reason)
    viewModelScope.launch { resumeOffer.value = findResumePoint(context, marker) }
}

fun LibraryViewModel.resumeCrashedGame(context: Context) {
    val game = resumeOffer.value?.first ?: return
    dismissCrashNotice()
    launchGame(context, game, resume = true)
}

/** Adds a collection after the others; a blank or taken name gives the name check's error instead. */
fun LibraryViewModel.createCollection(name: String): String? {
    val others = (collectionsState.value ?: emptyList()).map { it.id to it.name }
    CommonFunctions.checkName(name, others, 0L)?.let { return it.error }
    viewModelScope.launch(Dispatchers.IO) { collectionDao.insertLast(CommonFunctions.storedName(name)) }
    return null
}

/** Closes the overlay and the collection draft it shows; a new collection's overlay leaves a rename's draft open. */
fun LibraryViewModel.closeOverlay() {
    if (overlay.value?.target != null) selectedGame.value = null
    overlay.value = null
}

/** Renames the open collection: the name check's error goes to the draft, else the rename runs in the background. */
fun LibraryViewModel.renameCollection(name: String) {
    val draft = selectedGame.value ?: return
    val others = (collectionsState.value ?: emptyList()).map { it.id to it.name }
    val check = CommonFunctions.checkName(name, others, draft.id)
    if (check != null) {
        selectedGame.value = draft.copy(error = check.error)
        return
    }
    viewModelScope.launch(Dispatchers.IO) { collectionDao.rename(draft.id, CommonFunctions.storedName(name)) }
    selectedGame.value = null
}

/** Puts every game of the library into the open collection. */
fun LibraryViewModel.selectAllGames() = updateCollectionDraft { it.copy(games = GameIdSet(games.value.map { g -> g.id }.toSet())) }

/** Saves the open collection's games. */
fun LibraryViewModel.saveCollectionGames() {
    val draft = selectedGame.value ?: return
    viewModelScope.launch(Dispatchers.IO) { collectionDao.setGames(draft.id, draft.games.ids.toList()) }
}

// The app drawer's settings: each change is kept in AppPrefs.

fun LibraryViewModel.setPinnedApps(apps: Set<String>) {
    pinnedApps.value = apps
    prefs.prefs.edit { putStringSet("pinned_apps", apps) }
}

fun LibraryViewModel.setHiddenApps(apps: Set<String>) {
    hiddenApps.value = apps
    prefs.prefs.edit { putStringSet("hidden_apps", apps) }
}

fun LibraryViewModel.setAppColumns(columns: Int) {
    appColumns.value = columns
    prefs.prefs.edit { putInt("app_columns", columns) }
}

fun LibraryViewModel.setAppOrder(order: List<String>) {
    appOrder.value = order
    prefs.prefs.edit { putString("app_order", order.joinToString("\n")) }
}
