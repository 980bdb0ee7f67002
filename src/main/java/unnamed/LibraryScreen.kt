/*
 * Draws the library's main screen in Jetpack Compose: an optional crash notice, then the overlay,
 * app drawer or game list, a shelf menu and a bar of shelf tabs, with a full-screen loading panel
 * layered over it all. LibraryRoot wires three document-tree folder pickers into the view model
 * and stacks FolderHub, LibraryScreen and LoadingOverlay. The state shown here comes from
 * LibraryViewModel flows read with collectAsState, and user actions go back to it as method calls
 * or direct writes to its flows. Games are ordered by seriesSortIndex and then sortComparator, and
 * GameListContent starts a header wherever sectionName changes between neighbours, so those
 * functions must group games the same way. The app drawer lists launcher activities from
 * PackageManager, then filters and ranks them by the pinned, hidden and order values held in the
 * view model.
 */
@file:OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)

package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.sytanex.nebulos.api.System
import java.util.Locale

// The library screen, written from GameLibraryKt.java (compiler output kept out of the build):
// the same composables, texts, colours, sizes and order.

class GameEntry(val game: GameRecord)

/**
 * Entries shown together; groupGames always builds exactly one of these.
 */
class GameGroup(val items: ArrayList<GameEntry>)

/** The loading panel's content: title, detail line and finished steps. */
data class LoadingProgress(val title: String, val detail: String, val steps: List<String>)

/**
 * One launcher activity; icon is null when loading it threw. The flattenToString form of component
 * is the key used for pinning, hiding, ordering and grid item keys.
 */
data class LauncherApp(val label: String, val component: ComponentName, val icon: Drawable?)

/**
 * Extra start padding read by IndentedCaption; 0 dp by default, and SaveDataFolderRow raises it to
 * 28 dp for its expanded content.
 */
val LocalIndent = compositionLocalOf { 0.dp }

// Tie-breaks after seriesSortIndex: series, system (for games of no series), title, system, id.
val sortComparator: Comparator<GameRecord> = compareBy<GameRecord>({ seriesName(it.title) }, { if (seriesName(it.title) == null) it.system else null }, { it.title.lowercase(Locale.ROOT) }, { it.system }, { it.id })

/**
 * Series rank used by seriesSortIndex; a null series, or one not in this list, ranks after all
 * five, at index 5.
 */
val systemOrder = listOf("The Legend of Zelda", "Metroid", "Metroid Prime", "Super Mario", "PS2")

/**
 * Case-insensitive title prefixes mapped to series names. seriesName takes the first match in list
 * order, so "metroid prime" must stay before "metroid", or every Prime title would file under
 * Metroid. Keys with a trailing space, such as "jak ", match only when that word is followed by a
 * space. Two spellings map to "Pokemon".
 */
val titleAliases = listOf(
    "metroid prime" to "Metroid Prime", "metroid - prime" to "Metroid Prime", "metroid" to "Metroid",
    "the legend of zelda" to "The Legend of Zelda", "super mario" to "Super Mario", "sly " to "Sly Cooper",
    "jak " to "Jak and Daxter", "ratchet " to "Ratchet & Clank", "pokemon" to "Pokemon", "pok\u00e9mon" to "Pokemon",
    "dark cloud" to "Dark Cloud", "god of war" to "God of War",
)

/**
 * Matches lower-case text that begins with "metroid", any non-word characters, "other", more
 * non-word characters and then "m" ending at a word boundary: "metroid: other m" matches, while
 * "metroid other mission" does not.
 */
val metroidOtherPattern = Regex("^metroid\\W*other\\W*m\\b")

/**
 * Colour for each face-button letter; LoadingOverlay applies it to lone capitals in its hint text.
 */
val buttonColors = mapOf('A' to Color(0xFFE5566D), 'B' to Color(0xFF6C8FE0), 'X' to Color(0xFF3FC9A0), 'Y' to Color(0xFFE08FC2))

// PS2 games sort as one group; other games by their series, unknown series last.
fun seriesSortIndex(game: GameRecord): Int {
    // PS2 games skip the title lookup and rank as the "PS2" entry, so a PS2 title starting "Jak "
    // still sorts with the PS2 group. Examples: "Super Mario 64" on N64 gives index 3, any PS2
    // game gives 4, and "Pokemon Red" gives "Pokemon", which is not listed, so 5.
    val series = if (game.system != "PS2") seriesName(game.title) else "PS2"
    val index = systemOrder.indexOf(series)
    // indexOf returns -1 both for a null series and for an unlisted one, and both become
    // systemOrder.size.
    return if (index < 0) systemOrder.size else index
}

