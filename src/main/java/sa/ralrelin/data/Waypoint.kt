package sa.ralrelin.data

/**
 * A named position whose lat and lon are not range-checked, unlike Coordinate.
 */
data class Waypoint(val id: String, val name: String, val lat: Double, val lon: Double)
