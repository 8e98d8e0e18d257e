// Stand-in for MapLibre Android's PropertyValue (org.maplibre.android.style.layers), written for
// the JVM host: a style property name (e.g. "fill-color") and its value.
package org.maplibre.android.style.layers

data class PropertyValue<T>(val name: String, val value: T)
