/*
 * Pins CoordinateFormats and CoordinateInput with literal cases: each input must be read to the
 * given value, or refused with null or an error code.
 */
package sa.ralrelin.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** CoordinateFormats and CoordinateInput: the parse, format and search rules behind coordinate entry. */
class CoordinateRulesTest {
    private fun parsed(text: String) = CoordinateFormats.parse(text)

    @Test fun parseReadsEachPasteShape() {
        assertEquals(ParsedCoordinate(Coordinate(24.7136, 46.6753), CoordinateFormat.DD), parsed("24.7136, 46.6753"))
        assertEquals(ParsedCoordinate(Coordinate(-24.5, -46.5), CoordinateFormat.DD), parsed("-24.5 -46.5"))
        // Hemisphere letters may be lower case; 24°30'36" is 24 + 30/60 + 36/3600 = 24.51, and W
        // negates the longitude.
        val dms = parsed("24°30'36\"N 46°40'12\"w")!!
        assertEquals(CoordinateFormat.DMS, dms.format)
        assertEquals(24.51, dms.point.lat, 1e-9)
        assertEquals(-(46 + 40 / 60.0 + 12 / 3600.0), dms.point.lon, 1e-9)
        // Leading letters work too; two fields per axis mean DDM, and 45 minutes add 0.75.
        assertEquals(ParsedCoordinate(Coordinate(-24.5, 46.75), CoordinateFormat.DDM), parsed("S 24 30, E 46 45"))
        // Arabic-Indic digits and separators read like ASCII ones, and a leading right-to-left
        // mark is ignored. With a space between the axes, commas act as decimal points.
        assertEquals(ParsedCoordinate(Coordinate(24.5, 46.75), CoordinateFormat.DD), parsed("٢٤٫٥، ٤٦٫٧٥"))
        assertEquals(ParsedCoordinate(Coordinate(24.5, 46.75), CoordinateFormat.DD), parsed("\u200F24,5 46,75"))
        // Field counts differ, no second axis, a third token, a latitude past 90.
        assertNull(parsed("24 30N 46E"))
        assertNull(parsed("24.5"))
        assertNull(parsed("24.5 46.5 12"))
        assertNull(parsed("91 46"))
    }

    @Test fun fieldsRoundOnceAndCarry() {
        // Fields hold the magnitude only, so -24.5 gives 24.500000.
        assertEquals(listOf("24.500000"), CoordinateFormats.fields(-24.5, CoordinateFormat.DD))
        assertEquals(listOf("24", "30.000"), CoordinateFormats.fields(24.5, CoordinateFormat.DDM))
        assertEquals(listOf("24", "30", "0.000"), CoordinateFormats.fields(24.5, CoordinateFormat.DMS))
        assertEquals(listOf("46", "40", "12.000"), CoordinateFormats.fields(46 + 40 / 60.0 + 12 / 3600.0, CoordinateFormat.DMS))
        // 0.99999999° is 3599.99996 s, which rounds to 3600.000 and carries into a whole degree.
        // In DDM, 59.999994 minutes round to 60.000 and carry the same way.
        assertEquals(listOf("25", "0", "0.000"), CoordinateFormats.fields(24.99999999, CoordinateFormat.DMS))
        assertEquals(listOf("25", "0.000"), CoordinateFormats.fields(24.9999999, CoordinateFormat.DDM))
    }

    @Test fun axisRefusesBadFields() {
        assertEquals(-24.51, CoordinateFormats.axis(listOf("24", "30", "36"), "S", true)!!, 1e-9)
        // An explicit minus agrees with S and is not applied twice.
        assertEquals(-24.5, CoordinateFormats.axis(listOf("-24.5"), "S", true)!!, 0.0)
        // Refused: 60 minutes or seconds, a fraction before another field, a sign against the
        // hemisphere, a latitude letter on a longitude, and 90°0'1". The limit itself is
        // inclusive.
        assertNull(CoordinateFormats.axis(listOf("24", "60"), "N", true))
        assertNull(CoordinateFormats.axis(listOf("24", "30", "60"), "N", true))
        assertNull(CoordinateFormats.axis(listOf("24.5", "30"), "N", true))
        assertNull(CoordinateFormats.axis(listOf("24", "30.5", "10"), "N", true))
        assertNull(CoordinateFormats.axis(listOf("-24.5"), "N", true))
        assertNull(CoordinateFormats.axis(listOf("+46.5"), "W", false))
        assertNull(CoordinateFormats.axis(listOf("46.5"), "N", false))
        assertNull(CoordinateFormats.axis(listOf("90", "0", "1"), "N", true))
        assertEquals(180.0, CoordinateFormats.axis(listOf("180"), "E", false)!!, 0.0)
    }

