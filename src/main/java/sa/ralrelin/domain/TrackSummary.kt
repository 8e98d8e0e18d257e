/*
 * Consecutive points 0 to 30,000 apart add to captured time and distance; longer steps, a first
 * point over 30,000 after start and a last point over 30,000 before end each count as a gap.
 */
package sa.ralrelin.domain

data class TrackSummary(
  val sessionMillis: Long, val capturedMillis: Long, val metres: Double, val points: Int, val gaps: Int
) {
  companion object {
    fun calculate(started: Long, ended: Long, points: List<CapturedPoint>): TrackSummary {
      val segments = points.zipWithNext()
      // Negative steps from out-of-order points count as neither captured nor gaps.
      val captured = segments.filter { it.second.time - it.first.time in 0..30_000 }
      var trackGaps = segments.count { it.second.time - it.first.time > 30_000 }
      if (points.firstOrNull()?.let { it.time - started > 30_000 } == true) trackGaps++
      if (points.lastOrNull()?.let { ended - it.time > 30_000 } == true) trackGaps++
      return TrackSummary(
        (ended - started).coerceAtLeast(0),
        captured.sumOf { it.second.time - it.first.time },
        captured.sumOf { Geo.distance(it.first.point, it.second.point) },
        points.size, trackGaps
      )
    }
  }
}
