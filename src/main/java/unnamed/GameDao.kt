/*
 * Room access to the games table: a live stream sorted for the library, a one-shot read of every
 * row, and batch writes matched by primary id.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Update
import androidx.room.Upsert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDao {
    /** Favourites first, then by title ignoring case. */
    @Query("SELECT * FROM games ORDER BY favorite DESC, title COLLATE NOCASE")
    fun observeAll(): Flow<List<GameRecord>>

    @Query("SELECT * FROM games")
    suspend fun getAll(): List<GameRecord>

    /**
     * Inserts rows whose id is new and updates rows whose id already exists.
     */
    @Upsert
    suspend fun upsertAll(games: List<GameRecord>)

    @Update
    suspend fun update(game: GameRecord)

    @Delete
    suspend fun deleteAll(games: List<GameRecord>)
}
