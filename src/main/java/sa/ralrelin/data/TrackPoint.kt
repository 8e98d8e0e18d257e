package sa.ralrelin.data

/**
 * One fix in the track named by trackId; altitude may be absent.
 */
data class TrackPoint(
    val trackId: String,
    val time: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val altitude: Double?,
)
