// Stand-in for MapLibre Android's Layer (org.maplibre.android.style.layers), written for the JVM
// host: a layer id and its properties, kept by name.
package org.maplibre.android.style.layers

abstract class Layer(val id: String) {
    private val values = LinkedHashMap<String, Any?>()

    /** Property name (e.g. "circle-color") to the value last set. */
    val properties: Map<String, Any?> get() = LinkedHashMap(values)

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (property in properties) values[property.name] = property.value
    }
}
