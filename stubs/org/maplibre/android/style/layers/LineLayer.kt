// Stand-in for MapLibre Android's LineLayer (org.maplibre.android.style.layers), written for the
// JVM host: a line layer drawing the source [sourceId].
package org.maplibre.android.style.layers

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}
