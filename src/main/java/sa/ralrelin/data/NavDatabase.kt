/*
 * Room database over tracks, track points and waypoints at schema version 8, handing out its one
 * DAO.
 */
package sa.ralrelin.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Track::class, TrackPoint::class, Waypoint::class],
    version = 8,
    exportSchema = false
)
abstract class NavDatabase : RoomDatabase() {
    abstract fun dao(): NavDao
}
