/*
 * Ends guidance after a failed route request only if the request, destination and active or
 * preparing state are still current.
 */
package sa.ralrelin.location

import sa.ralrelin.domain.RoadState

/**
 * Online failures mean no road route; offline ones mean routing needs a connection.
 */
internal fun NavigationService.markRerouteFailed(generation: Int, destination: Destination) = app.session.update { session ->
    if (generation != routeGeneration || session.destination != destination || (!session.active && !session.preparing)) session else session.copy(active = false, route = null, instruction = "", remaining = null, message = if (online()) "road-unavailable" else "road-online-only", preparing = false, roadState = if (online()) RoadState.FAILED else RoadState.STOPPED_OFFLINE)
}
