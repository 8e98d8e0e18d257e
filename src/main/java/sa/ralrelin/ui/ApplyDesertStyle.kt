/*
 * Loads a map style from JSON with desert sprites registered on the builder, then, in its load
 * callback, adds a country mask and a set of overlay sources and layers. The eight overlay sources
 * start empty, so their layers exist before any data does and features can later be set on them by
 * source ID. For the offline layer, an already-built landmark collection is written into the
 * style's own saudi-landmarks source. The ready counter is bumped last, so anything watching it
 * sees the style and every overlay already in place.
 */
package sa.ralrelin.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal suspend fun applyDesertStyle(
    styleJson: String,
    density: Float,
    map: MapLibreMap,
    maskJson: String,
    layer: String,
    landmarksFc: FeatureCollection?,
    ready: MutableState<Int>
) {
    map.setStyle(
        Style.Builder().fromJson(styleJson).also { registerDesertSprites(it, density) }
    ) { style ->
        style.addSource(GeoJsonSource("country-mask", maskJson))
        // The mask layer is added before the overlay layers, so it draws beneath them; each later
        // addLayer call stacks on top of the previous one.
        style.addLayer(
            FillLayer("country-mask-fill", "country-mask")
                .withProperties(
                    PropertyFactory.fillColor("#DED9CF"),
                    PropertyFactory.fillOpacity(0.95f)
                )
        )
        listOf("track", "track-points", "direct", "road", "position", "destination", "coverage", "picked").forEach {
            // A source must exist before a layer that references it can be added, so each is
            // seeded with an empty FeatureCollection.
            style.addSource(GeoJsonSource(it, """{"type":"FeatureCollection","features":[]}"""))
        }
        style.addLayer(FillLayer("coverage-fill", "coverage").withProperties(PropertyFactory.fillColor("#176C61"), PropertyFactory.fillOpacity(0.14f)))
        style.addLayer(LineLayer("coverage-outline", "coverage").withProperties(PropertyFactory.lineColor("#176C61"), PropertyFactory.lineWidth(3f)))
        style.addLayer(LineLayer("track-line", "track").withProperties(PropertyFactory.lineColor("#CB7A36"), PropertyFactory.lineWidth(4f)))
        style.addLayer(
            CircleLayer("track-single-points", "track-points")
                .withProperties(
                    PropertyFactory.circleColor("#CB7A36"),
                    PropertyFactory.circleRadius(5f),
                    PropertyFactory.circleStrokeColor("#FFFFFF"),
                    PropertyFactory.circleStrokeWidth(2f)
                )
        )
        // The 8-pixel white casing goes in before the 5-pixel road line on the same source,
        // leaving a 1.5-pixel white edge on each side of the road.
        style.addLayer(LineLayer("road-casing", "road").withProperties(PropertyFactory.lineColor("#FFFFFF"), PropertyFactory.lineWidth(8f)))
        style.addLayer(LineLayer("road-line", "road").withProperties(PropertyFactory.lineColor("#176C61"), PropertyFactory.lineWidth(5f)))
        style.addLayer(LineLayer("direct-line", "direct").withProperties(PropertyFactory.lineColor("#A4432E"), PropertyFactory.lineWidth(3f), PropertyFactory.lineDasharray(arrayOf(3f, 2f))))
        style.addLayer(CircleLayer("destination-point", "destination").withProperties(PropertyFactory.circleColor("#A4432E"), PropertyFactory.circleRadius(8f), PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(3f)))
        style.addLayer(CircleLayer("position-point", "position").withProperties(PropertyFactory.circleColor("#176C61"), PropertyFactory.circleRadius(8f), PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(3f)))
        style.addLayer(CircleLayer("picked-point", "picked").withProperties(PropertyFactory.circleColor("#C58736"), PropertyFactory.circleRadius(8f), PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(3f)))

        // saudi-landmarks must already be defined in styleJson; if it is not, getSourceAs returns
        // null and nothing is set.
        if (layer == "offline" && landmarksFc != null) {
            // Any exception here is logged rather than rethrown, so the ready counter below is
            // still incremented.
            runCatching {
                val src = style.getSourceAs<GeoJsonSource>("saudi-landmarks")
                if (src != null) {
                    src.setOverrideSynchronousUpdate(true)
                    src.setGeoJson(landmarksFc)
                    Log.i("DesertMap", "saudi-landmarks set features=${landmarksFc.features()?.size ?: 0}")
                }
            }.onFailure { err: Throwable ->
                Log.e("DesertMap", "Failed setting saudi-landmarks", err)
            }
        }
        // This runs only inside the load callback, so the counter advances once per completed
        // style load.
        ready.value++
    }
}
