package sa.ralrelin.data

import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Geo

// A region boundary as a multi-polygon: each polygon is a list of rings, the first ring
// being the outer boundary.
data class Region(
    val id: String,
    val name: String,
    val arabic: String,
    val polygons: List<List<List<Coordinate>>>,
) {
    // Outer rings of all polygons, concatenated.
    val coordinates: List<Coordinate> by lazy(LazyThreadSafetyMode.PUBLICATION) { polygons.flatMap { it.first() } }

    // [minLon, minLat, maxLon, maxLat] over the outer rings.
    val bounds: List<Double> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The infinite starting values mean an empty polygon list gives [+Inf, +Inf, -Inf, -Inf]
        // rather than throwing. A polygon with no rings still throws in first().
        var minLon = Double.POSITIVE_INFINITY
        var minLat = Double.POSITIVE_INFINITY
        var maxLon = Double.NEGATIVE_INFINITY
        var maxLat = Double.NEGATIVE_INFINITY
        for (p in polygons) {
            for (c in p.first()) {
                if (c.lon < minLon) minLon = c.lon
                if (c.lat < minLat) minLat = c.lat
                if (c.lon > maxLon) maxLon = c.lon
                if (c.lat > maxLat) maxLat = c.lat
            }
        }
        listOf(minLon, minLat, maxLon, maxLat)
    }

    /**
     * Each polygon is tested with all of its rings, and the point is inside if any polygon holds
     * it.
     */
    fun contains(point: Coordinate): Boolean = polygons.any { Geo.inPolygon(point, it) }

    companion object {
        /**
         * b uses the bounds layout [minLon, minLat, maxLon, maxLat]. The ring repeats its first
         * corner to close.
         */
        fun rectangle(id: String, name: String, arabic: String, b: List<Double>) = Region(
            id, name, arabic,
            listOf(
                listOf(
                    listOf(
                        Coordinate(b[1], b[0]), Coordinate(b[1], b[2]),
                        Coordinate(b[3], b[2]), Coordinate(b[3], b[0]),
                        Coordinate(b[1], b[0]),
                    ),
                ),
            ),
        )
    }
}
