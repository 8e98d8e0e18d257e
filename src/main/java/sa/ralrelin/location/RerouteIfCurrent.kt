/*
 * Applies a new road route only while it matches the current generation, destination and road
 * mode, and the device is online.
 */
package sa.ralrelin.location

import sa.ralrelin.domain.RoadState
import sa.ralrelin.routing.RoadRoute

internal fun NavigationService.rerouteIfCurrent(generation: Int, destination: Destination, route: RoadRoute) {
    val state = app.session.state.value
    // Guidance starts at the first maneuver, its text using the arabic preference defaulting to
    // true; segment and deviation counters reset only when applied.
    if (generation == routeGeneration && (state.active || state.preparing) && state.mode == "road" && state.destination == destination && online()) app.session.update { it.copy(active = true, route = route, instruction = route.maneuvers.firstOrNull()?.text(app.session.preferences.getBoolean("arabic", true)).orEmpty(), remaining = route.metres, message = "", preparing = false, roadState = RoadState.GUIDING, maneuverIndex = route.maneuvers.firstOrNull()?.index) }.also { segment = 0; deviated = 0 }
}
