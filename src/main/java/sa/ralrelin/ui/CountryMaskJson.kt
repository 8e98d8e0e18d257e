/*
 * Builds the inputs for applyDesertStyle: a style string from mapStyle and a GeoJSON Feature whose
 * single Polygon spans longitudes -180 to 180 and latitudes -85 to 85. The result is returned as
 * the style first, then the mask.
 */
package sa.ralrelin.ui

import org.json.JSONArray
import org.json.JSONObject
import sa.ralrelin.DesertApp
import sa.ralrelin.domain.Coordinate

internal suspend fun countryMaskJson(
    app: DesertApp,
    layer: String,
    arabic: Boolean
): Pair<String, String> {
    // Outer ring covers the world; each region's outer ring is added as a hole.
    val worldHoles = JSONArray()
        .put(JSONArray(listOf(listOf(-180, 85), listOf(180, 85), listOf(180, -85), listOf(-180, -85), listOf(-180, 85))))
    // Only each polygon's first ring is used, written as lon-lat pairs; the regions' own holes are
    // dropped, and a polygon with no rings would throw on first().
    app.regions.all
        .flatMap { it.polygons }
        .forEach { polygon ->
            worldHoles.put(JSONArray(polygon.first().map { listOf(it.lon, it.lat) }))
        }
    val maskJson = JSONObject()
        .put("type", "Feature")
        .put("properties", JSONObject())
        .put(
            "geometry",
            JSONObject()
                .put("type", "Polygon")
                .put("coordinates", worldHoles)
        )
        .toString()
    return mapStyle(app, layer, true, arabic, true) to maskJson
}
