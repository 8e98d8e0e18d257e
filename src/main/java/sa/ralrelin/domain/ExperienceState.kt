/*
 * Reduces permission, service and fix flags to single state values and picks the map layer. The
 * checks in location and capture run in priority order, so the first failing condition wins; for
 * example, a missing precise permission hides that location services are off.
 */
package sa.ralrelin.domain

object ExperienceState {
    fun location(
        precise: Boolean,
        coarse: Boolean,
        enabled: Boolean,
        failure: Boolean,
        fix: Fix?,
        inside: Boolean,
        now: Long,
        running: Boolean = true
    ): LocationState = when {
        !precise -> if (coarse) LocationState.APPROXIMATE_ONLY else LocationState.PERMISSION_REQUIRED
        !enabled -> LocationState.SERVICES_OFF
        failure -> LocationState.SERVICE_FAILURE
        !running -> LocationState.PAUSED
        fix == null -> LocationState.ACQUIRING
        !inside -> LocationState.OUTSIDE_COVERAGE
        !fix.fresh(now) -> LocationState.STALE
        !fix.accurate() -> LocationState.LOW_ACCURACY
        else -> LocationState.USABLE
    }

    fun capture(lastPoint: Long?, now: Long, failed: Boolean = false, running: Boolean = true): CaptureState = when {
        failed -> CaptureState.FAILED
        !running -> CaptureState.PAUSED
        lastPoint == null -> CaptureState.WAITING
        // Counts as capturing when the last point is 0 to 15,000 ms old; a point later than now
        // counts as a gap.
        now - lastPoint in 0..15_000 -> CaptureState.CAPTURING
        else -> CaptureState.GAP
    }

    fun arrivalCandidate(fix: Fix, target: Coordinate, now: Long): Boolean =
        fix.usable(now) && fix.accuracy <= 25f && Geo.distance(fix.point, target) <= 25.0

    /**
     * A satellite request falls back to desert when offline, and unknown names also give desert.
     */
    fun effectiveLayer(requested: String, online: Boolean): String = when {
        requested == "satellite" && online -> "satellite"
        requested == "offline" -> "offline"
        else -> "desert"
    }

    fun resolvedLayer(requested: String, online: Boolean, hasOfflinePackages: Boolean): String {
        val layer = effectiveLayer(requested, online)
        // When offline with packages available, desert switches to offline even if desert was the
        // requested layer.
        return if (layer == "desert" && !online && hasOfflinePackages) "offline" else layer
    }
}
