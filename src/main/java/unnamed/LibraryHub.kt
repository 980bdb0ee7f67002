/*
 * Compose UI for the folder hub: a clickable label-and-value row, and a column that collects the
 * view model's state flows. The column lays out rows for storage access and for the games, BIOS
 * and save-data folders, followed by the scan status and the folder matches. Each collected flow
 * recomposes the column when it emits. A match tapped among the chips goes to setBiosDir or
 * setRomDir, depending on which search ran last.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// The hub above the library (the content GameLibraryKt.LibraryRoot hands its three pickers and both
// folder states to): the games, BIOS and save-data folders, and what the view model answers.

@Composable
fun FolderRow(title: String, value: String, onClick: () -> Unit) {
    // The whole row is the click target; SpaceBetween puts the label at the left and the value at
    // the right, and the value is cut to one line.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 10.dp), Arrangement.SpaceBetween) {
        Text(title, color = MaterialTheme.colorScheme.onBackground)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

@Composable
fun FolderHub(viewModel: LibraryViewModel, libraryFolder: String?, saveDataFolder: StorageInfo?,
              pickGames: () -> Unit, pickBios: () -> Unit, pickSaveData: () -> Unit) {
    val context = LocalContext.current
    val status by viewModel.status.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val biosDir by viewModel.biosDir.collectAsState()
    val biosFiles by viewModel.message.collectAsState()
    val statusText by viewModel.statusText.collectAsState()
    val fallback by viewModel.fallbackMessage.collectAsState()
    val matches by viewModel.entries.collectAsState()
    val hasAccess by viewModel.hasStorageAccess.collectAsState()
    // The folder matches of a search are offered to the search that found them.
    var target by remember { mutableStateOf(ScanTarget.ROMS) }
    // Re-runs on each status change, but only a Scanning status sets target, so the last search's
    // target survives after the scan ends.
    LaunchedEffect(status) { (status as? HubScreenStatus.Scanning)?.let { target = it.target } }
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        // The logo shows only while no games folder is chosen.
        if (libraryFolder == null) Row(Modifier.padding(16.dp, 8.dp)) { AppLogo() }
        // Shown while the view model reports no storage access; tapping starts the activity that
        // allFilesAccessIntent builds.
        if (!hasAccess) FolderRow("ALL FILES ACCESS", "TURN ON") { context.startActivity(allFilesAccessIntent(context)) }
        FolderRow("GAMES FOLDER", libraryFolder ?: "CHOOSE", pickGames)
        FolderRow("BIOS FOLDER", biosDir ?: "CHOOSE", pickBios)
        if (biosFiles.isNotEmpty()) IndentedCaption(biosFiles)
        // expanded lives here and the header callback flips it; the trailing block is the
        // section's content.
        SaveDataFolderRow(saveDataFolder?.path ?: "", expanded, { expanded = !expanded }) {
            if (statusText.isNotEmpty()) IndentedCaption(statusText)
            fallback?.let { IndentedCaption(it) }
            // Whole megabytes by integer division: 1572864000 free bytes show as "1500 MB FREE".
            saveDataFolder?.let { IndentedCaption("${it.freeBytes / (1024 * 1024)} MB FREE") }
            FolderRow("CHOOSE SAVE DATA FOLDER", "", pickSaveData)
        }
        // While scanning, a cancel row takes the error's place; otherwise the error shows only
        // when it is non-empty.
        when (val hub = status) {
            is HubScreenStatus.Scanning -> {
                IndentedCaption(if (hub.target == ScanTarget.ROMS) "SEARCHING FOR THE GAMES FOLDER..." else "SEARCHING FOR THE BIOS FOLDER...")
                FolderRow("CANCEL", "", viewModel::cancelScan)
            }
            else -> if (error.isNotEmpty()) IndentedCaption(error)
        }
        // Only FolderCandidate entries become chips, labelled by path; the handler reads target at
        // tap time, not when the chips were built.
        PlatformChips(matches.filterIsInstance<FolderCandidate>().map { it.path }) { path ->
            if (target == ScanTarget.BIOS) viewModel.setBiosDir(path) else viewModel.setRomDir(path)
        }
    }
}
