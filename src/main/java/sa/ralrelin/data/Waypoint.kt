/*
 * Room row for a named position, where createdAt defaults to the current epoch milliseconds.
 */
package sa.ralrelin.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "waypoints")
data class Waypoint(
    @PrimaryKey val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val createdAt: Long = System.currentTimeMillis(),
)
