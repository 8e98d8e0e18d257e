// Stand-in for MapLibre Android's UiSettings (org.maplibre.android.maps), written for the JVM host:
// stores the map's ornament settings.
package org.maplibre.android.maps

import android.view.Gravity

class UiSettings internal constructor() {
    var isLogoEnabled = true
    var isCompassEnabled = true
    private var gravity = Gravity.BOTTOM or Gravity.START
    private var margins = IntArray(4)

    val attributionGravity: Int get() = gravity

    /** Left, top, right, bottom in pixels. */
    val attributionMargins: IntArray get() = margins.copyOf()

    fun setAttributionGravity(gravity: Int) {
        this.gravity = gravity
    }

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) {
        margins = intArrayOf(left, top, right, bottom)
    }
}
