package sa.ralrelin.domain

/**
 * A position in decimal degrees. Invariants are enforced at construction:
 * latitude in `-90..90`, longitude in `-180..180`, both finite.
 */
data class Coordinate(val lat: Double, val lon: Double) {
    init {
        // Violations throw IllegalArgumentException; parse checks ranges first so it returns null
        // instead.
        require(
            lat.isFinite() && lon.isFinite() &&
                lat in -90.0..90.0 && lon in -180.0..180.0,
        )
    }
}
