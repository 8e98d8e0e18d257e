/*
 * Passes the places and the Arabic flag straight through to
 * getOrBuildSaudiLandmarksFeatureCollection and returns its result unchanged.
 */
package sa.ralrelin.ui

import org.maplibre.geojson.FeatureCollection
import sa.ralrelin.data.GazetteerPlace

private suspend fun saudiLandmarksFc(places: List<GazetteerPlace>, arabic: Boolean): FeatureCollection {
    return getOrBuildSaudiLandmarksFeatureCollection(places, arabic)
}
