/*
 * Immutable gazetteer entry holding Arabic and English names, position and search fields. Defaults
 * are evaluated in order, so charMask uses whichever normalized value was passed.
 */
package sa.ralrelin.data

import sa.ralrelin.domain.Coordinate

data class GazetteerPlace(
    val id: String,
    val ar: String,
    val en: String,
    val cat: String,
    val kind: String,
    val region: String,
    val lat: Double,
    val lon: Double,
    val normalized: String = "",
    val arNorm: String = "",
    val enNorm: String = "",
    val defaultRank: Int = kindRank(kind),
    val charMask: Long = charBitMask(normalized),
    val isMajor: Boolean = kind == "city" || kind == "town" || kind == "wadi" || kind == "water_well"
) {
    val point get() = Coordinate(lat, lon)
    /**
     * Falls back to the other language's name when the preferred one is blank.
     */
    fun displayName(arabic: Boolean): String = if (arabic) ar.ifBlank { en } else en.ifBlank { ar }
    /**
     * Returns null when the other name is blank or equals the display name ignoring case. For
     * example, with ar blank and en "Riyadh", the Arabic display name is "Riyadh" and the
     * secondary name is null.
     */
    fun secondaryName(arabic: Boolean): String? = (if (arabic) en else ar).takeIf {
        it.isNotBlank() && !it.equals(displayName(arabic), ignoreCase = true)
    }
}
