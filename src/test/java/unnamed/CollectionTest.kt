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
        kotlinx.coroutines.runBlocking {
            app.db.gameDao().upsertAll(listOf("Alpha", "Beta").map { GameRecord(0, "/r/$it.nes", "/r/$it.nes", "$it.nes", it, "NES", 1, null, false, null, 0, false, null) })
        }
        val activity = launcher().get()
        activity.viewModel.createCollection("Sports")

        press(activity, "+ NEW")
        press(activity, "CREATE")
        showing(activity) { "ENTER A NAME" in it }
        type(activity, "  My   Games ")
        press(activity, "CREATE")

        press(activity, "MY GAMES", long = true)
        press(activity, "RENAME")
        type(activity, "sports")
        press(activity, "OK")
        showing(activity) { "THAT NAME IS TAKEN" in it }
        type(activity, "Favourites")
        press(activity, "OK")

        press(activity, "FAVOURITES", long = true)
        press(activity, "EDIT GAMES")
        press(activity, "Alpha")
        press(activity, "SAVE")
        press(activity, "FAVOURITES")
        showing(activity) { "Alpha" in it && "Beta" !in it }
    }

    @Test
    fun collectionsMadeInQuickSuccessionKeepTheirOrder() {
        grantAllFilesAccess()
        val vm = LibraryViewModel(app)
        waitFor { vm.collectionsState.value != null }
        val before = vm.collectionsState.value!!.size
        vm.createCollection("One")
        vm.createCollection("Two")
        waitFor { vm.collectionsState.value?.size == before + 2 }
        assertEquals(listOf(before, before + 1), vm.collectionsState.value!!.drop(before).map { it.sortOrder })
    }
}
