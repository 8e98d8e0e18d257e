/*
 * Reads region boundaries from bundled GeoJSON assets when the object is built. Each feature's
 * Polygon or MultiPolygon geometry becomes a Region, and the list is sorted by name. A single
 * combined boundary is read from a second asset. Construction runs the file reads and parsing on
 * the calling thread. It throws if the feature count is not exactly 13, or if "riyadh" or
 * "eastern" is not present exactly once (single). The download order and contains are both derived
 * from all.
 */
package sa.ralrelin.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sa.ralrelin.domain.Coordinate

class Regions(context: Context) {
    val all: List<Region> = context.assets.open("saudi-regions.geojson")
        .bufferedReader().use { it.readText() }
        .let { JSONObject(it).getJSONArray("features") }
        .let { fc -> (0 until fc.length()).map {
            // Each feature must have geometry and properties with id, name and arabic. A missing
            // key makes getString or getJSONObject throw, so one malformed feature fails the whole
            // constructor.
            val f = fc.getJSONObject(it)
            val geom = f.getJSONObject("geometry")
            val coords = geom.getJSONArray("coordinates")
            // A single Polygon is wrapped so it parses like a MultiPolygon.
            val polys = if (geom.getString("type") == "Polygon") JSONArray().put(coords) else coords
            Region(
                id = f.getJSONObject("properties").getString("id"),
                name = f.getJSONObject("properties").getString("name"),
                arabic = f.getJSONObject("properties").getString("arabic"),
                polygons = (0 until polys.length()).map { p ->
                    val poly = polys.getJSONArray(p)
                    (0 until poly.length()).map { r ->
                        val ring = poly.getJSONArray(r)
                        (0 until ring.length()).map { c ->
                            // GeoJSON positions are [lon, lat].
                            val pt = ring.getJSONArray(c)
                            // Any element after the first two, such as altitude, is ignored.
                            Coordinate(lat = pt.getDouble(1), lon = pt.getDouble(0))
                        }
                    }
                },
            )
        }.sortedBy { it.name } }
        .also { require(it.size == 13) }

    // The old combined riyadh-eastern boundary.
    val legacyCombined: Region = context.assets.open("riyadh-eastern.geojson")
        .bufferedReader().use { it.readText() }
        .let { JSONObject(it).getJSONObject("geometry") }
        .let {
            val coords = it.getJSONArray("coordinates")
            // Polygon coordinates are a list of rings, so wrapping gives one polygon. For example,
            // [[ring]] becomes [[[ring]]], which is the same shape a MultiPolygon uses.
            val polys = if (it.getString("type") == "Polygon") JSONArray().put(coords) else coords
            Region(
                id = "riyadh-eastern",
                name = "Riyadh and Eastern Province",
                arabic = "الرياض والمنطقة الشرقية",
                polygons = (0 until polys.length()).map { p ->
                    val poly = polys.getJSONArray(p)
                    (0 until poly.length()).map { r ->
                        val ring = poly.getJSONArray(r)
                        (0 until ring.length()).map { c ->
                            val pt = ring.getJSONArray(c)
                            Coordinate(lat = pt.getDouble(1), lon = pt.getDouble(0))
                        }
                    }
                },
            )
        }

    // Riyadh + Eastern Province lead the download list, then the rest by name.
    val downloads: List<Region> = listOf("riyadh", "eastern").map { id -> all.single { it.id == id } } +
            all.filterNot { it.id in listOf("riyadh", "eastern") }

    /**
     * Checks only the thirteen regions in all; legacyCombined is never consulted here.
     */
    fun contains(point: Coordinate): Boolean = all.any { it.contains(point) }
}
