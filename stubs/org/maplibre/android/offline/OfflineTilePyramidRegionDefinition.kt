// Stand-in for MapLibre Android's OfflineTilePyramidRegionDefinition (org.maplibre.android.offline),
// written for the JVM host: the style URL, bounds and zoom range of an offline tile pyramid.
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
)
