// Stand-in for MapLibre Android's Style (org.maplibre.android.maps), written for the JVM host where
// the native renderer cannot run: reads the sources and layers of the style JSON and keeps them,
// with those added later, in insertion order; images are kept by id.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONObject
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source

class Style private constructor(val json: String, images: Map<String, Bitmap>) {
    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerMap = LinkedHashMap<String, Layer>()
    private val imageMap = HashMap(images)

    val sources: List<Source> get() = sourceMap.values.toList()
    val layers: List<Layer> get() = layerMap.values.toList()

    init {
        if (json.isNotBlank()) {
            val root = JSONObject(json)
            root.optJSONObject("sources")?.let { sources ->
                for (id in sources.keys()) {
                    val spec = sources.getJSONObject(id)
                    val type = spec.optString("type")
                    sourceMap[id] = if (type == "geojson") GeoJsonSource(id, spec.opt("data")?.toString().orEmpty()) else JsonSource(id, type)
                }
            }
            root.optJSONArray("layers")?.let { layers ->
                for (i in 0 until layers.length()) {
                    val spec = layers.getJSONObject(i)
                    val id = spec.getString("id")
                    // A repeated id in the JSON is skipped; the first layer with it is kept.
                    if (id in layerMap) continue
                    val source = spec.optString("source")
                    val layer = when (val type = spec.optString("type")) {
                        "fill" -> FillLayer(id, source)
                        "line" -> LineLayer(id, source)
                        "circle" -> CircleLayer(id, source)
                        else -> JsonLayer(id, type)
                    }
                    for (group in listOf("layout", "paint")) {
                        val values = spec.optJSONObject(group) ?: continue
                        layer.setProperties(*values.keys().asSequence().map { PropertyValue(it, values.get(it)) }.toList().toTypedArray())
                    }
                    layerMap[id] = layer
                }
            }
        }
    }

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addLayer(layer: Layer) {
        check(layer.id !in layerMap) { "Layer ${layer.id} already exists" }
        layerMap[layer.id] = layer
    }

    fun getLayer(id: String): Layer? = layerMap[id]

    inline fun <reified T : Layer> getLayerAs(id: String): T? = getLayer(id) as? T

    fun getImage(id: String): Bitmap? = imageMap[id]

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        private var json = ""
        private val images = LinkedHashMap<String, Bitmap>()

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }

        fun withImage(id: String, image: Bitmap): Builder = apply { images[id] = image }

        /** Throws org.json.JSONException for malformed style JSON. */
        internal fun build(): Style = Style(json, images)
    }

    /** A style-JSON source of a type this stand-in does not model (raster, vector, raster-dem …). */
    private class JsonSource(id: String, val type: String) : Source(id)

    /** A style-JSON layer of a type this stand-in does not model (background, raster, symbol …). */
    private class JsonLayer(id: String, val type: String) : Layer(id)
}
