// Stand-in for MapLibre Android's MapView (org.maplibre.android.maps), written for the JVM host
// where the native renderer cannot run: a plain View that paints a sand-coloured background, keeps
// one MapLibreMap and turns taps into map clicks with Web Mercator.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)
    private var destroyed = false

    fun onCreate(savedInstanceState: Bundle?) {
        destroyed = false
    }

    fun onStart() = Unit

    fun onResume() = Unit

    fun onPause() = Unit

    fun onStop() = Unit

    fun onDestroy() {
        destroyed = true
    }

    /** Hands the map out on the main looper, as the real view does once the map is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(SAND)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val point = map.projection.fromScreenLocation(PointF(event.x, event.y))
            if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) map.dispatchLongClick(point)
            else map.dispatchClick(point)
        }
        return true
    }

    private companion object {
        val SAND = Color.rgb(0xE9, 0xDC, 0xC0)
    }
}
