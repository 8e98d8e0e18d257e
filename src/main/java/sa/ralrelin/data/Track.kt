package sa.ralrelin.data

/**
 * ended defaults to null, so a new Track has a start time and no end time.
 */
data class Track(
    val id: String,
    val name: String,
    val started: Long,
    val ended: Long? = null,
)
