package sa.ralrelin.domain

/** A GPS point with its capture time. */
data class CapturedPoint(val point: Coordinate, val time: Long)