/** True when the default home activity belongs to this app's package. */
fun isDefaultLauncher(context: Context): Boolean {
    // A null resolve result, or an activity from any other package, both give false.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return info?.activityInfo?.packageName == context.packageName
}

/**
 * Null when no alias key prefixes the title.
 */
fun seriesName(title: String): String? = titleAliases.firstOrNull { title.startsWith(it.first, ignoreCase = true) }?.second

/**
 * The when has no else branch, so this compiles only while every System value is mapped here.
 */
fun systemLabel(system: System): String = when (system) {
    System.NES -> "NES"
    System.SNES -> "SNES"
    System.N64 -> "N64"
    System.GB -> "GameBoy"
    System.GBC -> "GameBoy Color"
    System.GBA -> "GBA"
    System.NDS -> "DS"
    System.N3DS -> "3DS"
    System.GAMECUBE -> "GameCube"
    System.WII -> "Wii"
    System.WIIU -> "Wii U"
    System.SWITCH -> "Switch"
    System.SWITCH2 -> "Switch 2"
    System.PS1 -> "PS1"
    System.PS2 -> "PS2"
    System.PSP -> "PSP"
    System.GENESIS -> "Genesis"
    System.MASTER_SYSTEM -> "Master System"
    System.PCE -> "PC Engine"
    System.ATARI -> "Atari"
    System.ARCADE -> "Arcade"
    System.OTHER -> "Other"
}

/** The series a game is listed under, as seriesSortIndex orders them; a game of no series goes under its system. */
fun sectionName(game: GameRecord): String =
    (if (game.system != "PS2") seriesName(game.title) else "PS2") ?: runCatching { systemLabel(System.valueOf(game.system)) }.getOrDefault(game.system)

/** The games of the library, or of one collection, in one "All Games" group sorted by series. */
fun groupGames(visible: List<GameRecord>): List<GameGroup> =
    listOf(GameGroup(ArrayList(visible.sortedWith(compareBy<GameRecord> { seriesSortIndex(it) }.then(sortComparator)).map { GameEntry(it) })))

/**
 * Border colour and text colour both switch to primary when selected. The border is applied before
 * the click and padding modifiers, so it encloses the padding and the whole padded area reacts to
 * taps. A null onLongClick leaves long presses unhandled.
 */
@Composable
fun SelectableChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Text(
        label,
        modifier.border(2.dp, if (selected) colors.primary else colors.onSurfaceVariant, RoundedCornerShape(10.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) colors.primary else colors.onSurfaceVariant, maxLines = 1, textAlign = TextAlign.Center,
    )
}

/**
 * Every chip is drawn unselected, and a tap reports that chip's own label.
 */
@Composable
fun PlatformChips(list: List<String>, onSelect: (String) -> Unit) {
    // An empty list draws no row.
    if (list.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(10.dp)) {
        for (label in list) SelectableChip(label, false) { onSelect(label) }
    }
}

/**
 * selectedSystemId is a shelf id passed in by LibraryScreen: null lists every game, and any other
 * value lists only the games whose ids are in that shelf's set in collectionGames.
 */
