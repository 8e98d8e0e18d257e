/*
 * Room entity holding one row per recorded track, keyed by string id; ended stays null until set.
 */
package sa.ralrelin.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracks")
data class Track(
    @PrimaryKey val id: String,
    val name: String,
    @ColumnInfo(name = "startTime") val started: Long,
    @ColumnInfo(name = "endTime") val ended: Long? = null,
)
