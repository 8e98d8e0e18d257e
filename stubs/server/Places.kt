// Stand-in for place search: the app's backend (GET …/v2/search?q=&limit=&lat=&lon= → {"results":[…]})
// and Nominatim's /search?format=jsonv2. Both answer from the app's place list
// (src/main/assets/saudi-gazetteer.json) with the places whose names or id hold the query: the
// backend nearest to lat/lon first, Nominatim in list order, named in accept-language's language.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

internal class Places(file: File) {
    private val rows = JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject }

    private fun JsonObject.text(key: String) = get(key).asString
    private fun JsonObject.point() = get("lat").asDouble to get("lon").asDouble
    private fun JsonObject.region() = text("region").split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    private fun matches(query: Map<String, String>): List<JsonObject> {
        val q = query["q"].orEmpty().trim().lowercase()
        return rows.filter { row -> q.isNotEmpty() && listOf("ar", "en", "id").any { q in row.text(it).lowercase() } }
    }

    private fun limit(query: Map<String, String>) = query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10

    fun backend(query: Map<String, String>): String {
        val origin = query["lat"]?.toDoubleOrNull()?.let { lat -> query["lon"]?.toDoubleOrNull()?.let { lat to it } }
        val results = matches(query).sortedBy { row -> origin?.let { distance(it, row.point()) } ?: 0.0 }.take(limit(query)).map { row ->
            json("id" to row.text("id"), "ar" to row.text("ar"), "en" to row.text("en"), "subtitle" to row.region(), "cat" to row.text("cat"),
                "lat" to row["lat"].asDouble, "lon" to row["lon"].asDouble)
        }
        return "{\"results\":$results}"
    }

    fun nominatim(query: Map<String, String>): String {
        val language = if (query["accept-language"].orEmpty().startsWith("ar")) "ar" else "en"
        val out = JsonArray()
        matches(query).take(limit(query)).forEach { row ->
            val (category, type) = (CLASSES[row.text("kind")] ?: "place/locality").split('/')
            val name = row.text(language)
            // Nominatim sends coordinates as strings.
            out.add(json("osm_type" to "node", "osm_id" to (row.text("id").hashCode().toLong() and 0xffffffffL), "lat" to row.text("lat"),
                "lon" to row.text("lon"), "category" to category, "type" to type, "name" to name, "display_name" to "$name, ${row.region()}, Saudi Arabia").apply {
                add("address", json("state" to row.region(), "country" to "Saudi Arabia", "country_code" to "sa"))
            })
        }
        return out.toString()
    }

    companion object {
        /** OpenStreetMap class/type of each kind in the place list. */
        private val CLASSES = mapOf("city" to "place/city", "town" to "place/town", "fuel" to "amenity/fuel", "water_well" to "man_made/water_well",
            "spring" to "natural/spring", "peak" to "natural/peak", "dune" to "natural/dune", "cave" to "natural/cave_entrance",
            "wadi" to "waterway/wadi", "viewpoint" to "tourism/viewpoint", "curated" to "tourism/attraction")
    }
}
