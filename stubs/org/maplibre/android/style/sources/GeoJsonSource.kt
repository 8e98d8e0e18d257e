// Stand-in for MapLibre Android's GeoJsonSource (org.maplibre.android.style.sources), written for
// the JVM host: keeps the GeoJSON it was last given, as text or as a FeatureCollection.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    @Volatile
    private var data: Any = geoJson

    @Volatile
    private var synchronousUpdate = false

    /** Whether updates were asked to apply synchronously; the stand-in always applies them at once. */
    val isOverrideSynchronousUpdate: Boolean get() = synchronousUpdate

    /** The current data as GeoJSON text. */
    val json: String
        get() = when (val d = data) {
            is FeatureCollection -> d.toJson()
            else -> d as String
        }

    /** The current data as a FeatureCollection, or null if it is not one. */
    val featureCollection: FeatureCollection?
        get() = when (val d = data) {
            is FeatureCollection -> d
            else -> runCatching { FeatureCollection.fromJson(d as String) }.getOrNull()
        }

    fun setGeoJson(json: String) {
        data = json
    }

    fun setGeoJson(featureCollection: FeatureCollection) {
        data = featureCollection
    }

    fun setOverrideSynchronousUpdate(value: Boolean) {
        synchronousUpdate = value
    }
}
