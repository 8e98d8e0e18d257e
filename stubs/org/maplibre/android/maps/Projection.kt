// Stand-in for MapLibre Android's Projection (org.maplibre.android.maps), written for the JVM host:
// screen pixels to coordinates with Web Mercator (256-px tiles scaled by display density) from the
// camera's target, zoom and bearing and the map view's size.
package org.maplibre.android.maps

import android.graphics.PointF
import android.view.View
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.geometry.WebMercator
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class Projection internal constructor(private val map: MapLibreMap, private val view: View) {
    val visibleRegion: VisibleRegion
        get() {
            val w = width().toDouble()
            val h = height().toDouble()
            val corners = listOf(unproject(0.0, 0.0), unproject(w, 0.0), unproject(0.0, h), unproject(w, h))
            return VisibleRegion(
                LatLngBounds.from(
                    corners.maxOf { it.latitude },
                    corners.maxOf { it.longitude }.coerceIn(-180.0, 180.0),
                    corners.minOf { it.latitude },
                    corners.minOf { it.longitude }.coerceIn(-180.0, 180.0),
                )
            )
        }

    fun fromScreenLocation(point: PointF): LatLng =
        unproject(point.x.toDouble(), point.y.toDouble()).let { LatLng(it.latitude, WebMercator.wrap(it.longitude)) }

    internal fun width(): Int = view.width

    internal fun height(): Int = view.height

    internal fun tileSize(): Double = 256.0 * view.resources.displayMetrics.density

    /** Screen pixel to coordinate; the longitude is not wrapped. */
    private fun unproject(px: Double, py: Double): LatLng {
        val camera = map.cameraPosition
        val target = camera.target ?: LatLng(0.0, 0.0)
        val world = tileSize() * 2.0.pow(camera.zoom)
        val dx = px - width() / 2.0
        val dy = py - height() / 2.0
        // The map is turned so that the bearing points up; screen offsets turn back by it.
        val b = Math.toRadians(camera.bearing)
        val x = WebMercator.x(target.longitude) * world + dx * cos(b) - dy * sin(b)
        val y = WebMercator.y(target.latitude) * world + dx * sin(b) + dy * cos(b)
        return LatLng(WebMercator.latitude((y / world).coerceIn(0.0, 1.0)), WebMercator.longitude(x / world))
    }
}
