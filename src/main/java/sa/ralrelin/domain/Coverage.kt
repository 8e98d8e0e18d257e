/*
 * Classifies a rectangular view area against polygons as full, partial or absent coverage.
 * classify combines Geo.inPolygon corner tests, checks for ring vertices inside the area, and
 * boundary, which runs every ring edge against the four area edges through the segment test in
 * intersects.
 */
package sa.ralrelin.domain

object Coverage {
    private fun cross(p: Coordinate, q: Coordinate, r: Coordinate): Double =
        (q.lon - p.lon) * (r.lat - p.lat) - (q.lat - p.lat) * (r.lon - p.lon)

    private fun intersects(a: Coordinate, b: Coordinate, c: Coordinate, d: Coordinate): Boolean {
        // A cheap bounding-box rejection runs before the cross-product orientation test.
        if (maxOf(a.lon, b.lon) < minOf(c.lon, d.lon) || maxOf(c.lon, d.lon) < minOf(a.lon, b.lon) ||
            maxOf(a.lat, b.lat) < minOf(c.lat, d.lat) || maxOf(c.lat, d.lat) < minOf(a.lat, b.lat)
        ) return false
        // Using <= counts touching and collinear overlap as crossing, so an area edge lying on a
        // ring edge rules out FULL.
        return cross(a, b, c) * cross(a, b, d) <= 0.0 && cross(c, d, a) * cross(c, d, b) <= 0.0
    }

    private fun boundary(area: ViewArea, ring: List<Coordinate>): Boolean {
        val corners = area.corners
        for (i in ring.indices) {
            for (j in corners.indices) {
                if (intersects(ring[i], ring[(i + 1) % ring.size], corners[j], corners[(j + 1) % 4])) return true
            }
        }
        return false
    }

    fun classify(area: ViewArea, polygons: List<List<List<Coordinate>>>): AreaCoverage {
        return when {
            // FULL needs all four corners inside one polygon, with no vertex of any of its rings
            // inside the area and no edge crossing.
            polygons.any { poly ->
                area.corners.all { Geo.inPolygon(it, poly) } && poly.all { ring -> ring.none(area::contains) && !boundary(area, ring) }
            } -> AreaCoverage.FULL
            // PARTIAL looks only at each polygon's first ring.
            polygons.any { poly -> area.corners.any { Geo.inPolygon(it, poly) } || poly.first().any(area::contains) || boundary(area, poly.first()) } -> AreaCoverage.PARTIAL
            else -> AreaCoverage.ABSENT
        }
    }
}
