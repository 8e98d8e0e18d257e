/*
 * Holds the app's shared location and session state as state flows, restores part of the session
 * from a JSON file when built, and writes changes back to it. Persistent changes go through
 * update, which runs a transform under the object's lock, publishes the result and writes mode,
 * active flag, road state, destination and route atomically. telemetry takes the same lock but
 * never writes the file. dismiss stamps the time in preferences before resetting the session
 * through update.
 */
package sa.ralrelin.location

import android.content.Context
import android.util.AtomicFile
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.RoadState
import sa.ralrelin.routing.RoadRoute
import java.io.File

class Session(context: Context) {
    val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val fix = MutableStateFlow<Fix?>(null)
    val locationActive = MutableStateFlow(false)
    val visibleLocationActive = MutableStateFlow(false)
    val recoveryReady = MutableStateFlow(false)
    val state = MutableStateFlow(SessionState())
    /**
     * AtomicFile writes to a separate file and swaps it in, so a failed write leaves the last
     * finished file in place.
     */
    private val file = AtomicFile(File(context.filesDir, "session.json"))

    init {
        // Replace the old catalogue address with the current one.
        if (preferences.getString("catalogueUrl", null) == "https://downloads.catalogue-host.example/v2/catalogue.json") {
            preferences.edit { putString("catalogueUrl", "https://downloads.catalogue-host.example/v2/catalogue-v2.3.json") }
        }
    }

    init {
        try {
            // A missing file, invalid JSON or a destination without name or coordinates throws
            // into the empty catch, leaving the default SessionState.
            val stored = JSONObject(file.openRead().bufferedReader().use { it.readText() })
            val destination = stored.optJSONObject("destination")?.let {
                Destination(it.getString("name"), Coordinate(it.getDouble("lat"), it.getDouble("lon")))
            }
            // Any mode other than direct or road falls back to direct.
            val storedMode = stored.optString("mode", "direct").takeIf { it in listOf("direct", "road") } ?: "direct"
            val storedActive = stored.optBoolean("active")
            val route = stored.optJSONObject("route")?.let { RoadRoute.restore(it) }
            val storedRoadState = runCatching { RoadState.valueOf(stored.optString("roadState", RoadState.SELECTED.name)) }.getOrDefault(RoadState.SELECTED)
            // Only finished road states survive a restart; anything else starts over as selected.
            val roadState = storedRoadState.takeIf { it in listOf(RoadState.STOPPED_OFFLINE, RoadState.FAILED, RoadState.ARRIVED) } ?: RoadState.SELECTED
            state.value = SessionState(destination = destination, mode = storedMode, active = storedActive, route = route, roadState = roadState)
            // Only destination, mode and road state outlive the restore: the stored active flag
            // and route are replaced at once, so a restarted session is inactive and has no route.
            state.value = state.value.copy(active = false, route = null, remaining = null, instruction = "")
        } catch (_: Throwable) {
        }
    }
    /**
     * Only the fields written below reach disk; messages, failure flags, timings and maneuver data
     * stay in memory. The new state is published before the write, so if writing throws, the flow
     * already holds it, the file keeps its old content and the error goes to the caller.
     */
    @Synchronized fun update(transform: (SessionState) -> SessionState) {
        val current = state.value
        val next = transform(current)
        state.value = next
        val stored = JSONObject()
            .put("mode", next.mode)
            .put("active", next.active)
            .put("roadState", next.roadState.name)
        next.destination?.let {
            stored.put("destination", JSONObject().put("name", it.name).put("lat", it.point.lat).put("lon", it.point.lon))
        }
        next.route?.let { stored.put("route", it.json()) }
        val output = file.startWrite()
        try {
            output.write(stored.toString().toByteArray())
            file.finishWrite(output)
            // operationFailed is cleared only after a successful write, as a second publish with
            // no further file write.
            if (next.operationFailed) state.value = next.copy(operationFailed = false)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * Shares update's lock so in-memory changes cannot interleave with an update, but never writes
     * the file.
     */
    fun telemetry(transform: (SessionState) -> SessionState) {
        synchronized(this) { state.value = transform(state.value) }
    }

    fun dismiss() {
        // commit writes the timestamp synchronously before the reset is persisted.
        preferences.edit(commit = true) { putLong("dismissedAt", System.currentTimeMillis()) }
        update { it.copy(recording = null, route = null, instruction = "", active = false, remaining = null, preparing = false, roadState = RoadState.SELECTED) }
    }
}
