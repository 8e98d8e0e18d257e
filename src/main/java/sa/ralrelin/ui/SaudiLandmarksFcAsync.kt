/*
 * Same pass-through as saudiLandmarksFc: forwards the places and the Arabic flag to
 * getOrBuildSaudiLandmarksFeatureCollection.
 */
package sa.ralrelin.ui

import org.maplibre.geojson.FeatureCollection
import sa.ralrelin.data.GazetteerPlace

private suspend fun saudiLandmarksFcAsync(places: List<GazetteerPlace>, arabic: Boolean): FeatureCollection {
    return getOrBuildSaudiLandmarksFeatureCollection(places, arabic)
}
