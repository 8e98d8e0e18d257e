/*
 * A stop-record action finishes any open track, clears recording state and stops the service; any
 * other command ends guidance and stops the service.
 */
package sa.ralrelin.location

import android.content.Intent
import sa.ralrelin.domain.RoadState

internal suspend fun NavigationService.handleStartCommand(intent: Intent?) {
    if (intent?.action == "stop-record") { recording?.let { app.database.dao().finishTrack(it, System.currentTimeMillis()) } ; recording = null; lastCapturedTime = null; app.session.telemetry { it.copy(recording = null) }; stopSelf(); return }
    // Bumping the generation makes late route results fail their currency check.
    routeGeneration++; routeJob?.cancel(); routing = false
    app.session.update { it.copy(active = false, route = null, instruction = "", remaining = null, preparing = false, roadState = RoadState.SELECTED) }
    stopSelf()
}
