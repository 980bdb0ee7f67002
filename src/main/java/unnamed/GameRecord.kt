package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One game of the library: a file (or a title folder) found by the scan, with the user's fields.
 * The column names are those of the `games` table; the property names are those the scanner and
 * the library use.
 */
@Entity(tableName = "games")
data class GameRecord(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "uri") val root: String,
    @ColumnInfo(name = "realPath") val path: String?,
    val fileName: String,
    val title: String,
    val system: String,
    @ColumnInfo(name = "sizeBytes") val size: Long,
    val coreOverride: String?,
    val favorite: Boolean,
    val lastPlayedAt: Long?,
    val playCount: Int,
    @ColumnInfo(name = "isDir") val isTitle: Boolean,
    val gameId: String?,
)
