// Stand-in for MapLibre Android's CircleLayer (org.maplibre.android.style.layers), written for the
// JVM host: a circle layer drawing the source [sourceId].
package org.maplibre.android.style.layers

class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}
