package sa.ralrelin.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/** Pure coordinate format/parse logic: one axis's decimal degrees to a
 * format's fields, and a parser for the common paste shapes (plain decimal,
 * DMS, letter-prefixed DM, hemisphere suffix). */
object CoordinateFormats {

    /** Decimal degrees to a format's display fields (DD 6dp; DDM arcminutes to
     * 3dp; DMS seconds to 3dp, carrying minutes 60 into the degrees).
     * Always formatted with the US locale. */
    fun fields(value: Double, format: CoordinateFormat): List<String> {
        // The sign is dropped; hemisphere letters carry it.
        val a = abs(value)
        return when (format) {
            CoordinateFormat.DD -> listOf(String.format(Locale.US, "%.6f", a))
            else -> {
                // Integer thousandths of an arcminute or arcsecond; rounding once before splitting
                // carries into higher fields, e.g. 24.5 in DMS gives 88_200_000, then 24, 30,
                // 0.000.
                val scale = if (format == CoordinateFormat.DDM) 60_000L else 3_600_000L
                var total = round(a * scale).toLong()
                val degrees = total / scale
                total %= scale
                if (format == CoordinateFormat.DDM) {
                    listOf(degrees.toString(), String.format(Locale.US, "%.3f", total / 1000.0))
                } else {
                    listOf(
                        degrees.toString(),
                        (total / 60_000L).toString(),
                        String.format(Locale.US, "%.3f", (total % 60_000L) / 1000.0),
                    )
                }
            }
        }
    }

    /** One axis's fields to signed decimal degrees, or null. A negative first
     * field needs a southern/western hemisphere, and a '+' sign a
     * northern/eastern one. */
    fun axis(parts: List<String>, hemisphere: String, latitude: Boolean): Double? {
        if (parts.size !in 1..3) return null
        val valid = if (latitude) listOf("N", "S") else listOf("E", "W")
        if (hemisphere !in valid) return null
        val nums = parts.map { CoordinateInput.number(it) ?: return null }
        val negative = hemisphere == "S" || hemisphere == "W"
        // A negative degree field needs S or W; an explicit '+' needs N or E.
        if (nums[0] < 0.0 && !negative || parts[0].trim().startsWith('+') && negative) {
            return null
        }
        // Minutes and seconds must lie in 0 until 60.
        if (nums.drop(1).any { it < 0.0 || it >= 60.0 }) return null
        // Only the last field may be fractional.
        if (nums.size > 1 && nums[0] % 1.0 != 0.0) return null
        if (nums.size > 2 && nums[1] % 1.0 != 0.0) return null
        // e.g. fields 24, 30, 36 give 24 + 0.5 + 0.01 = 24.51.
        val dd = abs(nums[0]) + (nums.getOrElse(1) { 0.0 }) / 60 + (nums.getOrElse(2) { 0.0 }) / 3600
        val max = if (latitude) 90.0 else 180.0
        // The negated comparison also rejects NaN.
        if (!(dd <= max)) return null
        return if (negative) -dd else dd
    }

    /** Parses a coordinate paste into a lat/lon pair plus the format its first
     * axis implies, or null if it holds no clear 2-axis coordinate. */
    fun parse(value: String): ParsedCoordinate? {
        // Uppercasing lets hemisphere letters match; bidirectional control marks are stripped.
        val text = CoordinateInput.digits(value)
            .uppercase(Locale.US)
            .replace(Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]"), "")
            .trim()
        // Prefix form such as "N 24 30, E 46 40"; an Arabic comma also separates.
        val prefixMatch = Regex("^([NS])\\s*(.+?)\\s*[,;،]?\\s*([EW])\\s*(.+)$").matchEntire(text)
        val suffixMatch = Regex("^(.+?)\\s*([NS])\\s*[,;،]?\\s*(.+?)\\s*([EW])$").matchEntire(text)
        val axisParts: List<String>
        val hemi: List<String>
        when {
            prefixMatch != null -> {
                axisParts = listOf(prefixMatch.groupValues[2], prefixMatch.groupValues[4])
                hemi = listOf(prefixMatch.groupValues[1], prefixMatch.groupValues[3])
            }
            suffixMatch != null -> {
                axisParts = listOf(suffixMatch.groupValues[1], suffixMatch.groupValues[3])
                hemi = listOf(suffixMatch.groupValues[2], suffixMatch.groupValues[4])
            }
            else -> {
                // Without letters, the input must be a pair or exactly two space-separated tokens;
                // a leading minus sets S or W.
                axisParts = CoordinateInput.pair(text)?.let { listOf(it.first, it.second) }
                    ?: Regex("\\s+").split(text).filter(String::isNotEmpty).takeIf { it.size == 2 }
                    ?: return null
                hemi = axisParts.mapIndexed { i, v ->
                    if (v.trim().startsWith('-')) if (i == 0) "S" else "W"
                    else if (i == 0) "N" else "E"
                }
            }
        }
        // Degree, minute and second marks become field separators.
        val axes = axisParts.map {
            it.replace(Regex("[°º′’'″\"]"), " ").trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        }
        // Both axes need the same field count, which picks the format by enum order.
        if (axes[0].size != axes[1].size || axes[0].size !in 1..3) return null
        val lat = axis(axes[0], hemi[0], true) ?: return null
        val lon = axis(axes[1], hemi[1], false) ?: return null
        return ParsedCoordinate(Coordinate(lat, lon), CoordinateFormat.entries[axes[0].size - 1])
    }

}
