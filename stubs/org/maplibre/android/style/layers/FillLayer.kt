// Stand-in for MapLibre Android's FillLayer (org.maplibre.android.style.layers), written for the
// JVM host: a fill layer drawing the source [sourceId].
package org.maplibre.android.style.layers

class FillLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}
