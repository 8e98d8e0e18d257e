/*
 * Tests for Geo's great-circle distance, bearing and signed turn angle, its point-in-polygon test
 * with holes, its clamped projection onto a segment and its polyline decoding, for Coverage's
 * classification of a view rectangle against an area, and for TrackSummary's totals. Each test
 * builds its own coordinates, with latitude first, and checks them against exact values or the
 * shared degree constant, so the tests share no state and can run in any order.
 */
package sa.ralrelin.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Geo, Coverage and TrackSummary: the geometry that guidance, map coverage and track totals rest on. */
class GeoRulesTest {
    /**
     * Geo.distance over one degree of longitude on the equator must equal this value to within
     * 1e-6 m, so Geo uses the same radius.
     */
    private val degree = 6_371_008.8 * Math.PI / 180 // metres in one degree of a great circle

    /**
     * Arguments are south, west, north, east. The result is a closed ring of five points whose
     * first point is repeated at the end.
     */
    private fun square(s: Double, w: Double, n: Double, e: Double) =
        listOf(Coordinate(s, w), Coordinate(s, e), Coordinate(n, e), Coordinate(n, w), Coordinate(s, w))

    @Test fun distanceBearingAndTurn() {
        assertEquals(degree, Geo.distance(Coordinate(0.0, 0.0), Coordinate(0.0, 1.0)), 1e-6)
        // Half a great circle is π times the radius, so the formula also holds for points 180° of
        // longitude apart.
        assertEquals(Math.PI * 6_371_008.8, Geo.distance(Coordinate(0.0, 0.0), Coordinate(0.0, 180.0)), 1e-6)
        assertEquals(0.0, Geo.bearing(Coordinate(0.0, 0.0), Coordinate(1.0, 0.0)), 1e-9)
        // Bearings are measured clockwise from north. Due west comes out as 270 rather than -90.
        assertEquals(90.0, Geo.bearing(Coordinate(0.0, 0.0), Coordinate(0.0, 1.0)), 1e-9)
        assertEquals(270.0, Geo.bearing(Coordinate(0.0, 0.0), Coordinate(0.0, -1.0)), 1e-9)
        // These cases fit Geo.angle(a, b) = a − b wrapped by 360. For example, 10 − 350 = −340
        // becomes 20, 350 − 10 = 340 becomes −20, and 0 − 90 stays −90. The comparisons are exact,
        // with a tolerance of 0.0.
        assertEquals(20.0, Geo.angle(10.0, 350.0), 0.0)
        assertEquals(-20.0, Geo.angle(350.0, 10.0), 0.0)
        assertEquals(-90.0, Geo.angle(0.0, 90.0), 0.0)
    }

    @Test fun inPolygonHonoursHoles() {
        // The first ring is the outline and the later rings are holes. A point inside the inner
        // square is therefore outside the polygon, and an empty ring list contains nothing.
        val poly = listOf(square(0.0, 0.0, 10.0, 10.0), square(4.0, 4.0, 6.0, 6.0))
        assertTrue(Geo.inPolygon(Coordinate(2.0, 2.0), poly))
        assertFalse(Geo.inPolygon(Coordinate(5.0, 5.0), poly))
        assertFalse(Geo.inPolygon(Coordinate(11.0, 5.0), poly))
        assertFalse(Geo.inPolygon(Coordinate(5.0, 5.0), emptyList()))
    }

    @Test fun segmentDistanceProjectsAndClamps() {
        val a = Coordinate(0.0, 0.0)
        val b = Coordinate(2.0, 0.0)
        val p = Coordinate(1.0, 1.0)
        // segmentDistance returns (metres, fraction along a→b). The segment runs north along
        // longitude 0, so p at (1, 1) projects to (1, 0), halfway along: 0.5.
        assertEquals(Geo.distance(p, Coordinate(1.0, 0.0)) to 0.5, Geo.segmentDistance(p, a, b))
        // A point before a clamps to fraction 0 and is measured to a. A point beyond b clamps to 1
        // and is measured to b.
        assertEquals(Geo.distance(Coordinate(-1.0, 0.0), a) to 0.0, Geo.segmentDistance(Coordinate(-1.0, 0.0), a, b))
        assertEquals(Geo.distance(Coordinate(3.0, 0.5), b) to 1.0, Geo.segmentDistance(Coordinate(3.0, 0.5), a, b))
        // A segment of zero length gives the distance to a and fraction 0.0.
        assertEquals(Geo.distance(p, a) to 0.0, Geo.segmentDistance(p, a, a))
    }

