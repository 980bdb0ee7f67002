package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user collection (a shelf of the library). */
@Entity(tableName = "collections")
data class CollectionRecord(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val name: String,
    val sortOrder: Int,
)
