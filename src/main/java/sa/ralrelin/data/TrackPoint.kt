/*
 * Room rows holding timestamped track positions.
 */
package sa.ralrelin.data

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key allows one point per track per time, and deleting a Track cascades to its
 * points.
 */
@Entity(
    tableName = "track_points",
    primaryKeys = ["trackId", "time"],
    foreignKeys = [ForeignKey(entity = Track::class, parentColumns = ["id"], childColumns = ["trackId"], onDelete = ForeignKey.CASCADE)],
)
data class TrackPoint(
    val trackId: String,
    val time: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val altitude: Double?,
)
