/*
 * Room access to recorded tracks, their timestamped points and saved waypoints. A track with a
 * null endTime counts as open, and finishTrack sets endTime to close it.
 */
package sa.ralrelin.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NavDao {
    /**
     * A new row that conflicts with an existing one replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertTrack(track: Track)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertPoint(point: TrackPoint)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveWaypoint(point: Waypoint)
    @Query("UPDATE tracks SET endTime = :time WHERE id = :id") suspend fun finishTrack(id: String, time: Long)
    /**
     * If several tracks are open, this returns the one that started last.
     */
    @Query("SELECT * FROM tracks WHERE endTime IS NULL ORDER BY startTime DESC LIMIT 1") suspend fun activeTrack(): Track?
    @Query("SELECT * FROM track_points WHERE trackId = :id ORDER BY time ASC") suspend fun points(id: String): List<TrackPoint>
    @Query("SELECT COUNT(*) FROM track_points WHERE trackId = :id") suspend fun count(id: String): Int
    /**
     * Returns null when the track has no points.
     */
    @Query("SELECT time FROM track_points WHERE trackId = :id ORDER BY time DESC LIMIT 1") suspend fun lastPointTime(id: String): Long?
    @Query("SELECT * FROM track_points WHERE trackId = :id AND time > :after ORDER BY time ASC") suspend fun pointsAfter(id: String, after: Long): List<TrackPoint>
    @Query("UPDATE tracks SET name = :name WHERE id = :id") suspend fun renameTrack(id: String, name: String)
    /**
     * Open tracks are left alone, so the track being recorded cannot be deleted here.
     */
    @Query("DELETE FROM tracks WHERE id = :id AND endTime IS NOT NULL") suspend fun deleteFinishedTrack(id: String)
    @Query("DELETE FROM waypoints WHERE id = :id") suspend fun deleteWaypoint(id: String)
    /**
     * Room emits a fresh list on this Flow whenever the tracks table changes.
     */
    @Query("SELECT * FROM tracks ORDER BY startTime DESC") fun tracks(): Flow<List<Track>>
    @Query("SELECT * FROM waypoints ORDER BY createdAt DESC") fun waypoints(): Flow<List<Waypoint>>
}
