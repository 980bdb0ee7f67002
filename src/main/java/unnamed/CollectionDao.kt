package unnamed

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Dao
interface CollectionDao {
    /** By sort order, ties by id. */
    @Query("SELECT * FROM collections ORDER BY sortOrder, id")
    fun observeAll(): Flow<List<CollectionRecord>>

    @Query("SELECT * FROM collection_games")
    fun observeLinkRows(): Flow<List<GameCollectionLink>>

    /** The game ids of each collection. */
    fun observeLinks(): Flow<Map<Long, Set<Long>>> =
        observeLinkRows().map { rows -> rows.groupBy({ it.collectionId }, { it.gameId }).mapValues { it.value.toSet() } }
}
