// Stand-in for MapLibre Android's CameraUpdate (org.maplibre.android.camera), written for the JVM
// host: computes the next camera position from the map's current one.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

class CameraUpdate internal constructor(private val compute: (MapLibreMap) -> CameraPosition) {
    internal fun positionFor(map: MapLibreMap): CameraPosition = compute(map)
}
