// Stand-in for MapLibre Android's LatLngBounds (org.maplibre.android.geometry), written for the JVM
// host: a latitude/longitude box given by its four edges in degrees.
package org.maplibre.android.geometry

class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    override fun equals(other: Any?): Boolean = other is LatLngBounds &&
        other.latitudeNorth == latitudeNorth && other.longitudeEast == longitudeEast &&
        other.latitudeSouth == latitudeSouth && other.longitudeWest == longitudeWest

    override fun hashCode(): Int = listOf(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest).hashCode()

    override fun toString(): String =
        "LatLngBounds(north=$latitudeNorth, east=$longitudeEast, south=$latitudeSouth, west=$longitudeWest)"

    class Builder {
        private val points = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points.addAll(latLngs) }

        fun build(): LatLngBounds {
            // Fewer than two points throw IllegalStateException here, whereas MapLibre throws its
            // InvalidLatLngBoundsException.
            check(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double): LatLngBounds =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