    @Test fun inputNumbersPairsAndErrors() {
        assertEquals(Pair("24.7", "46.6"), CoordinateInput.pair("24.7,46.6"))
        assertEquals(Pair("24", "46"), CoordinateInput.pair("24, 46"))
        assertEquals(Pair("24", "46"), CoordinateInput.pair("24;46"))
        assertEquals(Pair("24", "46"), CoordinateInput.pair("٢٤،٤٦"))
        // A lone comma with no space and no decimals is refused, as it could be a decimal comma.
        assertNull(CoordinateInput.pair("24,46"))
        assertNull(CoordinateInput.pair("24.7, 46.6, 3"))
        assertNull(CoordinateInput.pair("24.7, x"))
        // Extended Arabic-Indic digits with a decimal comma give 24.5, and NaN and Infinity are
        // not accepted.
        assertEquals(24.5, CoordinateInput.number("۲۴,۵")!!, 0.0)
        assertNull(CoordinateInput.number("NaN"))
        assertNull(CoordinateInput.number("Infinity"))
        // Limits of 90 and 180 are inclusive; past them the code is "range", and unreadable text
        // is "malformed".
        assertNull(CoordinateInput.error("-90", true))
        assertEquals("range", CoordinateInput.error("90.1", true))
        assertNull(CoordinateInput.error("180", false))
        assertEquals("range", CoordinateInput.error("-180.5", false))
        assertEquals("malformed", CoordinateInput.error("24.x", false))
    }

    @Test fun searchFoldsArabicAndSeparators() {
        // Folding drops harakat and tatweel. It maps hamza, madda and wasla alefs to bare alef,
        // teh marbuta to heh, waw with hamza to waw, and alef maksura to yeh.
        assertEquals("احمد", CoordinateInput.search("أَحْمَـــد"))
        assertEquals("ابها ايله اليه مكه موتمر", CoordinateInput.search("  إبها آيلة ٱلية مكة مؤتمر "))
        assertEquals("مسجد يمني", CoordinateInput.search("مسجد يمنى"))
        // Latin is lower-cased and runs of separators become one trimmed space. The lam-alef
        // ligature splits into two letters, and separators alone give an empty string.
        assertEquals("al ula north", CoordinateInput.search("Al-Ula_/North,"))
        assertEquals("لا", CoordinateInput.search("\uFEFB"))
        assertEquals("", CoordinateInput.search(" - "))
    }

    @Test fun matchesTokensTakesTheArticleAlternative() {
        // An article in the query may match a name without it; tokens match in any order and
        // across the names and kind.
        assertTrue(CoordinateInput.matchesTokens("الرياض", "رياض"))
        assertTrue(CoordinateInput.matchesTokens("mosque sakaka", "Sakaka Mosque"))
        assertTrue(CoordinateInput.matchesTokens("الخرج wadi", "وادي خرج", "Wadi"))
        // Every token must match, and the article plus one letter does not match that letter
        // alone. A query with no tokens matches anything.
        assertFalse(CoordinateInput.matchesTokens("الخرج شرق", "خرج"))
        assertFalse(CoordinateInput.matchesTokens("الم", "م"))
        assertTrue(CoordinateInput.matchesTokens(" / ", "anything"))
    }

    @Test fun extractCoordinateReadsLinkForms() {
        assertEquals(Coordinate(24.7136, 46.6753), CoordinateInput.extractCoordinate("https://maps.example/?q=24.7136,46.6753"))
        assertEquals(Coordinate(24.7, 46.6), CoordinateInput.extractCoordinate("https://maps.example/place/@24.7,46.6,15z"))
        assertEquals(Coordinate(-21.5, 39.2), CoordinateInput.extractCoordinate("geo:-21.5,39.2?z=12"))
        assertEquals(Coordinate(24.5, 46.5), CoordinateInput.extractCoordinate(" 24.5 N 46.5 E "))
        assertNull(CoordinateInput.extractCoordinate("https://maps.example/?id=24.7,46.6"))
        assertNull(CoordinateInput.extractCoordinate("geo:95.0,46.6"))
        assertNull(CoordinateInput.extractCoordinate("   "))
    }
}
