// Stand-in for MapLibre Android's PropertyFactory (org.maplibre.android.style.layers), written for
// the JVM host: builds PropertyValues under the style-spec property names.
package org.maplibre.android.style.layers

/**
 * Colours here take only a String; MapLibre also has int-colour and Expression overloads of each
 * property.
 */
object PropertyFactory {
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)

    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)

    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)

    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)

    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)

    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)

    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)

    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)

    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)

    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
