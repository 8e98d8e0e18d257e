// Stand-in for MapLibre Android's MapLibreMap (org.maplibre.android.maps), written for the JVM host
// where the native renderer cannot run: keeps the camera, style, settings and listeners; camera
// moves apply at once and notify the move-started and idle listeners.
package org.maplibre.android.maps

import android.util.Log
import org.json.JSONException
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.WebMercator

class MapLibreMap internal constructor(view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this, view)

    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    private var currentStyle: Style? = null
    private var targetBounds: LatLngBounds? = null
    internal var minZoom = 0.0
        private set
    internal val maxZoom = 25.5

    private val clickListeners = ArrayList<OnMapClickListener>()
    private val longClickListeners = ArrayList<OnMapLongClickListener>()
    private val idleListeners = ArrayList<OnCameraIdleListener>()
    private val moveStartedListeners = ArrayList<OnCameraMoveStartedListener>()

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdate { value })

    /** Null until a style has been set. */
    val style: Style? get() = currentStyle

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        currentStyle = null
        val style = try {
            builder.build()
        } catch (e: JSONException) {
            Log.e("MapLibreMap", "Failed to load style", e)
            // A malformed style leaves style null and never calls the callback.
            return
        }
        currentStyle = style
        // Called before setStyle returns, whereas MapLibre calls onStyleLoaded later, once the
        // style has loaded.
        callback.onStyleLoaded(style)
        // A loaded style draws a frame, after which the camera reports idle as on a device.
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
    }

    fun setLatLngBoundsForCameraTarget(bounds: LatLngBounds?) {
        targetBounds = bounds
    }

    fun moveCamera(update: CameraUpdate) = applyCamera(update)

    fun animateCamera(update: CameraUpdate) = applyCamera(update)

    fun animateCamera(update: CameraUpdate, durationMs: Int) = applyCamera(update)

    fun easeCamera(update: CameraUpdate, durationMs: Int) = applyCamera(update)

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners += listener
    }

    /** Listeners are asked in order until one consumes the click. */
    internal fun dispatchClick(point: LatLng) {
        clickListeners.toList().any { it.onMapClick(point) }
    }

    internal fun dispatchLongClick(point: LatLng) {
        longClickListeners.toList().any { it.onMapLongClick(point) }
    }

    private fun applyCamera(update: CameraUpdate) {
        val next = update.positionFor(this)
        val target = (next.target ?: camera.target ?: LatLng(0.0, 0.0)).let { t ->
            val b = targetBounds
            val lat = t.latitude.coerceIn(-WebMercator.MAX_LATITUDE, WebMercator.MAX_LATITUDE)
            val lon = WebMercator.wrap(t.longitude)
            if (b == null || b.latitudeSouth > b.latitudeNorth || b.longitudeWest > b.longitudeEast) LatLng(lat, lon)
            else LatLng(lat.coerceIn(b.latitudeSouth, b.latitudeNorth), lon.coerceIn(b.longitudeWest, b.longitudeEast))
        }
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) }
        camera = CameraPosition(
            target,
            next.zoom.coerceIn(minZoom, maxZoom),
            next.tilt,
            (next.bearing % 360.0 + 360.0) % 360.0,
        )
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
        }
    }
}