    @Test fun decodePolylineReadsSixDigitsAndRefusesTruncation() {
        val points = Geo.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        // An empty string decodes to an empty list. A string that is cut short, at either length,
        // or that contains a space throws IllegalArgumentException, and the message is checked
        // once.
        assertEquals(listOf(3.85 to -12.02, 4.07 to -12.095, 4.3252 to -12.6453), points.map { it.lat to it.lon })
        assertEquals(emptyList<Coordinate>(), Geo.decodePolyline(""))
        val truncated = assertThrows(IllegalArgumentException::class.java) { Geo.decodePolyline("_p~iF~ps|U_ulL") }
        assertEquals("Invalid route geometry", truncated.message)
        assertThrows(IllegalArgumentException::class.java) { Geo.decodePolyline("_p~iF~ps|U_ul") }
        assertThrows(IllegalArgumentException::class.java) { Geo.decodePolyline("_p~iF ps|U") }
    }

    @Test fun coverageClassifiesTheView() {
        val area = listOf(listOf(square(0.0, 0.0, 10.0, 10.0), square(4.0, 4.0, 6.0, 6.0)))
        // ViewArea's fifth argument is 10.0 throughout. FULL needs the whole view inside the
        // outline and clear of the hole.
        assertEquals(AreaCoverage.FULL, Coverage.classify(ViewArea(1.0, 1.0, 2.0, 2.0, 10.0), area))
        assertEquals(AreaCoverage.PARTIAL, Coverage.classify(ViewArea(3.0, 3.0, 7.0, 7.0, 10.0), area))
        // This strip's four corners lie in the filled part, but its middle crosses the hole, so
        // the corners alone do not decide the result.
        assertEquals(AreaCoverage.PARTIAL, Coverage.classify(ViewArea(3.0, 4.5, 7.0, 5.5, 10.0), area))
        assertEquals(AreaCoverage.PARTIAL, Coverage.classify(ViewArea(9.0, 9.0, 11.0, 11.0, 10.0), area))
        // A view that contains the whole area is PARTIAL, not FULL.
        assertEquals(AreaCoverage.PARTIAL, Coverage.classify(ViewArea(-1.0, -1.0, 11.0, 11.0, 10.0), area))
        // A view lying wholly inside the hole is ABSENT, just like one far outside.
        assertEquals(AreaCoverage.ABSENT, Coverage.classify(ViewArea(4.5, 4.5, 5.5, 5.5, 10.0), area))
        assertEquals(AreaCoverage.ABSENT, Coverage.classify(ViewArea(20.0, 20.0, 21.0, 21.0, 10.0), area))
    }

    @Test fun trackSummaryCountsGapsAndSkipsBackwardSteps() {
        // Every point lies on the equator, so each step of 1° in lon adds one degree of distance.
        fun at(time: Long, lon: Double) = CapturedPoint(Coordinate(0.0, lon), time)
        val exact = TrackSummary.calculate(0, 90_000, listOf(at(30_000, 0.0), at(60_000, 1.0)))
        // Traced, the second field sums the forward steps of at most 30_000 ms. The last field
        // counts the intervals longer than that, including start→first and last→end. Here all the
        // intervals are exactly 30_000 ms, so the count is 0.
        assertEquals(TrackSummary(90_000, 30_000, exact.metres, 2, 0), exact)
        assertEquals(degree, exact.metres, 1e-6)
        val gappy = TrackSummary.calculate(0, 200_000, listOf(at(30_001, 0.0), at(40_001, 1.0), at(80_001, 2.0), at(70_001, 3.0)))
        // The intervals are start→30_001 (a gap), 10_000 ms (counted, 1°), 40_000 ms (a gap, so
        // its degree is not added), a backward step (skipped), and then a gap to the end. That
        // gives 3 gaps and one degree in total, while all 4 points are counted.
        assertEquals(TrackSummary(200_000, 10_000, gappy.metres, 4, 3), gappy)
        assertEquals(degree, gappy.metres, 1e-6)
        // An end before the start with no points yields all zeros.
        assertEquals(TrackSummary(0, 0, 0.0, 0, 0), TrackSummary.calculate(10, 5, emptyList()))
    }
}
