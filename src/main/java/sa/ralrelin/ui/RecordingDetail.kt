/*
 * Shows one saved or still-running GPS recording: its title, start time, a summary built from its
 * stored points, a rename field, export and, for finished tracks, delete with confirmation. Points
 * are read once per track on the IO dispatcher and summarised on each recomposition, while rename
 * and delete call the database DAO from a composition-scoped coroutine. One error flag is shared
 * by rename and delete, so the message below the buttons can come from either.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.domain.CapturedPoint
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.TrackSummary
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@Composable
fun RecordingDetail(app: DesertApp, track: Track, ar: Boolean, onExport: () -> Unit, onDeleted: () -> Unit, onView: (List<TrackPoint>) -> Unit = {}, readPoints: suspend (String) -> List<TrackPoint> = { app.database.dao().points(it) }) {
    // These three states are keyed on track.id, so opening a different track clears the loaded
    // points and the failure flag.
    var points by remember(track.id) { mutableStateOf<List<TrackPoint>?>(null) }
    var readFailed by remember(track.id) { mutableStateOf(false) }
    var readAttempt by remember(track.id) { mutableStateOf(0) }
    // rememberSaveable keeps the draft name across configuration changes, and the track.id key
    // resets it to the new track's stored name.
    var name by rememberSaveable(track.id) { mutableStateOf(track.name) }
    // Not keyed on the track, so an open delete dialog or error message stays when the shown track
    // changes.
    var deleting by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Reloads whenever the track changes, the recording ends (ended goes from null to a time) or
    // Retry bumps readAttempt. CancellationException is rethrown so that a cancelled load is not
    // shown as a read error.
    LaunchedEffect(track.id, track.ended, readAttempt) { readFailed = false; runCatching { withContext(Dispatchers.IO) { readPoints(track.id) } }.onSuccess { points = it }.onFailure { if (it is CancellationException) throw it; readFailed = true } }
    Column( verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(track.name, style = MaterialTheme.typography.titleLarge)
        Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale(if (ar) "ar" else "en")).format(Date(track.started)))
        // Retry only bumps readAttempt to restart the effect above. Until points arrive the
        // loading text shows. For a running track, ended is null and the summary ends at the
        // current clock, so the duration moves on at each recomposition.
        if (readFailed) { Text(localized(ar, R.string.recording_read_failed), color = MaterialTheme.colorScheme.error); TextButton({ readAttempt++ }) { Text(localized(ar, R.string.ui_retry_3)) } }
        else points?.let { selected -> val summary = TrackSummary.calculate(track.started, track.ended ?: System.currentTimeMillis(), selected.map { CapturedPoint(Coordinate(it.lat, it.lon), it.time) }); Text(localized(ar, R.string.ui_session_duration_value, durationText(summary.sessionMillis, ar)), style = tabularTextStyle); Text(localized(ar, R.string.ui_captured_time_value, durationText(summary.capturedMillis, ar)), style = tabularTextStyle); Text(localized(ar, R.string.ui_captured_distance_73) + distanceText(summary.metres, ar)); Text(localized(ar, R.string.ui_saved_points_1_s_gaps_over_30s_2_s_152, summary.points, summary.gaps)); if (selected.isEmpty()) Text(localized(ar, R.string.ui_empty_session_no_gps_points_were_saved_153)) else { Text(localized(ar, R.string.ui_recorded_line_preview_gaps_are_separate_segments_154)); OutlinedButton({ onView(selected) }, Modifier.fillMaxWidth()) { Text(localized(ar, R.string.view_recorded_line)) } }; Text(localized(ar, R.string.ui_this_is_a_recording_preview_track_following_is_u_155)) }
            ?: Text(localized(ar, R.string.ui_loading_recording_149))
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(localized(ar, R.string.ui_recording_name_156)) })
        // Saves the trimmed name, and blank names disable the button. A later success clears the
        // error flag, even one left by a failed delete.
        OutlinedButton({ scope.launch { runCatching { app.database.dao().renameTrack(track.id, name.trim()) }.onSuccess { hasError = false }.onFailure { hasError = true } } }, enabled = name.isNotBlank()) { Text(localized(ar, R.string.ui_save_name_157)) }
        // A running track (ended == null) exports under the snapshot label instead.
        Button(onExport, Modifier.fillMaxWidth()) { Text(if (track.ended == null) localized(ar, R.string.ui_export_gpx_snapshot_158) else localized(ar, R.string.ui_export_gpx_92)) }
        // Deleting is offered only once the recording has ended.
        if (track.ended != null) TextButton({ deleting = true }) { Text(localized(ar, R.string.ui_delete_recording_159)) }
        if (hasError) Text(localized(ar, R.string.ui_could_not_update_recording_retry_160), color = MaterialTheme.colorScheme.error)
    }
    // Any outcome closes the dialog. Success calls onDeleted to leave the screen, and failure
    // shows the shared error text.
    if (deleting) AlertDialog({ deleting = false }, { TextButton({ scope.launch { runCatching { app.database.dao().deleteFinishedTrack(track.id) }.onSuccess { deleting = false; onDeleted() }.onFailure { deleting = false; hasError = true } } }) { Text(localized(ar, R.string.ui_delete_108)) } }, dismissButton = { TextButton({ deleting = false }) { Text(localized(ar, R.string.ui_cancel_41)) } }, text = { Text(localized(ar, R.string.ui_delete_this_recording_and_its_saved_points_161)) })
}
