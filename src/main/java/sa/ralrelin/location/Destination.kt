package sa.ralrelin.location

import sa.ralrelin.domain.Coordinate

/**
 * A named target point; its equality marks which navigation request is current.
 */
data class Destination(val name: String, val point: Coordinate)
