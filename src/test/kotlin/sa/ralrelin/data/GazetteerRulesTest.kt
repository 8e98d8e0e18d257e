/*
 * Tests SaudiGazetteer's JSON parsers and its ranked search. place() builds entries shaped like
 * parser output: both names are folded by CoordinateInput.search, and a normalized field joins the
 * two folds and the kind. The indexed test checks that search over all entries returns the same
 * list as search over a scan already filtered by matchesTokens.
 */
package sa.ralrelin.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.ralrelin.DesertApp
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.CoordinateInput

/** SaudiGazetteer: parsing with region filtering, and the ranked search on the scan and indexed paths. */
@RunWith(RobolectricTestRunner::class)
class GazetteerRulesTest {
    private val regions get() = ApplicationProvider.getApplicationContext<DesertApp>().regions
    private val origin = Coordinate(24.0, 46.0)

    /**
     * Longitude defaults to the origin's 46.0, so nearness in the ranking test depends on latitude
     * alone.
     */
    private fun place(id: String, ar: String, en: String, kind: String, lat: Double, cat: String = "desert", lon: Double = 46.0) =
        CoordinateInput.search(ar).let { a ->
            CoordinateInput.search(en).let { e -> GazetteerPlace(id, ar, en, cat, kind, "", lat, lon, "$a $e $kind", a, e) }
        }

    @Test fun parseJsonFiltersByRegionBoundsOrRegionsAndSortsByKind() {
        val raw = """[
            {"id":"well","ar":"بئر","en":"Well","cat":"water_fuel","kind":"water_well","region":"riyadh","lat":24.0,"lon":46.0},
            {"id":"riyadh","ar":"الرياض","en":"Riyadh","cat":"town","kind":"city","region":"riyadh","lat":24.7136,"lon":46.6753},
            {"id":"wrong","ar":"جدة","en":"Jeddah","region":"riyadh","lat":21.4858,"lon":39.1925},
            {"id":"jeddah","ar":"جدة","en":"Jeddah","lat":21.4858,"lon":39.1925},
            {"id":"cairo","ar":"القاهرة","en":"Cairo","region":"egypt","lat":30.04,"lon":31.24}]"""
        val places = SaudiGazetteer.parseJson(raw, regions)
        // "wrong" names the riyadh region but lies at the jeddah entry's point, and cairo's region
        // is not among the app's, so both are dropped. The rest come out as city, then water_well,
        // then the landmark default.
        assertEquals(listOf("riyadh", "well", "jeddah"), places.map { it.id })
        // Missing cat and kind default to desert and landmark, and the folded Arabic name ends in
        // heh where the raw name has teh marbuta.
        assertEquals(GazetteerPlace("jeddah", "جدة", "Jeddah", "desert", "landmark", "", 21.4858, 39.1925, "جده jeddah landmark", "جده", "jeddah"), places[2])
        assertEquals(5, SaudiGazetteer.parseJson(raw).size)
    }

    @Test fun parseLegacyJsonNamesFromIdsAndFiltersByRegions() {
        val raw = """[{"id":"bir_hima","name":"بئر حمى","lat":24.0,"lon":46.0},
            {"id":"red_sand","name":"الرمال الحمراء","lat":24.6,"lon":46.2},
            {"id":"pyramids","name":"الأهرام","lat":29.98,"lon":31.13}]"""
        val places = SaudiGazetteer.parseLegacyJson(raw, regions)
        // The English name is the id with its underscore turned into a space, and legacy entries
        // get kind curated; pyramids falls to the region filter.
        assertEquals(GazetteerPlace("bir_hima", "بئر حمى", "bir hima", "water_fuel", "curated", "", 24.0, 46.0, "بير حمي bir hima", "بير حمي", "bir hima"), places[0])
        assertEquals(listOf("red_sand" to "desert"), places.drop(1).map { it.id to it.cat })
    }

    @Test fun searchRanksTextMatchThenNearness() {
        val exact = place("exact", "خريص", "Khurais", "landmark", 25.0)
        val prefix = place("prefix", "خريص الجديدة", "Khurais New", "landmark", 24.5)
        val curated = place("curated", "خريص القديمة", "Old Khurais", "curated", 24.3)
        val major = place("major", "غرب خريص", "West Khurais", "town", 24.2, cat = "town")
        val other = place("other", "طريق خريص", "Road to Khurais", "landmark", 24.1)
        val entries = listOf(other, major, place("none", "بعيد", "Elsewhere", "city", 24.0), curated, prefix, exact)
        // Upper case still matches, and "none" shares no token. The order is exact name, then
        // prefix, then the curated and town entries, then the rest.
        assertEquals(listOf(exact, prefix, curated, major, other), SaudiGazetteer.search(entries, "KHURAIS", origin = origin))
        assertEquals(listOf(exact, prefix), SaudiGazetteer.search(entries, "khurais", origin = origin, limit = 2))
        // The article is dropped, so every entry matches with no exact or prefix score.
        assertEquals(listOf(curated, major, other, prefix, exact), SaudiGazetteer.search(entries, "الخريص", origin = origin))
        assertEquals(listOf(major), SaudiGazetteer.search(entries, "khurais", category = "town", origin = origin))
    }

    @Test fun indexedSearchGivesTheScanAnswer() {
        val arPrefix = listOf("بئر", "وادي", "جبل", "نفود", "روضة")
        val arName = listOf("الخرج", "سدير", "الحسا", "تبوك", "خريص", "القصيم", "عرعر")
        val enPrefix = listOf("Bir", "Wadi", "Jabal", "Nafud", "Rawdat")
        val enName = listOf("Kharj", "Sudair", "Hasa", "Tabuk", "Khurais", "Qassim", "Arar")
        // Latitude is 17.0 plus (i*37 mod 130)/10, spanning 17.0 to 29.9; for i = 5, 185 mod 130 =
        // 55 gives 22.5. Kinds and categories cycle every 4 and 3 entries.
        val entries = List(300) { i ->
            val p = place("p$i", "${arPrefix[i % 5]} ${arName[i % 7]} $i", "${enPrefix[i % 5]} ${enName[i % 7]} $i",
                listOf("city", "curated", "landmark", "town")[i % 4], 17.0 + i * 37 % 130 / 10.0,
                listOf("desert", "town", "water_fuel")[i % 3], 37.0 + i * 53 % 170 / 10.0)
            // Six entries have their derived search fields blanked. The scan still finds them by
            // their raw names, so the indexed path must find them too.
            if (i % 50 == 0) p.copy(normalized = "", arNorm = "", enNorm = "", charMask = 0L) else p
        }
        for (query in listOf("خرج", "الخرج", "kharj 1", "wadi khurais", "qa", "بئر الحسا", "q", "zzz", "kharais")) {
            for (category in listOf("all", "desert")) {
                val scan = SaudiGazetteer.search(
                    entries.filter { CoordinateInput.matchesTokens(query, it.ar, it.en, it.kind) }, query, category, origin, 8)
                assertEquals("$query/$category", scan, SaudiGazetteer.search(entries, query, category, origin, 8))
            }
        }
    }
}
