/*
 * Builds a click handler that shows the recording panel for the track being recorded, or else
 * stores the track's id and shows its detail panel.
 */
package sa.ralrelin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import sa.ralrelin.data.Track
import sa.ralrelin.location.SessionState

/**
 * The states are read when the handler runs, not when it is built.
 */
internal fun trackSelectAction(
    track: Track,
    sessionState: State<SessionState>,
    panelState: MutableState<String>,
    detailTrackIdState: MutableState<String>,
): () -> Unit = {
    val session by sessionState
    var panel by panelState
    var detailTrackId by detailTrackIdState
    if (track.id == session.recording) panel = "recording"
    else { detailTrackId = track.id; panel = "track-detail" }
}
