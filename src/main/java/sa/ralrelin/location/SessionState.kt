/*
 * Immutable snapshot of one navigation session that Session replaces as a whole through copy; only
 * destination, mode, active, route and roadState are saved there, and every other field returns to
 * these defaults on restart.
 */
package sa.ralrelin.location

import sa.ralrelin.domain.RoadState
import sa.ralrelin.routing.RoadRoute

data class SessionState(
    val destination: Destination? = null,
    val mode: String = "direct",
    val active: Boolean = false,
    val recording: String? = null,
    val route: RoadRoute? = null,
    val instruction: String = "",
    val remaining: Double? = null,
    val message: String = "",
    val preparing: Boolean = false,
    val roadState: RoadState = RoadState.SELECTED,
    val serviceFailure: Boolean = false,
    val operationFailed: Boolean = false,
    val captureFailed: Boolean = false,
    val lastCaptureTime: Long? = null,
    val maneuverDistance: Double? = null,
    val maneuverIndex: Int? = null,
)
