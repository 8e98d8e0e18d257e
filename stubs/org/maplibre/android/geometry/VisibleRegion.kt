// Stand-in for MapLibre Android's VisibleRegion (org.maplibre.android.geometry), written for the
// JVM host: the box of coordinates the map view shows.
package org.maplibre.android.geometry

class VisibleRegion internal constructor(val latLngBounds: LatLngBounds)