@Composable
fun GameListContent(viewModel: LibraryViewModel, selectedSystemId: Long?) {
    val context = LocalContext.current
    val games by viewModel.games.collectAsState()
    val shelfGameIds by viewModel.collectionGames.collectAsState()
    val scanning by viewModel.scanning.collectAsState()
    val launchState by viewModel.lastError.collectAsState()
    val visibleGames = if (selectedSystemId == null) games else {
        // A shelf with no entry in collectionGames shows as empty rather than failing.
        val ids = shelfGameIds[selectedSystemId] ?: emptySet()
        games.filter { it.id in ids }
    }
    // Sorting reruns only when visibleGames changes by equality or the game count changes, not on
    // every recomposition.
    val groups = remember(visibleGames, games.size) { groupGames(visibleGames) }
    // The single group's entries; an empty list if there were no groups.
    val shownItems = groups.firstOrNull()?.items ?: emptyList()
    // The empty-library message applies only to the all-games view. An empty shelf falls through
    // to an empty list that still has pull-to-refresh.
    if (selectedSystemId == null && visibleGames.isEmpty()) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text(
                if (scanning) "SCANNING..." else "NO GAMES YET\nRun the Nebulos Mac builder to add games.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Returning here skips the column, so no launch line or list is drawn.
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The running launch: the game, then "Starting <platform>..." once it is under way.
        launchState?.let { Text(it.message, Modifier.padding(16.dp, 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
        // The group chips show only when there are two groups or more.
        if (groups.size > 1) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(16.dp, 6.dp), Arrangement.spacedBy(8.dp)) {
            for (group in groups) SelectableChip("All Games".removePrefix("The Legend of ").removePrefix("Super "), group === groups.first(), Modifier.widthIn(70.dp, 220.dp)) {}
        }
        // The refresh indicator follows scanning, a pull calls rescanLibrary, and weight(1f) gives
        // the list the space left under the launch line.
        PullToRefreshBox(scanning, { viewModel.rescanLibrary() }, Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp)) {
                // Items are added one at a time rather than through items(), so header items can
                // sit between them.
                shownItems.forEachIndexed { i, entry ->
                    val game = entry.game
                    // A header opens each run of one series (or system), in the list's sort order.
                    val section = sectionName(game)
                    // Keys cannot collide because headers use a String key and games use their
                    // Long id. Example: sections A, A, B give headers before index 0 and index 2
                    // only.
                    if (i == 0 || sectionName(shownItems[i - 1].game) != section) item(key = "header $i") { SectionHeader(section) }
                    item(key = game.id) { Row(
                        Modifier.fillMaxWidth().clickable { viewModel.launchGame(context, game) }.padding(vertical = 10.dp),
                        Arrangement.SpaceBetween, Alignment.CenterVertically,
                    ) {
                        Text(game.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                        // A system string that is not a System name makes valueOf throw, and the
                        // raw string is shown instead; for example, "DOS" shows as "DOS".
                        Text(runCatching { systemLabel(System.valueOf(game.system)) }.getOrDefault(game.system),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    } }
                }
            }
        }
    }
}

/** Full-screen loading panel, drawn only while viewModel.loading holds a LoadingProgress. */
@Composable
fun LoadingOverlay(viewModel: LibraryViewModel) {
    // The early return also skips the BackHandler below, so back is intercepted only while loading
    // is set.
    val progress = viewModel.loading.collectAsState().value ?: return
    // "B CANCEL": back stops the library load.
    BackHandler { viewModel.launchJob?.cancel() }
    val colors = MaterialTheme.colorScheme
    // The empty clickable takes taps, so nothing under the panel receives them.
    Box(Modifier.fillMaxSize().background(colors.background).clickable(enabled = true) {}, Alignment.Center) {
        Column(Modifier.fillMaxWidth(0.8f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("LOADING", color = colors.primary, style = MaterialTheme.typography.labelMedium)
            Text(progress.title.uppercase(Locale.ROOT), Modifier.padding(top = 6.dp, bottom = 24.dp), color = colors.onBackground,
                textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.titleMedium)
            Box(Modifier.fillMaxWidth().height(22.dp).border(2.dp, Color(0xFF2A2A31), RectangleShape).padding(3.dp)) {
                Box(Modifier.fillMaxSize().background(Color(0xFFFF6B4A), RectangleShape))
            }
            Text("100%", Modifier.padding(top = 6.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text(progress.detail, Modifier.padding(top = 20.dp), color = colors.onBackground, textAlign = TextAlign.Center, maxLines = 2,
                style = MaterialTheme.typography.titleSmall)
            Column(Modifier.padding(top = 18.dp).fillMaxWidth()) {
                // Each finished step gets its own line, prefixed "OK".
                for (step in progress.steps) Text("OK  $step", color = colors.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
            val hint = "B CANCEL"
            Text(buildAnnotatedString {
                append(hint)
                // Matches a lone A, B, X or Y with no capital letter on either side. In "B CANCEL"
                // only the leading B is coloured, because the A in CANCEL has capitals on both
                // sides.
                for (m in Regex("(?<![A-Z])[ABXY](?![A-Z])").findAll(hint)) {
                    // range.last is inclusive while addStyle's end is exclusive, hence the +1.
                    buttonColors[m.value[0]]?.let { addStyle(SpanStyle(color = it), m.range.first, m.range.last + 1) }
                }
            }, Modifier.padding(top = 26.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun AppLogo() {
    // The app has no R class of its own; the icon is looked up by name.
    val context = LocalContext.current
    // The name is resolved against context.packageName, so the drawable must ship in the running
    // app's own package.
    val icon = context.resources.getIdentifier("ic_launcher_foreground", "drawable", context.packageName)
    Image(painterResource(icon), null, Modifier.size(72.dp))
}

/** The focus requester of a shelf's tab, created on first use. */
fun requesterFor(map: HashMap<Long, FocusRequester>, id: Long): FocusRequester = map.getOrPut(id) { FocusRequester() }

/**
 * onNavigate comes from LibraryRoot and toggles showApps; the APPS chip calls it, and AppDrawer
 * calls it again after launching an app.
 */
@Composable
fun LibraryScreen(viewModel: LibraryViewModel, onNavigate: () -> Unit) {
    // Null means the shelves have not loaded yet, which is kept apart from an empty list.
    val loadedShelves = viewModel.collectionsState.collectAsState().value
    val shelves = loadedShelves ?: emptyList()
    val storedId by viewModel.selectedTab.collectAsState()
    val showApps by viewModel.showApps.collectAsState()
    val overlay by viewModel.overlay.collectAsState()
    val scanning by viewModel.scanning.collectAsState()
    val scanCount by viewModel.count.collectAsState()
    // A stored id whose shelf has gone falls back to 0, all games; before the shelves load it is kept.
    val selectedId = if (loadedShelves == null || storedId == 0L || shelves.any { it.id == storedId }) storedId else 0L
    // The open shelf menu is local composition state, so it is lost when this screen leaves the
    // composition.
    var shelfMenu by remember { mutableStateOf<ShelfMenuRequest?>(null) }
    // One FocusRequester per shelf id, kept across recompositions; entries for deleted shelves are
    // never removed.
    val requesters = remember { HashMap<Long, FocusRequester>() }
    // When the app drawer or an overlay closes, the selected shelf's tab takes the focus back.
    val covered = showApps || overlay != null
    // The array holds the previous covered value without causing recomposition, so focus is
    // restored only on a change from covered to uncovered and not on first composition.
    val wasCovered = remember { booleanArrayOf(false) }
    LaunchedEffect(covered) {
        // A selected id with no tab requester, such as 0 for all games when no shelf has that id,
        // leaves focus unchanged.
        if (!covered && wasCovered[0]) requesters[selectedId]?.requestFocus()
        wasCovered[0] = covered
    }
    // Back closes the overlay, else the app drawer, else the shelf menu.
    BackHandler {
        when {
            overlay != null -> viewModel.closeOverlay()
            showApps -> viewModel.showApps.value = false
            else -> shelfMenu = null
        }
    }
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize()) {
        // The notice sits above everything else; a tap anywhere on it dismisses it, and RESUME
        // appears only while resumeOffer holds a value.
        val crashNotice = viewModel.crashNotice.collectAsState().value
        if (crashNotice != null) {
            val (noticeTitle, noticeBody) = crashNotice
            Column(Modifier.fillMaxWidth().padding(16.dp, 10.dp).clickable { viewModel.dismissCrashNotice() }) {
                Text(noticeTitle, color = colors.primary, style = MaterialTheme.typography.titleSmall)
                Text(noticeBody, Modifier.padding(start = 16.dp, bottom = 6.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                val resume = viewModel.resumeOffer.collectAsState().value
                if (resume != null) {
                    val context = LocalContext.current
                    // RESUME's own clickable takes the tap, so that tap does not also reach the
                    // column's dismiss handler.
                    Text("RESUME", Modifier.padding(top = 6.dp).clickable { viewModel.resumeCrashedGame(context) }, color = colors.primary)
                }
            }
        }
        // The overlay comes first, then the app drawer, then the game list.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The when picks the first true case, so an open overlay hides the drawer even while
            // showApps stays true.
            when {
                overlay != null -> OverlayPanel(viewModel)
                showApps -> AppDrawer(viewModel, onNavigate)
                selectedId == 0L -> GameListContent(viewModel, null)
                else -> GameListContent(viewModel, selectedId)
            }
        }
        // The menu shows only while its shelf is still loaded.
        val menu = shelfMenu
        // shelfMenu itself stays set when its shelf is gone, so the menu shows again if a shelf
        // with that id reloads.
        val menuShelf = menu?.let { m -> shelves.firstOrNull { it.id == m.shelfId } }
        if (menu != null && menuShelf != null) {
            // A mode change copies the request and keeps its shelf id; closing clears it.
            ShelfMenu(viewModel, menuShelf, menu.mode, { shelfMenu = menu.copy(mode = it) }) { shelfMenu = null }
        }
        // While the app drawer or a new collection's overlay is open, no shelf tab shows as selected.
        val newShelf = overlay != null && overlay?.target == null
        // The edit-games overlay has a non-null target, so it leaves the selected tab highlighted.
        val barSelectable = !showApps && !newShelf
        Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                for (shelf in shelves) {
                    // Tab labels are trimmed, cut to 24 characters and upper-cased.
                    val label = CommonFunctions.storedName(shelf.name).uppercase(Locale.ROOT)
                    // A tap on a selected tab sends 0 below; with the bar unselectable, every tap
                    // selects its own shelf.
                    val selected = barSelectable && selectedId == shelf.id
                    SelectableChip(label, selected,
                        Modifier.withFocusRequester(requesterFor(requesters, shelf.id)).widthIn(90.dp, 200.dp),
                        onLongClick = { shelfMenu = ShelfMenuRequest(shelf.id, ShelfMenuMode.ACTIONS) }) {
                        // A tap closes any shelf menu and the drawer before switching the list.
                        shelfMenu = null
                        viewModel.showApps.value = false
                        // A tap on the selected tab goes back to all games.
                        viewModel.selectTab(if (selected) 0L else shelf.id)
                    }
                }
                // Opens the new-collection overlay and shows as selected while that overlay is
                // open.
                SelectableChip("+ NEW", newShelf) { viewModel.overlay.value = OverlayRequest(null) }
                SelectableChip("APPS", showApps, onClick = onNavigate)
            }
            if (scanning) {
                // The live count shows next to the tabs only while a scan runs.
                Text("SCANNING $scanCount", Modifier.padding(start = 18.dp), color = colors.primary, maxLines = 1,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun LibraryRoot(viewModel: LibraryViewModel) {
    val libraryFolder by viewModel.romDir.collectAsState()
    val saveDataFolder by viewModel.storagePath.collectAsState()
    // Three folder pickers, each answering its own handler; a new pick clears the last one's error.
    val pickGames = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) { viewModel.errorMessage.value = ""; viewModel.setRomDir(treePath(tree)) }
    }
    // A BIOS pick clears any earlier error and scans the chosen tree; it does not set the games
    // folder.
    val pickBios = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) { viewModel.errorMessage.value = ""; viewModel.scanBiosDir(treePath(tree)) }
    }
    // Unlike the other two pickers, this one leaves errorMessage as it is.
    val pickSaveData = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) viewModel.setSaveDataDir(treePath(tree))
    }
    // Positional arguments: shape, then background colour, then content colour.
    Surface(Modifier.fillMaxSize(), RectangleShape, MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.onBackground) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // launch(null) opens each picker with no starting location.
                FolderHub(viewModel, libraryFolder, saveDataFolder, { pickGames.launch(null) }, { pickBios.launch(null) }, { pickSaveData.launch(null) })
                // LibraryScreen gets a toggle for showApps as its onNavigate.
                Box(Modifier.weight(1f)) { LibraryScreen(viewModel) { viewModel.showApps.value = !viewModel.showApps.value } }
            }
            // Drawn after the column inside the Box, so the loading panel sits on top of
            // everything.
            LoadingOverlay(viewModel)
        }
    }
}

@Composable
fun IndentedCaption(text: String) {
    // Start padding is the inherited indent plus 16 dp: inside an expanded SaveDataFolderRow that
    // is 28 + 16 = 44 dp.
    Text(text, Modifier.padding(LocalIndent.current + 16.dp, 2.dp, 16.dp, 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall)
}

@Composable
fun SectionHeader(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 14.dp, bottom = 2.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
}

/**
 * The folder row always shows; content is composed only while expanded, with LocalIndent raised
 * for its captions.
 */
@Composable
fun SaveDataFolderRow(folderPath: String, expanded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxWidth()) {
        FolderRow("SAVE DATA FOLDER", folderPath, onClick)
        // Captions inside get 28 of extra indent.
        if (expanded) CompositionLocalProvider(LocalIndent provides 28.dp, content = content)
    }
}

/** Every launcher activity except this app's, sorted by label. */
fun launcherApps(context: Context): List<LauncherApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Activities from this app's own package are dropped, and an icon whose load throws becomes
    // null instead of failing the whole list.
    return pm.queryIntentActivities(intent, 0).filter { it.activityInfo.packageName != context.packageName }.map {
        LauncherApp(it.loadLabel(pm).toString(), ComponentName(it.activityInfo.packageName, it.activityInfo.name), runCatching { it.loadIcon(pm) }.getOrNull())
    }.sortedBy { it.label.lowercase(Locale.ROOT) }
}

/** The drawer's apps: hidden ones left out, pinned ones first, then in the user's order (others after it, by label). */
fun drawerApps(apps: List<LauncherApp>, pinned: Set<String>, hidden: Set<String>, order: List<String>): List<LauncherApp> {
    // rank is the app's position in order, and any app not in order gets order.size. false sorts
    // before true, so pinned apps lead. sortedWith is stable, so ties keep launcherApps' label
    // order. Example: order [b, a] with c pinned gives c, b, a.
    fun rank(app: LauncherApp) = order.indexOf(app.component.flattenToString()).let { if (it < 0) order.size else it }
    return apps.filter { it.component.flattenToString() !in hidden }
        .sortedWith(compareBy({ it.component.flattenToString() !in pinned }, { rank(it) }))
}

@Composable
fun AppDrawer(viewModel: LibraryViewModel, onNavigate: () -> Unit) {
    val context = LocalContext.current
    val pinned by viewModel.pinnedApps.collectAsState()
    val hidden by viewModel.hiddenApps.collectAsState()
    val columns by viewModel.appColumns.collectAsState()
    val order by viewModel.appOrder.collectAsState()
    // The app whose menu is open (a long press opens it).
    var menuFor by remember { mutableStateOf<String?>(null) }
    // The app list is read once per composition, so apps installed while the drawer is showing
    // appear only after it leaves and re-enters the composition.
    val apps = remember { launcherApps(context) }
    // Filtering and ranking rerun on each recomposition, so pin, hide and order changes show at
    // once.
    val shown = drawerApps(apps, pinned, hidden, order)
    LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(shown, key = { it.component.flattenToString() }) { app ->
            val id = app.component.flattenToString()
            Column(Modifier.padding(8.dp)) {
                // The app's icon above its label.
                Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = { menuFor = id }) {
                    // Failure to start the activity is swallowed.
                    runCatching {
                        // The launch uses a new task and resets an existing task if needed, the
                        // way a home screen starts apps.
                        context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
                    }
                    // Runs even when the start failed; coming from LibraryScreen it toggles
                    // showApps, which hides the drawer.
                    onNavigate()
                }, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Converted to a 96 by 96 pixel bitmap once for each icon Drawable.
                    val icon = remember(app.icon) { app.icon?.toBitmap(96, 96)?.asImageBitmap() }
                    if (icon != null) Image(icon, app.label, Modifier.size(48.dp))
                    Text(app.label, color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center, maxLines = 2)
                }
                if (menuFor == id) {
                    // The visible order is saved, with hidden apps left out. Example: shown [x, y,
                    // z] and MOVE LEFT on y stores [y, x, z]; on the first app the order is saved
                    // unchanged.
                    val ids = shown.map { it.component.flattenToString() }
                    // COLUMNS cycles 3, 4, 5, 6, then back to 3, and any value above 6 also resets
                    // to 3. SHOW HIDDEN is added only while some app is hidden.
                    val actions = listOf(
                        (if (id in pinned) "UNPIN" else "PIN") to { viewModel.setPinnedApps(if (id in pinned) pinned - id else pinned + id) },
                        "MOVE LEFT" to { viewModel.setAppOrder(ids.toMutableList().apply { val i = indexOf(id); if (i > 0) add(i - 1, removeAt(i)) }) },
                        "HIDE" to { viewModel.setHiddenApps(hidden + id) },
                        "COLUMNS $columns" to { viewModel.setAppColumns(if (columns >= 6) 3 else columns + 1) },
                    ) + (if (hidden.isEmpty()) emptyList() else listOf("SHOW HIDDEN" to { viewModel.setHiddenApps(emptySet()) }))
                    // Each action runs and then closes this app's menu.
                    for ((label, action) in actions) {
                        Text(label, Modifier.clickable {
                            action()
                            menuFor = null
                        }.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
