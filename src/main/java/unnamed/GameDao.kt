package unnamed

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDao {
    /** Favourites first, then by title ignoring case. */
    @Query("SELECT * FROM games ORDER BY favorite DESC, title COLLATE NOCASE")
    fun observeAll(): Flow<List<GameRecord>>

    @Query("SELECT * FROM games")
    suspend fun getAll(): List<GameRecord>
}
