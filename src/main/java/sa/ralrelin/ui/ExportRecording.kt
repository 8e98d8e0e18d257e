package sa.ralrelin.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.data.Track
import sa.ralrelin.location.Destination

/**
 * Writes the selected recording to [uri] on the IO dispatcher and reports
 * the outcome; a failure keeps the track attached to the message.
 */
internal suspend fun exportRecording(
    app: DesertApp,
    uri: Uri,
    selected: Track?,
    arabic: MutableState<Boolean>,
    feedbackTrack: MutableState<Track?>,
    undoDestination: MutableState<Pair<Destination, String>?>,
    message: MutableState<String?>,
    messageId: MutableIntState,
) {
    // Any exception from the IO write becomes the failure message. Only that path passes selected
    // to inform, keeping the track tied to the message; the success message carries no track.
    runCatching { withContext(Dispatchers.IO) { exportTrack(app, uri, selected!!) } }
        .onSuccess { inform(feedbackTrack, undoDestination, message, messageId, t(arabic, R.string.ui_recording_exported_1)) }
        .onFailure { inform(feedbackTrack, undoDestination, message, messageId, t(arabic, R.string.ui_export_failed_try_another_folder_2), selected) }
}
