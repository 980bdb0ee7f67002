package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Transaction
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

    /** Adds a collection after the others: its sort order is the count read in the same statement. */
    @Query("INSERT INTO collections (name, sortOrder) SELECT :name, COUNT(*) FROM collections")
    suspend fun insertLast(name: String)

    @Query("UPDATE collections SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    @Query("DELETE FROM collection_games WHERE collectionId = :id")
    suspend fun clearGames(id: Long)

    @Insert
    suspend fun insertLinks(links: List<GameCollectionLink>)

    /** Replaces the collection's games with these. */
    @Transaction
    suspend fun setGames(id: Long, gameIds: List<Long>) {
        clearGames(id)
        insertLinks(gameIds.map { GameCollectionLink(id, it) })
    }
}
