/*
 * Writes a track's stored points as GPX to a content URI.
 */
package sa.ralrelin.ui

import android.net.Uri
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackExport

internal suspend fun exportTrack(app: DesertApp, uri: Uri, track: Track) {
    // Mode "wt" truncates old content, and use closes the writer even when the export throws.
    app.contentResolver.openOutputStream(uri, "wt")!!.bufferedWriter().use { w ->
        TrackExport.gpx(w, track.name, app.database.dao().points(track.id))
    }
}
