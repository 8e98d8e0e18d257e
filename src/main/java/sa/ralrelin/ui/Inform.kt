package sa.ralrelin.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sa.ralrelin.data.Track
import sa.ralrelin.location.Destination

/**
 * Shows [text] as the screen's one message line. A new message replaces any undo offer; the id
 * changes even for the same text so the line is shown again.
 */
internal fun inform(
    feedbackTrack: MutableState<Track?>,
    undoDestination: MutableState<Pair<Destination, String>?>,
    message: MutableState<String?>,
    messageId: MutableIntState,
    text: String,
    track: Track? = null,
) {
    message.value = text
    messageId.intValue++
    feedbackTrack.value = track
    undoDestination.value = null
}
