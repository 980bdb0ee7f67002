package unnamed

import androidx.room.Entity

/** A game's place in a collection. */
@Entity(tableName = "collection_games", primaryKeys = ["collectionId", "gameId"])
data class GameCollectionLink(
    val collectionId: Long,
    val gameId: Long,
)
