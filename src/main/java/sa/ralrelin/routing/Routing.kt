/*
 * Fetches a driving route from an HTTPS routing service and turns its trip response into a
 * RoadRoute. route checks connectivity and region, posts the request and passes the bounded body
 * to parse. parse joins the leg polylines into one point list and shifts each maneuver index onto
 * that list.
 */
package sa.ralrelin.routing

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import sa.ralrelin.DesertApp
import sa.ralrelin.data.isInternetAvailable
import sa.ralrelin.data.readBounded
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Geo

class Routing(private val app: DesertApp, private val connected: () -> Boolean = { app.isInternetAvailable() }) {
 private val mutex = Mutex()
 // Runs on the IO dispatcher because execute blocks, and the mutex lets only one route request run
 // at a time.
 suspend fun route(start: Coordinate, end: Coordinate): RoadRoute = withContext(Dispatchers.IO) { mutex.withLock {
  if (!connected()) throw IllegalStateException("Road navigation requires an internet connection")
  require(app.regions.contains(start) && app.regions.contains(end)) { "Navigation is available within Saudi Arabia" }
  val payload = JSONObject()
   .put("locations", JSONArray().put(JSONObject().put("lat", start.lat).put("lon", start.lon).put("radius", 100)).put(JSONObject().put("lat", end.lat).put("lon", end.lon).put("radius", 100)))
   .put("costing", "auto").put("units", "km").put("language", "en-US")
  val url = app.session.preferences.getString("routingUrl", "https://routes.example/v2/route")
   .orEmpty().ifBlank { "https://routes.example/v2/route" }
  check(url.startsWith("https://")) { "Configure a valid HTTPS road routing service" }
  // Redirects are not followed, so a 3xx reply fails isSuccessful and is reported as unavailable
  // with its code.
  val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).followRedirects(false).build()
  client.newCall(Request.Builder().url(url).post(payload.toString().toRequestBodyCompat()).build()).execute().use { response ->
   if (!response.isSuccessful) throw IllegalStateException("Road routing unavailable (${response.code})")
   val body = response.body ?: throw IllegalStateException("Empty route")
   // The body is read with an 8 MiB limit passed to readBounded before JSON parsing.
   val bytes = body.byteStream().readBounded(8 * 1024 * 1024)
   parse(JSONObject(String(bytes)), false)
  }
 } }

 private fun String.toRequestBodyCompat(): RequestBody = toRequestBody("application/json".toMediaType())

 fun parse(root: JSONObject, offline: Boolean): RoadRoute {
  val trip = root.getJSONObject("trip")
  // A missing status counts as 0, so only an explicit non-zero status is rejected.
  require(trip.optInt("status", 0) == 0) { "No road route found" }
  val legs = trip.getJSONArray("legs")
  val points = ArrayList<Coordinate>()
  val ms = ArrayList<Maneuver>()
  for (i in 0 until legs.length()) {
   val leg = legs.getJSONObject(i)
   val shape = Geo.decodePolyline(leg.getString("shape")); require(shape.size >= 2)
   // offset is the count of points already collected. With a 10-point first leg, a second-leg
   // maneuver at begin_shape_index 3 is stored as 13. Each leg's first point is appended even
   // though it lies near the previous leg's end.
   val offset = points.size
   // Consecutive legs must join within 100 m of each other
   require(points.isEmpty() || Geo.distance(points.last(), shape.first()) < 100.0)
   points.addAll(shape)
   val maneuvers = leg.getJSONArray("maneuvers")
   for (k in 0 until maneuvers.length()) {
    val m = maneuvers.getJSONObject(k); val index = m.getInt("begin_shape_index"); require(index in shape.indices)
    // The display text follows the arabic preference, which defaults to true, while the English
    // instruction and the Arabic text are always stored as well.
    ms.add(Maneuver(if (app.session.preferences.getBoolean("arabic", true)) arabicManeuver(m) else m.getString("instruction"), offset + index, m.getString("instruction"), arabicManeuver(m)))
   }
  }
  // The 2 to 200,000 point range matches the range RoadRoute.restore requires, and every point
  // must also pass the region check.
  require(points.size in 2..200_000 && points.all(app.regions::contains)) { "Route must remain inside Saudi Arabia" }
  // The request sets units to km, so a summary length of 2.5 becomes 2500.0 metres. time is stored
  // unchanged as seconds.
  val summary = trip.getJSONObject("summary"); val metres = summary.getDouble("length") * 1000.0; val seconds = summary.getDouble("time")
  require(metres.isFinite() && metres >= 0 && seconds.isFinite() && seconds >= 0)
  return RoadRoute(points, ms, metres, seconds, offline)
 }
}

/**
 * Arabic turn guidance built from a maneuver's type code, roundabout exit
 * count and first street name.
 */
fun arabicManeuver(m: JSONObject): String {
    val base = when (m.optInt("type")) {
        1, 2, 3 -> "ابدأ السير"
        4 -> "وصلت إلى الوجهة"
        5 -> "الوجهة على اليمين"
        6 -> "الوجهة على اليسار"
        7, 8, 22 -> "تابع السير مباشرة"
        9 -> "اتجه قليلاً يميناً"
        10 -> "انعطف يميناً"
        11 -> "انعطف بشدة يميناً"
        12 -> "استدر للخلف يميناً"
        13 -> "استدر للخلف يساراً"
        14 -> "انعطف بشدة يساراً"
        15 -> "انعطف يساراً"
        16 -> "اتجه قليلاً يساراً"
        17 -> "اسلك المنحدر أمامك"
        18 -> "اسلك المنحدر يميناً"
        19 -> "اسلك المنحدر يساراً"
        20 -> "اسلك المخرج يميناً"
        21 -> "اسلك المخرج يساراً"
        23 -> "الزم اليمين"
        24 -> "الزم اليسار"
        25 -> "اندمج مع الطريق"
        26 -> "ادخل الدوار"
        27 -> "اخرج من الدوار"
        28 -> "اركب العبّارة"
        29 -> "غادر العبّارة"
        37 -> "اندمج يميناً"
        38 -> "اندمج يساراً"
        else -> "اتبع الطريق المظلل"
    }
    val names = m.optJSONArray("street_names")
    val street = names?.optString(0) ?: ""
    val exit = m.optInt("roundabout_exit_count", 0)
    // The exit count is added only for type 26 with a positive count. A street name is added only
    // when the first one is non-blank. A missing type reads as 0 and gets the default text.
    val exitNote = if (m.optInt("type") == 26 && exit > 0) " · المخرج $exit" else ""
    return base + exitNote + if (street.isNotBlank()) " · $street" else ""
}
