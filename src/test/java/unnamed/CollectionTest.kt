package unnamed

import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    @Test
    fun collectionIsCreatedRenamedAndListsItsGames() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        grantAllFilesAccess()
        val vm = LibraryViewModel(app)
        kotlinx.coroutines.runBlocking {
            app.db.gameDao().upsertAll(listOf(GameRecord(0, "/r/a.nes", "/r/a.nes", "a.nes", "A", "NES", 1, null, false, null, 0, false, null)))
        }
        vm.createCollection("  My   Games ")
        waitFor { vm.collectionsState.value?.size == 1 && vm.games.value.size == 1 }
        val shelf = vm.collectionsState.value!!.single()
        assertEquals("My Games", shelf.name)

        vm.openCollection(shelf.id)
        vm.renameCollection("   ")
        assertEquals("ENTER A NAME", vm.selectedGame.value!!.error)
        vm.selectAllGames()
        vm.saveCollectionGames()
        vm.renameCollection("Favourites")
        waitFor { vm.collectionsState.value?.single()?.name == "Favourites" && vm.collectionGames.value[shelf.id]?.size == 1 }
        assertEquals(setOf(vm.games.value.single().id), vm.collectionGames.value[shelf.id])
    }
}
