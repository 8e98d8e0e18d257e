// Stand-in for MapLibre Android's CameraPosition (org.maplibre.android.camera), written for the JVM
// host: where the map camera looks (target, zoom, tilt, bearing in degrees).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(location: LatLng?): Builder = apply { target = location }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target, zoom, 0.0, 0.0)
    }
}
