package unnamed

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sytanex.nebulos.NebulosApp
import com.sytanex.nebulos.api.CoreDescriptor
import com.sytanex.nebulos.api.CoreRegistry
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.crash.RunMarker
import com.sytanex.nebulos.api.menu.ResumePoint
import com.sytanex.nebulos.api.save.SaveMigration
import com.sytanex.nebulos.api.save.SaveRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/**
 * Holds the library screen's state as flows and starts the coroutines that scan folders, resolve
 * the storage folder and launch games, all in viewModelScope.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each of these three casts throws ClassCastException unless the Application is a NebulosApp.
     */
    internal val gameDao = (application as NebulosApp).db.gameDao()
    internal val collectionDao = (application as NebulosApp).db.collectionDao()
    internal val prefs = (application as NebulosApp).prefs
    val eventChannel = EventChannel()
    /**
     * Holds the coroutine started by launchGame.
     */
    var romsJob: Job? = null
    /**
     * Shared by scanBios and scanRoms, so starting either one cancels the other. cancelScan,
     * setBiosDir and setRomDir also cancel it.
     */
    var storageJob: Job? = null
    /**
     * Set to true by setStorageStatus and resolveStorageFile. Until then, startBackgroundWork does
     * not re-resolve the storage folder.
     */
    var storageResolved = false
    /**
     * Shared by startLibraryScan, rescanLibrary and scanBiosDir, so each cancels whichever of the
     * others is running. startBackgroundWork skips storage resolution while it is active.
     */
    var launchJob: Job? = null

    /**
     * Eagerly starts collecting when the view model is built, so openCollection can read current
     * values even before any screen subscribes.
     */
    val games = gameDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Starts as null rather than an empty list, so "not loaded yet" differs from "no collections".
     * openCollection treats null as empty.
     */
    val collectionsState = collectionDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val collectionGames = collectionDao.observeLinks().stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // The dashboard reopens on the tab that was last selected.
    val selectedTab = MutableStateFlow(prefs.prefs.getLong("selected_tab", 0L))
    /**
     * Cleared by openCollection and selectTab.
     */
    val loading = MutableStateFlow<LoadingProgress?>(null)
    val pageRange = MutableStateFlow(0 to 0)
    /**
     * Holds the collection draft being edited, or null when none is open.
     */
    val selectedGame = MutableStateFlow<CollectionDraft?>(null)
    val overlay = MutableStateFlow<OverlayRequest?>(null)

    // "All files access" can be granted or revoked outside the app, so it is read live.
    val hasStorageAccess = MutableStateFlow(Environment.isExternalStorageManager())
    /**
     * Mirrors the "rom_dir" preference. setRomDir writes both.
     */
    val romDir = MutableStateFlow(prefs.romDir())
    val biosDir = MutableStateFlow(prefs.prefs.getString("bios_dir", null))
    val status = MutableStateFlow<HubScreenStatus>(HubScreenStatus.Loaded)
    /**
     * While true, checkPaths does nothing.
     */
    val scanning = MutableStateFlow(false)
    val count = MutableStateFlow(0)
    val errorMessage = MutableStateFlow("")
    val working = MutableStateFlow(false)
    /**
     * Set to the system label and title before the launch coroutine starts.
     */
    val lastError = MutableStateFlow<LaunchStatus?>(null)
    val entries = MutableStateFlow<List<Any>>(emptyList())
    val message = MutableStateFlow("")
    val selectedCore = MutableStateFlow<CoreDescriptor?>(null)
    val progress = MutableStateFlow(0)
    val storagePath = MutableStateFlow<StorageInfo?>(null)
    val statusText = MutableStateFlow("")
    /**
     * Non-null, and uppercased, while saves fall back to app storage. It also switches statusText.
     */
    val fallbackMessage = MutableStateFlow<String?>(null)
    val cores = MutableStateFlow<List<CoreDescriptor>>(emptyList())
    // Read by the library screen.
    val crashNotice = MutableStateFlow<Pair<String, String>?>(null)
    /**
     * The game and resume slot returned by findResumePoint.
     */
    val resumeOffer = MutableStateFlow<Pair<GameRecord, String>?>(null)
    val showApps = MutableStateFlow(false)
    // The app drawer's settings, kept in AppPrefs.
    val pinnedApps = MutableStateFlow(prefs.pinnedApps())
    val hiddenApps = MutableStateFlow(prefs.hiddenApps())
    val appColumns = MutableStateFlow(prefs.appColumns())
    val appOrder = MutableStateFlow(prefs.appOrder())

    /**
     * Both are cleared together so a resume offer never outlives its crash notice.
     */
    fun dismissCrashNotice() {
        crashNotice.value = null
        resumeOffer.value = null
    }

    /**
     * Without all-files access nothing is scanned here. refreshStorageAccess calls checkLibrary
     * once access is granted.
     */
    init {
        if (hasStorageAccess.value) {
            checkLibrary()
        }
    }

    // Creates the "_Nebulos" folder next to the ROMs (or the chosen save-data folder) and uses it for storage,
    // falling back to app storage.
    internal suspend fun ensureStorageDir() {
        val path = romDir.value ?: prefs.romDir()
        // An explicit "save_dir" wins. Otherwise the folder sits inside the ROM folder. For
        // example, ROM folder "/storage/emulated/0/Roms" gives
        // "/storage/emulated/0/Roms/_Nebulos".
        val folder = prefs.prefs.getString("save_dir", null)?.let { File(it) } ?: path?.let { File(it, "_Nebulos") }
        if (folder != null) {
            // mkdirs returns false for a folder that already exists, so isDirectory is checked
            // first.
            val dirReady = withContext(Dispatchers.IO) { folder.isDirectory || folder.mkdirs() }
            if (dirReady) {
                resolveStorageFile(folder.path)
                return
            }
        }
        // Reached when neither preference yields a folder or the folder could not be created.
        setStorageStatus("Could not create $folder - using app storage until it can be created")
    }

    // Finds the game of an interrupted run and the resume point to continue it from, if one exists.
    suspend fun findResumePoint(context: Context, marker: RunMarker): Pair<GameRecord, String>? {
        // Matches the marker by title and takes the first such game. An unknown title means no
        // offer.
        val game = gameDao.getAll().firstOrNull { it.title == marker.title } ?: return null
        // A save-index entry is used only when it is marked valid.
        val saved = loadSaveIndex(context)?.find(game.path)?.takeIf { it.valid }
        val slot = if (saved != null) {
            saved.slot
        } else {
            // Without an index entry, the latest state for the marker's core is looked up on the
            // IO dispatcher. Finding none ends the search.
            val latest = withContext(Dispatchers.IO) { latestStateFor(game, context, marker.core) } ?: return null
            latest.slot
        }
        // The slot is only returned if the run's core left a resume point for the game.
        if (ResumePoint.INSTANCE.exists(context, marker.core, game.path ?: game.root)) {
            return Pair(game, slot)
        }
        return null
    }

    // Mounted storage volumes plus the primary external storage, without duplicate paths.
    fun storageRoots(): List<File> {
        val storageManager = getApplication<Application>().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // "mounted" and "mounted_ro" are the platform's readable-volume states, so read-only cards
        // are included.
        val mounted = storageManager.storageVolumes.filter { it.state == "mounted" || it.state == "mounted_ro" }
        // Volumes whose directory is null are dropped.
        val directories = mounted.mapNotNull { it.directory }
        // The primary storage is usually already among the volumes. distinctBy keeps the first
        // entry for each path.
        return (directories + Environment.getExternalStorageDirectory()).distinctBy { it.path }
    }

    fun launchGame(context: Context, game: GameRecord, resume: Boolean = false, newSession: Boolean = false) {
        val systemName = game.system
        // Does nothing while working is true.
        if (working.value) return
        val match = resolveCore(game)
        val core = match?.descriptor
        // valueOf throws on an unknown system name. runCatching turns that into null, which leads
        // to the toast below.
        val system = runCatching { System.valueOf(systemName) }.getOrNull()
        if (core != null && system != null) {
            lastError.value = LaunchStatus(systemLabel(system), game.title)
            romsJob = viewModelScope.launch { launchCoroutine(this@LibraryViewModel, context, core, game, system, resume, match, newSession) }
        } else {
            Toast.makeText(context, "No core installed for $systemName", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks one of three start-up paths. With a saved library file, it loads and syncs. With only
     * a readable ROM folder, it also resolves storage and BIOS. With neither, it starts a ROM
     * scan.
     */
    private fun checkLibrary() {
        val f = getApplication<Application>().getExternalFilesDir(null)?.resolve("nebulos-library.json")
        if (f?.isFile == true) {
            status.value = HubScreenStatus.Loaded
            checkPaths()
            startLibraryScan()
            return
        }
        val d = prefs.romDir()?.let { File(it) }
        if (d?.isDirectory == true) {
            status.value = HubScreenStatus.Loaded
            viewModelScope.launch { ensureStorageDir() }
            checkPaths()
            startLibraryScan()
            // The BIOS search runs automatically only once. After that, the saved BIOS folder's
            // index is loaded instead.
            if (!prefs.prefs.getBoolean("bios_searched", false)) {
                scanBios(true)
            } else {
                val savedBios = prefs.prefs.getString("bios_dir", null)
                if (savedBios != null) viewModelScope.launch { loadBiosIndex(savedBios) }
            }
        } else {
            scanRoms(false)
        }
    }

    fun cancelScan() {
        // Stops a ROM or BIOS scan and returns the screen to Loaded.
        storageJob?.cancel()
        status.value = HubScreenStatus.Loaded
    }

    fun startBackgroundWork() {
        val app = getApplication<Application>()
        if (storageResolved) {
            // Storage is re-checked only after it has been resolved once, and not while a library
            // scan or BIOS import runs.
            if (launchJob?.isActive != true) viewModelScope.launch { ensureStorageDir() }
        }
        viewModelScope.launch { findCoreEntry(app) }
    }

    fun setBiosDir(path: String) {
        storageJob?.cancel()
        prefs.prefs.edit { putString("bios_dir", path) }
        biosDir.value = path
        // Setting "bios_searched" stops checkLibrary and setRomDir from starting an automatic BIOS
        // search later.
        prefs.prefs.edit { putBoolean("bios_searched", true) }
        status.value = HubScreenStatus.Loaded
        // SharedPreferences applies edits to memory at once, so this reads back the path just
        // written.
        val savedBios = prefs.prefs.getString("bios_dir", null)
        if (savedBios != null) viewModelScope.launch { loadBiosIndex(savedBios) }
    }

    fun setRomDir(path: String) {
        storageJob?.cancel()
        val dir = File(path)
        // listFiles returns null when the folder cannot be read, for example without permission.
        val dirExistsAndCanList = dir.isDirectory && dir.listFiles() != null
        if (!dirExistsAndCanList) {
            errorMessage.value = "CAN'T READ THAT FOLDER"
            // The error state records whether an earlier ROM folder is still saved.
            status.value = HubScreenStatus.Error(prefs.romDir() != null)
            return
        }
        prefs.prefs.edit { putString("rom_dir", path) }
        romDir.value = path
        // The first resolution of the storage folder, now that the games folder is known.
        viewModelScope.launch { ensureStorageDir() }
        checkPaths()
        startLibraryScan()
        if (!prefs.prefs.getBoolean("bios_searched", false)) {
            scanBios(true)
        } else {
            status.value = HubScreenStatus.Loaded
        }
    }

    fun scanBiosDir(path: String) {
        launchJob?.cancel()
        status.value = HubScreenStatus.Loaded
        // Uses launchJob, so it cancels a running library sync or rescan.
        launchJob = viewModelScope.launch { scanBiosFiles(path) }
    }

    // Picks the game's preferred core if it is installed and supports the game, otherwise the best match.
    fun resolveCore(game: GameRecord): InstalledCore? {
        val installed: List<CoreDescriptor> = CoreRegistry.INSTANCE.all()
        val system = runCatching { System.valueOf(game.system) }.getOrNull() ?: return null
        val title = game.title
        val coreId = game.coreOverride
        val candidates = coresForSystem(installed, system)
        if (candidates.isEmpty()) return null
        val preferred = if (coreId != null) {
            // The override is matched against variant ids first, then against core ids.
            candidates.firstOrNull { it.variantId == coreId }
                ?: candidates.firstOrNull { it.descriptor.id == coreId }
        } else {
            null
        }
        // An override the compatibility check rejects is ignored, and the game falls through to
        // pickCore.
        if (preferred != null && CoreCompatibility.supports(preferred.descriptor.id, game.gameId, title)) {
            return preferred
        }
        return pickCore(system, title, candidates, game.gameId)
    }

    // Opens a collection for editing, keeping only games that are still in the library.
    fun openCollection(collectionId: Long) {
        // Returns silently while collections are unloaded or when the id is unknown.
        val collection = (collectionsState.value ?: emptyList()).firstOrNull { it.id == collectionId } ?: return
        val gameIds = games.value.map { it.id }.toSet()
        val members = (collectionGames.value[collectionId] ?: emptySet())
            .filterTo(LinkedHashSet()) { it in gameIds }
        selectedGame.value = CollectionDraft(collectionId, collection.name, GameIdSet(members), null)
        loading.value = null
    }

    fun refreshCores() {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) { loadCores(app) }
    }

    fun refreshStorageAccess() {
        val granted = Environment.isExternalStorageManager()
        // Acts only on a change. Revoking access just updates the flag, while granting it restarts
        // checkLibrary.
        if (granted != hasStorageAccess.value) {
            hasStorageAccess.value = granted
            if (granted) {
                checkLibrary()
            }
        }
    }

    private suspend fun updateStorageStatus() {
        val app = getApplication<Application>()
        val info = withContext(Dispatchers.IO) { readStorageInfo(app) }
        storagePath.value = info
        // Reads "READY" once resolveStorageFile has cleared fallbackMessage.
        statusText.value = if (fallbackMessage.value != null) "USING APP STORAGE" else "READY"
    }

    fun checkPaths() {
        // The same saved library file that checkLibrary looks for.
        val store = getApplication<Application>().getExternalFilesDir(null)?.resolve("nebulos-library.json")
        val hasStore = store?.isFile == true
        val romFolder = romDir.value?.let { File(it) }
        // Needs a ROM folder or a saved library to load from.
        if ((romFolder == null && !hasStore) || scanning.value) return
        viewModelScope.launch { loadLibrary(hasStore, romFolder) }
    }

    fun startLibraryScan() {
        launchJob?.cancel()
        val app = getApplication<Application>()
        launchJob = viewModelScope.launch { syncLibrary(app) }
    }

    fun scanBios(z: Boolean) {
        storageJob?.cancel()
        message.value = ""
        status.value = HubScreenStatus.Scanning(ScanTarget.BIOS)
        // scanRoms and scanBios both store their job here, so each cancels the other.
        storageJob = viewModelScope.launch { searchBios(z) }
    }

    fun rescanLibrary() {
        launchJob?.cancel()
        val app = getApplication<Application>()
        launchJob = viewModelScope.launch { fullRescan(app) }
    }

    fun selectTab(tab: Long) {
        selectedTab.value = tab
        // Persisted so that selectedTab starts on this tab next time.
        prefs.prefs.edit().putLong("selected_tab", tab).apply()
        loading.value = null
    }

    fun scanRoms(z: Boolean) {
        storageJob?.cancel()
        status.value = HubScreenStatus.Scanning(ScanTarget.ROMS)
        storageJob = viewModelScope.launch { searchRoms(z) }
    }

    // Applies an edit to the open collection and clears its error.
    fun updateCollectionDraft(transform: (CollectionDraft) -> CollectionDraft?) {
        val current = selectedGame.value
        // Leaves the value null when no draft is open. A transform that returns null closes the
        // draft.
        selectedGame.value = current?.let(transform)?.copy(error = null)
    }

    /**
     * Moves saves to app storage and marks storage as resolved. For example, "Could not use X -
     * using app storage" becomes "COULD NOT USE X - USING APP STORAGE".
     */
    private suspend fun setStorageStatus(message: String) {
        val app = getApplication<Application>()
        withContext(Dispatchers.IO) { useAppStorage(app) }
        fallbackMessage.value = message.uppercase(Locale.ROOT)
        storageResolved = true
        updateStorageStatus()
        refreshCores()
    }

    private suspend fun resolveStorageFile(path: String) {
        val app = getApplication<Application>()
        val folder = withContext(Dispatchers.IO) { File(path).also { it.mkdirs() } }
        // The current save root is read before the new folder is adopted so the two can be
        // compared.
        val before = withContext(Dispatchers.IO) { SaveRoot.current(app).absoluteFile }
        val dirReady = withContext(Dispatchers.IO) { canWriteTo(app, folder) }
        if (!dirReady) {
            setStorageStatus("Could not use " + folder.path + " - using app storage")
            return
        }
        // A newly adopted save root takes in the saves of the earlier ones.
        if (before != folder.absoluteFile) withContext(Dispatchers.IO) { SaveMigration.run(app, folder, emptyMap()) }
        // Clearing the fallback makes updateStorageStatus report "READY".
        fallbackMessage.value = null
        storageResolved = true
        updateStorageStatus()
        refreshCores()
    }
}
