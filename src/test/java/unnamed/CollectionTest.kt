/*
 * Tests collections both from the launcher screen and directly through LibraryViewModel. The first
 * test stores two games in the database and makes one collection through the view model. It then
 * drives creation, renaming, game editing and tab selection by pressing and typing, and finally
 * checks that a fresh view model has all games selected. The second test creates two collections
 * back to back and checks that their sortOrder values continue from the count that existed before.
 */
package unnamed

import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    private val app = ApplicationProvider.getApplicationContext<NebulosApp>()

    @Test
    fun collectionIsMadeRenamedFilledAndFilteredFromTheScreen() {
        grantAllFilesAccess()
        // runBlocking waits for the suspending upsert, so both games are stored before the
        // launcher starts.
        kotlinx.coroutines.runBlocking {
            app.db.gameDao().upsertAll(listOf("Alpha", "Beta").map { GameRecord(0, "/r/$it.nes", "/r/$it.nes", "$it.nes", it, "NES", 1, null, false, null, 0, false, null) })
        }
        val activity = launcher().get()
        // Made before the rename, so that the rename below can run into the taken-name check.
        activity.viewModel.createCollection("Nintendo Entertainment System")

        press(activity, "+ NEW")
        // CREATE with nothing typed is refused, and ENTER A NAME shows instead.
        press(activity, "CREATE")
        showing(activity) { "ENTER A NAME" in it }
        // The name is typed with extra spaces. It shows as the tab MY GAMES, with the runs of
        // spaces collapsed.
        type(activity, "  My   Games ")
        press(activity, "CREATE")

        // Names are compared as they are stored: spaces collapsed, cut to 24 characters.
        press(activity, "MY GAMES", long = true)
        press(activity, "RENAME")
        // With spaces collapsed this is 27 characters, and the name made through the view model is
        // 29. Cut to 24, both give the same text apart from letter case, so the name counts as
        // taken.
        type(activity, "nintendo   entertainment sys.")
        press(activity, "OK")
        showing(activity) { "THAT NAME IS TAKEN" in it }
        // A new collection's overlay, opened and cancelled meanwhile, leaves the rename open.
        press(activity, "+ NEW")
        press(activity, "CANCEL")
        type(activity, "Favourites")
        // Because the rename stayed open, Favourites becomes the new name of the renamed
        // collection.
        press(activity, "OK")

        press(activity, "FAVOURITES", long = true)
        press(activity, "EDIT GAMES")
        press(activity, "Alpha")
        press(activity, "SAVE")
        press(activity, "FAVOURITES")
        // Only Alpha was picked in EDIT GAMES, so the selected tab lists Alpha and not Beta.
        showing(activity) { "Alpha" in it && "Beta" !in it }
        // A tap on the selected tab lists all games again, and a restart keeps that.
        press(activity, "FAVOURITES")
        showing(activity) { "Alpha" in it && "Beta" in it }
        // Tab 0 stands for all games, and a fresh view model reads that back.
        assertEquals(0L, LibraryViewModel(app).selectedTab.value)
    }

    @Test
    fun collectionsMadeInQuickSuccessionKeepTheirOrder() {
        grantAllFilesAccess()
        val vm = LibraryViewModel(app)
        // collectionsState is null until it loads, so before counts only collections that already
        // exist.
        waitFor { vm.collectionsState.value != null }
        val before = vm.collectionsState.value!!.size
        vm.createCollection("One")
        vm.createCollection("Two")
        waitFor { vm.collectionsState.value?.size == before + 2 }
        // If before is 3, the two new collections must have sortOrder 3 and 4, in the order they
        // were created.
        assertEquals(listOf(before, before + 1), vm.collectionsState.value!!.drop(before).map { it.sortOrder })
    }
}
