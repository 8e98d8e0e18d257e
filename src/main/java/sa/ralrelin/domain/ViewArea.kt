/*
 * Holds a visible map box and zoom, giving its four corners and an inclusive point-inside test.
 */
package sa.ralrelin.domain

data class ViewArea(val south: Double, val west: Double, val north: Double, val east: Double, val zoom: Double) {
    val corners get() = listOf(Coordinate(south, west), Coordinate(south, east), Coordinate(north, east), Coordinate(north, west))
    operator fun contains(p: Coordinate) = p.lat in south..north && p.lon in west..east
}
