package sa.ralrelin.routing

import sa.ralrelin.domain.Coordinate

/** Online place-search result; display name follows the current language. */
data class OnlinePlaceResult(
    val id: String,
    val ar: String,
    val en: String,
    val subtitle: String,
    val cat: String,
    val lat: Double,
    val lon: Double
) {
    val point get() = Coordinate(lat, lon)

    /**
     * A blank name in the requested language falls back to the other language.
     */
    fun displayName(arabic: Boolean) = if (arabic) ar.ifBlank { en } else en.ifBlank { ar }
}
