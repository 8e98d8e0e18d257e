/*
 * Fills the loaded style's saudi-landmarks source with a given collection. When the map has no
 * style yet or the source is absent, it does nothing, and a failure is logged rather than thrown.
 */
package sa.ralrelin.ui

import android.util.Log
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal suspend fun applyAsyncLandmarks(currentMap: MapLibreMap, collection: FeatureCollection) {
    runCatching {
        val src = currentMap.style?.getSourceAs<GeoJsonSource>("saudi-landmarks")
        if (src != null) {
            src.setOverrideSynchronousUpdate(true)
            src.setGeoJson(collection)
            Log.i("DesertMap", "saudi-landmarks async set features=${collection.features()?.size ?: 0}")
        }
    }.onFailure { err: Throwable ->
        Log.e("DesertMap", "Failed applying async saudi-landmarks", err)
    }
}
