/*
 * Normalizes coordinate and search text so that Arabic-Indic and extended Arabic-Indic digits, the
 * Arabic decimal separator and the Arabic comma are read like their ASCII forms. Every other
 * function here works on this normalized text: number, pair and error parse it, and search folds
 * it for the token matching in matchesTokens. extractCoordinate tries CoordinateFormats first and
 * falls back to a regex over the digit-normalized text.
 */
package sa.ralrelin.domain

import java.text.Normalizer

object CoordinateInput {
    fun digits(value: String): String = value.map {
        when {
            it in '\u0660'..'\u0669' -> ('0'.code + Character.digit(it, 10)).toChar()
            it in '\u06F0'..'\u06F9' -> ('0'.code + Character.digit(it, 10)).toChar()
            it == '\u066B' -> '.'
            else -> it
        }
    }.joinToString("").trim()

    fun number(value: String): Double? {
        // A comma counts as a decimal point, so "12,5" parses as 12.5.
        val parsed = digits(value).replace(',', '.').toDoubleOrNull() ?: return null
        // NaN and overflowing input such as "1e400" become null instead of a non-finite double.
        return parsed.takeIf { it.isFinite() }
    }

    fun pair(value: String): Pair<String, String>? {
        val clean = digits(value).replace('\u060C', ',')
        // A semicolon takes priority as the separator; otherwise the comma is used, which includes
        // any converted Arabic comma.
        val parts = clean.split(if (clean.contains(';')) ';' else ',').map { it.trim() }
        // A bare "a,b" only counts as a pair when the separator is unambiguous or the first part is decimal.
        val explicitPair = clean.contains(';')
            || value.contains('\u060C')
            || clean.contains(Regex(",\\s+"))
            || parts.firstOrNull()?.contains('.') == true
        // "24.7, 46.6" passes, but "24,7" gives null because it has no space, no semicolon and no
        // decimal in its first part, so it is read as a single number.
        return if (explicitPair && parts.size == 2 && parts.all { number(it) != null }) {
            Pair(parts[0], parts[1])
        } else {
            null
        }
    }

    /**
     * Returns "malformed" for a non-number, "range" when it falls outside ±90 (latitude) or ±180
     * (longitude), and null when valid; both bounds are inclusive.
     */
    fun error(value: String, latitude: Boolean): String? {
        val number = number(value) ?: return "malformed"
        val low = if (latitude) -90.0 else -180.0
        val high = if (latitude) 90.0 else 180.0
        return if (number in low..high) null else "range"
    }

    // Folds Arabic letter variants, drops diacritics and tatweel, lowercases and collapses separators.
    fun search(value: String): String {
        if (value.isEmpty()) return ""
        // NFKC runs only if a character is at or above U+FB50, which covers the Arabic
        // presentation forms.
        val normalized = if (value.any { it.code >= 0xFB50 }) Normalizer.normalize(value, Normalizer.Form.NFKC) else value
        val out = StringBuilder(normalized.length)
        // Starting as true drops leading separators; each run of separators then collapses to one
        // space.
        var space = true
        for (ch in normalized) {
            // The alef, waw and yeh variant branches must come before the general Arabic range,
            // which also contains them.
            val mapped = when (ch) {
                in '\u064B'..'\u065F', '\u0670', '\u0640' -> continue
                '-', '_', '/', ',', '\u060C' -> ' '
                '\u0622', '\u0623', '\u0625', '\u0671' -> 'ا'
                '\u0624' -> 'و'
                '\u0626', '\u0649' -> 'ي'
                '\u0629' -> 'ه'
                in 'a'..'z', in '0'..'9', in '\u0621'..'\u064A' -> ch
                in 'A'..'Z' -> ch.lowercaseChar()
                else ->
                    if (ch.isWhitespace()) ' ' else if (ch.isUpperCase()) ch.lowercaseChar() else ch
            }
            if (mapped == ' ') {
                if (!space) {
                    out.append(' ')
                    space = true
                }
            } else {
                out.append(mapped)
                space = false
            }
        }
        if (out.lastOrNull() == ' ') out.setLength(out.length - 1)
        return out.toString()
    }

    fun matches(name: String, alias: String, query: String): Boolean =
        matchesTokens(query, name, alias)

    fun matchesTokens(query: String, vararg fields: String): Boolean {
        val needle = search(query)
        // A blank query matches every record.
        if (needle.isEmpty()) return true
        val haystack = fields.joinToString(" ") { search(it) }
        if (haystack.contains(needle)) return true
        // The fallback accepts tokens in any order when each one appears somewhere in the joined
        // fields; a token longer than three characters that starts with the article ال also
        // matches with the article removed.
        val tokens = needle.split(' ').filter { it.isNotEmpty() }
        return tokens.isEmpty() || tokens.all {
            haystack.contains(it) || (it.startsWith("ال") && it.length > 3 && haystack.contains(it.removePrefix("ال")))
        }
    }

    fun extractCoordinate(raw: String): Coordinate? {
        val clean = raw.trim()
        if (clean.isEmpty()) return null
        CoordinateFormats.parse(clean)?.let { return it.point }
        // Latitude takes one or two integer digits and longitude one to three, separated by commas
        // or whitespace, so "geo:24.5,46.7" gives 24.5 and 46.7.
        val decimal = Regex("""(?:[?&](?:q|ll|query)=|@|geo:)(-?\d{1,2}(?:\.\d+)?)[,\s]+(-?\d{1,3}(?:\.\d+)?)""")
            .find(digits(clean))
        val lat = decimal?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        val lon = decimal?.groupValues?.getOrNull(2)?.toDoubleOrNull()
        // Out-of-range values give null rather than a clamped point.
        return if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) Coordinate(lat, lon) else null
    }
}
