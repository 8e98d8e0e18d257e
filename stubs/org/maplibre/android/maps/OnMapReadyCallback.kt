// Stand-in for MapLibre Android's OnMapReadyCallback (org.maplibre.android.maps), written for the
// JVM host: receives the map once the MapView hands it out.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
