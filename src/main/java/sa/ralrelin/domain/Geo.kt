/*
 * Offers spherical distance and bearing, point-in-polygon tests and the nearest point on a
 * segment, plus decoding of delta-encoded polyline strings at 1e6 scale.
 */
package sa.ralrelin.domain

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow

/** Offline geometry and a guarded polyline decoder. */
object Geo {
  fun distance(a: Coordinate, b: Coordinate): Double {
    val r = 6_371_008.8; val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat)
    val h = Math.sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * Math.sin(Math.toRadians(b.lon - a.lon) / 2).pow(2)
    // Clamping h keeps sqrt and asin defined when rounding pushes it past 0..1.
    return 2 * r * asin(Math.sqrt(h.coerceIn(0.0, 1.0)))
  }
  fun bearing(a: Coordinate, b: Coordinate): Double {
    val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat); val dl = Math.toRadians(b.lon - a.lon)
    val y = Math.sin(dl) * cos(p2); val x = cos(p1) * Math.sin(p2) - Math.sin(p1) * cos(p2) * cos(dl)
    // Adding 360 maps atan2's range into 0..360, so -90 becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
  }
  /**
   * Signed turn: target 10, heading 350 gives (200 % 360) - 180 = 20.
   */
  fun angle(target: Double, heading: Double) = (target - heading + 540) % 360 - 180
  fun inRing(p: Coordinate, ring: List<Coordinate>): Boolean {
    var inside = false; var j = ring.lastIndex
    for (i in ring.indices) {
      // Toggles on each edge that straddles the point's latitude and crosses it east of the point.
      if ((ring[i].lat > p.lat) != (ring[j].lat > p.lat) &&
        p.lon < (ring[j].lon - ring[i].lon) * (p.lat - ring[i].lat) / (ring[j].lat - ring[i].lat) + ring[i].lon
      ) inside = !inside
      j = i
    }
    return inside
  }
  /**
   * Later rings act as holes.
   */
  fun inPolygon(p: Coordinate, rings: List<List<Coordinate>>) =
    rings.isNotEmpty() && inRing(p, rings[0]) && rings.drop(1).none { inRing(p, it) }
  fun segmentDistance(p: Coordinate, a: Coordinate, b: Coordinate): Pair<Double, Double> {
    val scale = cos(Math.toRadians(p.lat)); val x = (b.lon - a.lon) * scale; val y = b.lat - a.lat
    // Longitude is scaled by cos(lat) so t, clamped to 0..1, is the nearest fraction along a to b.
    val t = if (x * x + y * y < 1e-18) 0.0 else (((p.lon - a.lon) * scale * x + (p.lat - a.lat) * y) / (x * x + y * y)).coerceIn(0.0, 1.0)
    val q = Coordinate(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t); return distance(p, q) to t
  }
  fun decodePolyline(encoded: String): List<Coordinate> {
    var i = 0; var lat = 0L; var lon = 0L; val out = mutableListOf<Coordinate>()
    fun part(): Long {
      var result = 0L; var shift = 0
      while (true) {
        require(i < encoded.length && shift <= 60) { "Invalid route geometry" }; val b = encoded[i++].code - 63
        require(b in 0..63); result = result or ((b and 31).toLong() shl shift); shift += 5
        // A chunk under 32 ends a value; low bit 1 marks negatives, so 3 decodes to -2.
        if (b < 32) return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
      }
    }
    while (i < encoded.length) {
      lat += part(); lon += part(); out += Coordinate(lat / 1e6, lon / 1e6)
      require(out.size <= 200_000)
    }
    return out
  }
}
