// Stand-in for MapLibre Android's LatLng (org.maplibre.android.geometry), written for the JVM host:
// a plain latitude/longitude pair in degrees.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
