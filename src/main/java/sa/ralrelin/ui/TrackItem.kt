/*
 * Renders one recording as a lazy-list row showing its name, its start time and whether it is
 * still recording or saved. Tapping the row runs the action that trackSelectAction builds from the
 * session, panel and detail state.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Route
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import sa.ralrelin.R
import sa.ralrelin.data.Track
import sa.ralrelin.location.SessionState

@Composable
internal fun LazyItemScope.trackItem(
    index: Int,
    items: List<Track>,
    session: State<SessionState>,
    panel: MutableState<String>,
    detailTrackId: MutableState<String>,
    arabic: MutableState<Boolean>,
) {
    // The index must be within items, or the lookup throws.
    val track = items[index]
    // The start time is formatted with a medium date and short time in Arabic or English,
    // following the arabic flag rather than the device locale. A null end time shows the
    // in-progress text.
    ActionRow(
        track.name,
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            Locale(if (arabic.value) "ar" else "en"),
        ).format(Date(track.started)) + " · " + t(arabic, if (track.ended == null) R.string.ui_recording_in_progress_90 else R.string.ui_saved_91),
        Icons.Outlined.Route,
        onClick = trackSelectAction(track, session, panel, detailTrackId),
    )
}
