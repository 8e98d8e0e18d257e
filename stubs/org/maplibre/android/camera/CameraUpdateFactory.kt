// Stand-in for MapLibre Android's CameraUpdateFactory (org.maplibre.android.camera), written for
// the JVM host: camera moves computed with Web Mercator from the map view's size.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.WebMercator
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { it.cameraPosition.copy(target = latLng) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { it.cameraPosition.copy(target = latLng, zoom = zoom) }

    @JvmStatic
    fun zoomIn(): CameraUpdate = CameraUpdate { it.cameraPosition.copy(zoom = it.cameraPosition.zoom + 1.0) }

    @JvmStatic
    fun zoomOut(): CameraUpdate = CameraUpdate { it.cameraPosition.copy(zoom = it.cameraPosition.zoom - 1.0) }

    @JvmStatic
    fun bearingTo(bearing: Double): CameraUpdate = CameraUpdate { it.cameraPosition.copy(bearing = bearing) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        newLatLngBounds(bounds, padding, padding, padding, padding)

    /** Fits [bounds] into the view minus the paddings (pixels); bearing and tilt are kept. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int): CameraUpdate =
        CameraUpdate { map ->
            val current = map.cameraPosition
            val projection = map.projection
            val x0 = WebMercator.x(bounds.longitudeWest)
            // An east edge west of the west edge crosses the antimeridian.
            val x1 = WebMercator.x(bounds.longitudeEast).let { if (it < x0) it + 1.0 else it }
            val y0 = WebMercator.y(bounds.latitudeNorth)
            val y1 = WebMercator.y(bounds.latitudeSouth)
            val tile = projection.tileSize()
            val availableWidth = projection.width() - paddingLeft - paddingRight
            val availableHeight = projection.height() - paddingTop - paddingBottom
            val fits = availableWidth > 0 && availableHeight > 0
            val zoom = if (!fits) current.zoom else {
                val zx = if (x1 > x0) log2(availableWidth / ((x1 - x0) * tile)) else Double.POSITIVE_INFINITY
                val zy = if (y1 > y0) log2(availableHeight / ((y1 - y0) * tile)) else Double.POSITIVE_INFINITY
                min(zx, zy).coerceIn(map.minZoom, map.maxZoom)
            }
            val world = tile * 2.0.pow(zoom)
            // The bounds' centre goes to the centre of the padded area, so the view centre shifts by
            // half the padding difference on each axis.
            val cx = (x0 + x1) / 2 * world + if (fits) (paddingRight - paddingLeft) / 2.0 else 0.0
            val cy = (y0 + y1) / 2 * world + if (fits) (paddingBottom - paddingTop) / 2.0 else 0.0
            val target = LatLng(
                WebMercator.latitude((cy / world).coerceIn(0.0, 1.0)),
                WebMercator.wrap(WebMercator.longitude(cx / world)),
            )
            current.copy(target = target, zoom = zoom)
        }
}
