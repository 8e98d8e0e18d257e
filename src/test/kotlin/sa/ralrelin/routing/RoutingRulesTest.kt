/*
 * Feeds hand-built JSON to the app's route, update-manifest and place-search parsers under
 * Robolectric, checking both the values they return and the inputs they refuse with
 * IllegalArgumentException. Route input comes from trip, which fills a two-leg trip template with
 * polylines encoded by shape, so each refusal case changes only one field away from the accepted
 * trip. One test commits the "arabic" preference to false before its last parse.
 */
package sa.ralrelin.routing

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.ralrelin.AppUpdates
import sa.ralrelin.DesertApp
import sa.ralrelin.domain.Coordinate

/** RoadRoute, Routing.parse, arabicManeuver, AppUpdates.parse and OnlineSearch's parsers: what comes off the network. */
@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    /**
     * A getter, so each use fetches the application Robolectric created for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DesertApp>()

    /** Encodes points as a six-digit polyline, the form decodePolyline reads. */
    private fun shape(vararg points: Coordinate): String = buildString {
        // Each point is written as a delta from the previous one, so the first delta is taken from
        // (0, 0).
        var last = listOf(0L, 0L)
        for (p in points) {
            // Six decimal places: 24.70 becomes 24700000 before the delta is taken.
            val now = listOf(Math.round(p.lat * 1e6), Math.round(p.lon * 1e6))
            for (k in 0..1) {
                var d = now[k] - last[k]
                // Folds the sign into the lowest bit, so 5 becomes 10 and -5 becomes (-10).inv() =
                // 9.
                d = if (d < 0) (d shl 1).inv() else d shl 1
                // Emits five bits at a time, lowest first, with 0x20 marking that more chunks
                // follow; adding 63 keeps each character printable, so a delta of 10 is the single
                // character 73.
                while (d >= 0x20) { append(((0x20L or (d and 0x1f)) + 63).toInt().toChar()); d = d shr 5 }
                append((d + 63).toInt().toChar())
            }
            last = now
        }
    }

    /**
     * The four points are 0.01 degrees apart on both axes, so that c is where the first leg ends
     * and the second begins.
     */
    private val a = Coordinate(24.70, 46.60)
    private val b = Coordinate(24.71, 46.61)
    private val c = Coordinate(24.72, 46.62)
    private val d = Coordinate(24.73, 46.63)

    /**
     * The defaults give an accepted trip: status 0, a second leg that starts at c where the first
     * ends, and a last maneuver index of 1, which is the last point of the two-point second leg.
     */
    private fun trip(status: Int = 0, second: String = shape(c, d), lastIndex: Int = 1) = JSONObject(
        """{"trip":{"status":$status,"summary":{"length":12.5,"time":900},"legs":[
        {"maneuvers":[{"type":1,"instruction":"Drive north.","begin_shape_index":0},
          {"type":10,"instruction":"Turn right.","begin_shape_index":2,"street_names":["King Fahd Road"]}]},
        {"maneuvers":[{"type":26,"roundabout_exit_count":2,"instruction":"Enter the roundabout.","begin_shape_index":0},
          {"type":4,"instruction":"You have arrived.","begin_shape_index":$lastIndex}]}]}}""",
    ).apply {
        // The shapes are added with put after parsing, because a polyline can contain a backslash
        // (92 lies in 63..126), which would break the JSON text of the template; put escapes it.
        val legs = getJSONObject("trip").getJSONArray("legs")
        legs.getJSONObject(0).put("shape", shape(a, b, c))
        legs.getJSONObject(1).put("shape", second)
    }

    @Test fun parseJoinsLegsAndOffsetsManeuvers() {
        val route = app.routing.parse(trip(), false)
        // The legs are joined without dropping the shared c, and the second leg's maneuver indexes
        // are offset by the first leg's 3 points: 0 becomes 3 and 1 becomes 4. The length of 12.5
        // becomes 12500 metres.
        val expected = RoadRoute(
            listOf(a, b, c, c, d),
            listOf(
                Maneuver("ابدأ السير", 0, "Drive north.", "ابدأ السير"),
                Maneuver("انعطف يميناً · King Fahd Road", 2, "Turn right.", "انعطف يميناً · King Fahd Road"),
                Maneuver("ادخل الدوار · المخرج 2", 3, "Enter the roundabout.", "ادخل الدوار · المخرج 2"),
                Maneuver("وصلت إلى الوجهة", 4, "You have arrived.", "وصلت إلى الوجهة"),
            ),
            12_500.0, 900.0, false,
        )
        assertEquals(expected, route)
        // commit writes the preference before the next parse reads it; with it off and true as the
        // second argument, the instruction is the English text.
        app.session.preferences.edit().putBoolean("arabic", false).commit()
        assertEquals("Turn right.", app.routing.parse(trip(), true).maneuvers[1].instruction)
    }

    @Test fun parseRefusesBadTrips() {
        // Refused in turn: a non-zero status, a second leg that starts at d instead of c, a last
        // index of 2 past a two-point leg, a one-point second leg, and a second leg that jumps to
        // (30.04, 31.24).
        for (bad in listOf(trip(status = 442), trip(second = shape(d, c)), trip(lastIndex = 2),
            trip(second = shape(c)), trip(second = shape(c, Coordinate(30.04, 31.24))))) {
            // The message is the bad trip's JSON, so a failure shows which case was accepted.
            assertThrows(bad.toString(), IllegalArgumentException::class.java) { app.routing.parse(bad, false) }
        }
    }

    @Test fun roadRouteRestoresWhatItSaves() {
        val route = RoadRoute(listOf(a, b, c), listOf(Maneuver("x", 0, "Go", "اذهب"), Maneuver("y", 2)), 1234.5, 60.0, true)
        assertEquals(route, RoadRoute.restore(JSONObject(route.json().toString())))
        // A saved maneuver with only instruction and index; the next assertion shows both missing
        // texts fall back to that instruction.
        val pointsOnly = JSONObject().put("points", route.json().getJSONArray("points"))
            .put("maneuvers", JSONArray().put(JSONObject().put("instruction", "z").put("index", 1)))
            .put("metres", 1.0).put("seconds", 1.0).put("offline", false)
        assertEquals(Maneuver("z", 1, "z", "z"), RoadRoute.restore(pointsOnly).maneuvers.single())
        // Index 3 points past the three saved points (0..2), so the restore is refused.
        pointsOnly.getJSONArray("maneuvers").getJSONObject(0).put("index", 3)
        assertThrows(IllegalArgumentException::class.java) { RoadRoute.restore(pointsOnly) }
    }

    @Test fun arabicManeuverAddsExitOnlyAtRoundaboutsAndTheStreet() {
        // The exit count is added only for type 26 with a count above zero, and only the first
        // street name is used.
        assertEquals("ادخل الدوار · المخرج 3 · طريق الملك فهد",
            arabicManeuver(JSONObject("""{"type":26,"roundabout_exit_count":3,"street_names":["طريق الملك فهد","x"]}""")))
        assertEquals("ادخل الدوار", arabicManeuver(JSONObject("""{"type":26,"roundabout_exit_count":0,"street_names":[]}""")))
        // A type 15 maneuver ignores its roundabout_exit_count.
        assertEquals("انعطف يساراً", arabicManeuver(JSONObject("""{"type":15,"roundabout_exit_count":2}""")))
        // An object with no fields still gives a fixed fallback phrase.
        assertEquals("اتبع الطريق المظلل", arabicManeuver(JSONObject("{}")))
    }

    @Test fun updateManifestIsAcceptedOrRefused() {
        val digest = "AB".repeat(32)
        fun manifest(vararg changes: Pair<String, Any>) = JSONObject(
            """{"schema":1,"applicationId":"sa.ralrelin.rebuild","versionCode":17,"versionName":"3.0.0-preview",
            "apkUrl":"https://files.example/RalreLin-v3.0.0-preview.apk","sha256":"$digest"}""",
        ).apply { changes.forEach { (k, v) -> put(k, v) } }.toString()
        // The accepted update keeps the digest in lower case: "AB" repeated becomes "ab" repeated.
        assertEquals(AppUpdates.Update(17, "3.0.0-preview", "https://files.example/RalreLin-v3.0.0-preview.apk", "ab".repeat(32)),
            AppUpdates.parse(manifest()))
        // Each change alone gets the manifest refused: a later schema, another applicationId,
        // versionCode 0, a versionName that differs from the one in the apk file name, another
        // host, and a 63-character digest.
        val refusals = listOf(
            "schema" to 2, "applicationId" to "sa.other", "versionCode" to 0, "versionName" to "3.0.1-preview",
            "apkUrl" to "https://files.example.evil/RalreLin-v3.0.0-preview.apk", "sha256" to digest.drop(1),
        )
        for (change in refusals) {
            assertThrows(change.toString(), IllegalArgumentException::class.java) { AppUpdates.parse(manifest(change)) }
        }
    }

    @Test fun backendRowsOutsideTheRegionsAreDropped() {
        val raw = """{"results":[
            {"id":"b1","ar":"الدرعية","en":"Diriyah","subtitle":"Riyadh","cat":"town","lat":24.734,"lon":46.575},
            {"ar":"","en":"Khobar","region":"Eastern","lat":26.28,"lon":50.21},
            {"en":"Cairo","lat":30.04,"lon":31.24},
            {"en":"Nowhere","lat":"x","lon":46.0},
            {"ar":" ","en":"","lat":24.7,"lon":46.7}]}"""
        // Only the first two rows survive. Khobar has no id, so it gets "online-1" from its
        // position 1 in results; it also gets the category "online" and takes its region as the
        // subtitle. Cairo, the non-numeric latitude and the row with both names blank are dropped.
        assertEquals(listOf(
            OnlinePlaceResult("b1", "الدرعية", "Diriyah", "Riyadh", "town", 24.734, 46.575),
            OnlinePlaceResult("online-1", "", "Khobar", "Eastern", "online", 26.28, 50.21),
        ), OnlineSearch.parseBackendJson(raw, app.regions))
        // A body without results gives an empty list, not an error.
        assertEquals(emptyList<OnlinePlaceResult>(), OnlineSearch.parseBackendJson("{}", app.regions))
    }

    @Test fun nominatimRowsOutsideTheRegionsAreDropped() {
        val raw = """[
            {"osm_id":123,"name":"","display_name":"Riyadh, Riyadh Region, Saudi Arabia","lat":"24.7136","lon":"46.6753",
             "category":"place","type":"city","address":{"state":"Riyadh Region","county":"Riyadh","city":"Riyadh"}},
            {"name":"Aramco Station","lat":"26.3","lon":"50.1","class":"amenity","type":"fuel"},
            {"name":"Nile","lat":"30.0","lon":"31.2","category":"waterway"},
            {"name":"Wadi Hanifa","lat":"24.6","lon":"46.6","category":"natural","type":"valley"},
            {"name":"Broken","lat":"abc","lon":"46"}]"""
        // An empty name is taken from the first part of display_name, and the subtitle joins state
        // and county. Rows without osm_id get ids from their position in the raw array, so Wadi
        // Hanifa, the third row kept, is "nom:3". The pairs place/city, amenity/fuel and
        // natural/valley map to town, water_fuel and desert.
        assertEquals(listOf(
            OnlinePlaceResult("nom:123", "Riyadh", "Riyadh", "Riyadh Region · Riyadh", "town", 24.7136, 46.6753),
            OnlinePlaceResult("nom:1", "Aramco Station", "Aramco Station", "", "water_fuel", 26.3, 50.1),
            OnlinePlaceResult("nom:3", "Wadi Hanifa", "Wadi Hanifa", "", "desert", 24.6, 46.6),
        ), OnlineSearch.parseNominatimJson(raw, app.regions))
    }
}
