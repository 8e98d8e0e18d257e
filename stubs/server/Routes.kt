// Stand-in for the road routing service (POST {"locations":[{lat,lon},…]} → {"trip":{"legs":[{shape,
// maneuvers}],"summary":{length,time}}}). It lays a road on a grid from the first location to the last:
// along the start's latitude, then the end's longitude, with a start, a turn where the two meet and an
// arrival. The shape is a 6-digit polyline; length (km) and time (s at 80 km/h) come from that path.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import kotlin.math.*

internal object Routes {
    fun route(request: String): String {
        val locations = JsonParser.parseString(request).asJsonObject.getAsJsonArray("locations")
        val (a, b) = listOf(locations.first(), locations.last()).map { it.asJsonObject.let { o -> o["lat"].asDouble to o["lon"].asDouble } }
        val shape = mutableListOf(a)
        val maneuvers = JsonArray()
        fun maneuver(type: Int, text: String, street: String? = null) = maneuvers.add(json("type" to type, "instruction" to text, "begin_shape_index" to shape.size - 1).apply {
            if (street != null) add("street_names", JsonArray().apply { add(street) })
        })
        for ((from, to) in listOf(a to (a.first to b.second), (a.first to b.second) to b)) {
            if (distance(from, to) < 1.0) continue
            val eastWest = from.first == to.first
            val heading = if (eastWest) (if (to.second > from.second) "east" else "west") else if (to.first > from.first) "north" else "south"
            val street = if (eastWest) "East-west road %.4f°N".format(Locale.US, from.first) else "North-south road %.4f°E".format(Locale.US, from.second)
            // East then north, or west then south, turns left.
            val left = (b.second - a.second) * (b.first - a.first) > 0
            if (shape.size == 1) maneuver(1, "Drive $heading on $street.", street)
            else maneuver(if (left) 15 else 10, "Turn ${if (left) "left" else "right"} onto $street.", street)
            val steps = ceil(distance(from, to) / 250.0).toInt()
            for (i in 1..steps) shape += (from.first + (to.first - from.first) * i / steps) to (from.second + (to.second - from.second) * i / steps)
        }
        if (shape.size == 1) { maneuver(1, "Start."); shape += b }
        maneuver(4, "You have arrived at your destination.")
        val metres = shape.zipWithNext { p, q -> distance(p, q) }.sum()
        val summary = json("length" to metres.roundToLong() / 1000.0, "time" to (metres / (80 / 3.6)).roundToLong())
        val leg = JsonObject().apply { add("maneuvers", maneuvers); addProperty("shape", polyline(shape)); add("summary", summary) }
        val trip = json("status" to 0, "units" to "kilometers").apply { add("legs", JsonArray().apply { add(leg) }); add("summary", summary) }
        return JsonObject().apply { add("trip", trip) }.toString()
    }

    private fun polyline(points: List<Pair<Double, Double>>) = buildString {
        var last = listOf(0L, 0L)
        for ((lat, lon) in points) {
            val next = listOf((lat * 1e6).roundToLong(), (lon * 1e6).roundToLong())
            for (delta in next.zip(last) { n, l -> n - l }) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                append((v.toInt() + 63).toChar())
            }
            last = next
        }
    }
}

/** Great-circle distance in metres between two (lat, lon) points. */
internal fun distance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val p = Math.toRadians(a.first); val q = Math.toRadians(b.first)
    val h = sin((q - p) / 2).pow(2) + cos(p) * cos(q) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
    return 2 * 6_371_008.8 * asin(sqrt(h))
}
