package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.util.Locale

// The library's overlay panel and shelf menu (GameLibraryKt calls them LibraryOverlaysKt.*).

/** An overlay over the game list: the games of the collection [target], or a new collection when null. */
data class OverlayRequest(val target: Long?)

/** What the shelf menu shows: its actions, or the rename field. */
enum class ShelfMenuMode { ACTIONS, RENAME }

/** The menu open on the shelf [shelfId]. */
data class ShelfMenuRequest(val shelfId: Long, val mode: ShelfMenuMode)

fun Modifier.withFocusRequester(requester: FocusRequester): Modifier = focusRequester(requester)

@Composable
private fun ActionText(label: String, onClick: () -> Unit) {
    Text(label, Modifier.clickable(onClick = onClick).padding(12.dp, 8.dp), color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium)
}

/** A collection name to enter, with the name check's error under it. */
@Composable
private fun NameField(initial: String, error: String?, confirm: String, onConfirm: (String) -> Unit, onCancel: () -> Unit) {
    var name by remember { mutableStateOf(initial) }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true)
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    Row {
        ActionText(confirm) { onConfirm(name) }
        ActionText("CANCEL", onCancel)
    }
}

/** The panel over the game list while viewModel.overlay is set: a new collection's name, or the games of the open collection. */
@Composable
fun OverlayPanel(viewModel: LibraryViewModel) {
    val request = viewModel.overlay.collectAsState().value ?: return
    val draft = viewModel.selectedGame.collectAsState().value
    val games by viewModel.games.collectAsState()
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().background(colors.background).padding(16.dp, 8.dp)) {
        if (request.target == null) {
            var error by remember { mutableStateOf<String?>(null) }
            Text("NEW COLLECTION", color = colors.primary, style = MaterialTheme.typography.titleSmall)
            NameField("", error, "CREATE", { name ->
                error = viewModel.createCollection(name)
                if (error == null) viewModel.closeOverlay()
            }) { viewModel.closeOverlay() }
        } else if (draft != null) {
            Text(draft.name.uppercase(Locale.ROOT), color = colors.primary, style = MaterialTheme.typography.titleSmall)
            Row {
                ActionText("ALL") { viewModel.selectAllGames() }
                ActionText("SAVE") {
                    viewModel.saveCollectionGames()
                    viewModel.closeOverlay()
                }
                ActionText("CANCEL") { viewModel.closeOverlay() }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(games, key = { it.id }) { game ->
                    val checked = game.id in draft.games.ids
                    Row(Modifier.fillMaxWidth().clickable {
                        viewModel.updateCollectionDraft { it.copy(games = GameIdSet(if (checked) it.games.ids - game.id else it.games.ids + game.id)) }
                    }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked, null)
                        Text(game.title, color = colors.onBackground, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** A shelf's menu, opened by a long press on its tab: edit the collection's games or rename it. */
@Composable
fun ShelfMenu(viewModel: LibraryViewModel, shelf: CollectionRecord, mode: ShelfMenuMode, onAction: (ShelfMenuMode) -> Unit, onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().background(colors.surfaceVariant).padding(16.dp, 8.dp)) {
        Text(shelf.name.uppercase(Locale.ROOT), color = colors.primary, style = MaterialTheme.typography.titleSmall)
        when (mode) {
            ShelfMenuMode.ACTIONS -> Row {
                ActionText("EDIT GAMES") {
                    viewModel.openCollection(shelf.id)
                    viewModel.overlay.value = OverlayRequest(shelf.id)
                    onClose()
                }
                ActionText("RENAME") {
                    viewModel.openCollection(shelf.id)
                    onAction(ShelfMenuMode.RENAME)
                }
                ActionText("CLOSE", onClose)
            }
            // The rename closes the menu once the name check passes.
            ShelfMenuMode.RENAME -> NameField(shelf.name, viewModel.selectedGame.collectAsState().value?.error, "OK", { name ->
                viewModel.renameCollection(name)
                if (viewModel.selectedGame.value == null) onClose()
            }, onClose)
        }
    }
}
