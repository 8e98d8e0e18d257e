/*
 * Builds MapLibre style JSON for an offline map: layers for a vector-tile source, terrain layers
 * for either a DEM or a contour source, and a GeoJSON source of gazetteer landmarks with its
 * layers. The style functions append layer objects to a JSONArray the caller passes in, and the
 * landmark function also adds to a sources JSONObject, so the order of calls decides which layers
 * draw over which. Expressions are built as nested JSONArrays through small vararg helpers.
 * Landmark data goes from a GazetteerPlace list through one shared selection and thinning loop
 * into either a FeatureCollection or a GeoJSON string. Each form is cached in a volatile top-level
 * field keyed by the list's identity and the language flag.
 */
package sa.ralrelin.ui

import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import sa.ralrelin.data.GazetteerPlace
import kotlin.math.roundToInt

@Volatile
private var cachedLandmarksFc: Triple<List<GazetteerPlace>, Boolean, FeatureCollection>? = null

/**
 * Same cache as cachedLandmarksFc, but for the serialised GeoJSON string, and kept separately from
 * it.
 */
@Volatile
private var cachedLandmarksGeoJson: Triple<List<GazetteerPlace>, Boolean, String>? =
    null

/**
 * Wraps the arguments in order, so JSONArray arguments become nested expression arrays; for
 * example jsonArr("get", "kind") gives ["get","kind"].
 */
private fun jsonArr(vararg items: Any): JSONArray = JSONArray(items.toList())

/**
 * Expression that reads one feature property. A missing property evaluates to null, which is why
 * the label expressions below end their coalesce with a literal.
 */
private fun propGet(prop: String) = jsonArr("get", prop)

/**
 * Stops are flat zoom/value pairs spread after the linear zoom input. zoomInterpolate(4, 0.9, 8,
 * 1.5) gives 1.2 at zoom 6, midway between the stops, and holds the end values outside the stop
 * range.
 */
private fun zoomInterpolate(vararg stops: Number): JSONArray =
    jsonArr(
        "interpolate",
        jsonArr("linear"),
        jsonArr("zoom"),
        *stops,
    )

/** Appends one vector-style layer reading [sourceLayer] from [sourceId].
 *
 *  [id] is prefixed with `"$sourceId-"` so the same [id] can be reused
 *  across different sources. */
private fun addLayer(
    sourceId: String,
    layers: JSONArray,
    id: String,
    sourceLayer: String,
    type: String,
    paint: JSONObject,
    layout: JSONObject? = null,
    minzoom: Int = 0,
    filter: JSONArray? = null,
) {
    // minzoom is always written, so the default 0 shows the layer from the lowest zoom. The id
    // prefix keeps ids unique when the same layer set is added for two sources.
    val layer = JSONObject()
        .put("id", "$sourceId-$id")
        .put("source", sourceId)
        .put("source-layer", sourceLayer)
        .put("type", type)
        .put("minzoom", minzoom)
        .put("paint", paint)
    // layout and filter are left out entirely when not given, so the entry carries only keys that
    // were passed.
    if (layout != null) layer.put("layout", layout)
    if (filter != null) layer.put("filter", filter)
    // Appending puts this layer above every layer already in the array.
    layers.put(layer)
}

/** Arabic labels, no sprites. */
fun shortbreadLayers(source: String, layers: JSONArray) {
    // Delegates with arabic set to true and useSprites set to false.
    shortbreadLayers(source, layers, true, false)
}

/** Appends shortbread vector-tile layers — land context, water, buildings,
 *  roads/paths, boundaries, labels, POIs and place labels — to [layers],
 *  all reading from [source]. */
fun shortbreadLayers(source: String, layers: JSONArray, arabic: Boolean, useSprites: Boolean = false) {
    // Layers are appended in painter's order (later entries draw on top of
    // earlier ones) — backgrounds/polygon fills must come first or they'd
    // cover the roads/labels drawn before them.

    // ── Land context ─────────────────────────────────────────────────────────
    addLayer(source, layers, "land", "land", "fill", JSONObject().put(
        "fill-color",
        jsonArr(
            "match", propGet("kind"),
            "sand", "#EFE0B9", "dune", "#EAD5A4", "beach", "#EFE0B9",
            "bare_rock", "#E2D8C5", "scree", "#E5DCCB", "shingle", "#E5DCCB",
            "quarry", "#DDD2BF", "gravel", "#E5DCCB",
            "scrub", "#DCE3C2", "heath", "#E0E5C8", "grass", "#DCE3C2",
            "meadow", "#DCE3C2", "allotments", "#DCE3C2", "village_green", "#DCE3C2",
            "farmland", "#E3E6C8", "orchard", "#D6E0B8", "vineyard", "#D6E0B8",
            "plant_nursery", "#D6E0B8",
            "wood", "#C8D6B0", "forest", "#C4D4AA",
            "wetland", "#DDE1D6", "mud", "#D6DBD0", "tidal", "#DDE1D6",
            "residential", "#EAE1D3", "garages", "#E6DDD0", "commercial", "#E4DACB",
            "retail", "#E4DACB", "industrial", "#E2D7C7", "railway", "#E2D7C7",
            "military", "#E8D6CE", "cemetery", "#DDD9C7", "brownfield", "#E4DCCE",
            "landfill", "#DED6C6",
            "#F0E7D7",
        ),
    ))

    // Pattern fills need the sprite images, so they are only added when
    // sprites are in use.
    if (useSprites) {
        // Drawn over the land fill at 0.60 opacity, so the base colour still shows through the
        // sand pattern; from zoom 7 only.
        addLayer(
            source,
            layers,
            "land-sand-texture",
            "land",
            "fill",
            JSONObject()
                .put("fill-pattern", "desert-sand-pattern")
                .put("fill-opacity", 0.60),
            minzoom = 7,
            filter =
                propGet("kind").let {
                    // "in" against a literal list is true when kind equals one of the listed
                    // strings; the literal wrapper keeps the list from being read as an
                    // expression.
                    jsonArr(
                        "in",
                        it,
                        jsonArr(
                            "literal",
                            listOf("sand", "dune", "beach"),
                        ),
                    )
                },
        )
        // Uses the same three kinds as the sabkha outline below and shows from zoom 6.
        addLayer(
            source,
            layers,
            "land-sabkha-pattern",
            "land",
            "fill",
            JSONObject()
                .put("fill-pattern", "desert-sabkha-pattern")
                .put("fill-opacity", 0.78),
            minzoom = 6,
            filter =
                propGet("kind").let {
                    jsonArr(
                        "in",
                        it,
                        jsonArr(
                            "literal",
                            listOf("wetland", "mud", "tidal"),
                        ),
                    )
                },
        )
    }

    // Added whether or not sprites are on, so wetland, mud and tidal areas keep a dashed edge even
    // without the pattern fill.
    addLayer(
        source,
        layers,
        "land-sabkha-outline",
        "land",
        "line",
        JSONObject()
            .put("line-color", "#8B7355")
            .put("line-width", 1.1)
            .put("line-dasharray", jsonArr(4, 2.5))
            .put("line-opacity", 0.75),
        minzoom = 6,
        filter =
            propGet("kind").let {
                jsonArr(
                    "in",
                    it,
                    jsonArr(
                        "literal",
                        listOf("wetland", "mud", "tidal"),
                    ),
                )
            },
    )
    // Covers sand, dune, bare_rock and scree, which differs from the texture filter: beach has no
    // outline, and bare_rock and scree have no texture.
    addLayer(
        source,
        layers,
        "land-dune-outline",
        "land",
        "line",
        JSONObject()
            .put("line-color", "#D8C08E")
            .put("line-width", 0.9)
            .put("line-opacity", 0.7),
        minzoom = 6,
        filter =
            propGet("kind").let {
                jsonArr(
                    "in",
                    it,
                    jsonArr(
                        "literal",
                        listOf("sand", "dune", "bare_rock", "scree"),
                    ),
                )
            },
    )

    // Site polygons are drawn at 0.42 opacity so the land colour underneath stays visible;
    // unlisted kinds get the final default colour.
    addLayer(source, layers, "sites", "sites", "fill", JSONObject()
        .put("fill-color", jsonArr(
            "match", propGet("kind"),
            "national_park", "#C6DCB4", "nature_reserve", "#C6DCB4", "protected_area", "#C6DCB4",
            "camp_site", "#D2E2BA", "caravan_site", "#D2E2BA", "picnic_site", "#D2E2BA",
            "military", "#E6C5BC", "danger_area", "#E6C5BC",
            "#DDD6BD",
        ))
        .put("fill-opacity", 0.42),
    )
    // Every kind not listed here takes the default outline colour, including camp, caravan and
    // picnic sites, which do have their own fill colour.
    addLayer(source, layers, "sites-outline", "sites", "line", JSONObject()
        .put("line-color", jsonArr(
            "match", propGet("kind"),
            "national_park", "#6A8E58", "nature_reserve", "#6A8E58", "protected_area", "#6A8E58",
            "military", "#B5786A",
            "#B5A895",
        ))
        .put("line-width", 1.2)
        .put("line-dasharray", jsonArr(3, 2)),
        minzoom = 5,
    )

    // ── Water ───────────────────────────────────────────────────────────────
    addLayer(source, layers, "ocean", "ocean", "fill", JSONObject().put("fill-color", "#A9D1DC"))
    // Water polygons share the ocean colour and add a darker outline; both are appended after the
    // land layers, so water covers them.
    addLayer(source, layers, "water_polygons", "water_polygons", "fill", JSONObject()
        .put("fill-color", "#A9D1DC")
        .put("fill-outline-color", "#78B2C4"),
    )
    // Intermittent water and small channels (wadis) are drawn dashed.
    addLayer(source, layers, "water_lines-wadi", "water_lines", "line", JSONObject()
        .put("line-color", "#3C88A3")
        .put("line-width", zoomInterpolate(4, 0.9, 8, 1.5, 12, 2.2, 16, 3.4))
        .put("line-dasharray", jsonArr(4.5, 2.5)),
        minzoom = 4,
        filter = jsonArr(
            "any",
            jsonArr("==", propGet("intermittent"), true),
            jsonArr(
                "in",
                propGet("kind"),
                jsonArr("literal", listOf("stream", "wadi", "ditch", "drain")),
            ),
        ),
    )
    // This filter never overlaps the dashed layer's filter. An intermittent river or canal is
    // drawn only dashed, and a non-intermittent line whose kind is in neither list is drawn by
    // neither layer.
    addLayer(source, layers, "water_lines", "water_lines", "line", JSONObject()
        .put("line-color", "#5299B0")
        .put("line-width", zoomInterpolate(4, 1.0, 8, 1.6, 12, 2.5, 16, 4.0)),
        minzoom = 4,
        filter = jsonArr(
            "all",
            jsonArr(
                "!=",
                propGet("intermittent"),
                true,
            ),
            jsonArr("in", propGet("kind"), jsonArr("literal", listOf("river", "canal"))),
        ),
    )

    // Dam polygons and lines appear only from zoom 9.
    addLayer(source, layers, "dam_polygons", "dam_polygons", "fill", JSONObject().put("fill-color", "#9B9082"), minzoom = 9)
    addLayer(source, layers, "dam_lines", "dam_lines", "line", JSONObject().put("line-color", "#7E7365").put("line-width", 2.0), minzoom = 9)

    // ── Buildings ───────────────────────────────────────────────────────────
    addLayer(source, layers, "buildings", "buildings", "fill", JSONObject()
        .put("fill-color", "#D6CBB9")
        .put("fill-outline-color", "#B8AA96"),
        minzoom = 13,
    )

    // ── Roads / paths ───────────────────────────────────────────────────────
    // Tracks and trails are styled apart from the road classes; tracks are
    // further split into sand/4WD tracks and graded tracks.
    val trailKinds = jsonArr("literal", listOf("path", "footway", "bridleway", "cycleway", "steps"))
    // Unlike trailKinds, this set includes track. Every kind in it is excluded from the generic
    // road casing and fill below.
    val offroadKinds = jsonArr("literal", listOf("track", "path", "footway", "bridleway", "cycleway", "steps"))
    // A track counts as sand or 4WD when any one of these holds: tracktype grade4 or grade5, a
    // sand, mud or dirt surface, or 4wd_only true. So a grade2 track with surface sand is still a
    // sand track.
    val isSandTrack = jsonArr(
        "all",
        jsonArr("==", propGet("kind"), "track"),
        jsonArr(
            "any",
            jsonArr("in", propGet("tracktype"), jsonArr("literal", listOf("grade4", "grade5"))),
            jsonArr("in", propGet("surface"), jsonArr("literal", listOf("sand", "mud", "dirt"))),
            jsonArr("==", propGet("4wd_only"), true),
        ),
    )
    // Because this negates isSandTrack, each track feature matches exactly one of the two track
    // fill layers.
    val isGradedOrStandardTrack = jsonArr(
        "all",
        jsonArr("==", propGet("kind"), "track"),
        jsonArr("!", isSandTrack),
    )

    // A single casing sits under both track styles. At zoom 6, sand tracks show only this casing,
    // because their own dashed layer starts at zoom 7.
    addLayer(source, layers, "streets-track-casing", "streets", "line", JSONObject()
        .put("line-color", "#F8F2E8")
        .put("line-width", zoomInterpolate(6, 1.6, 10, 2.8, 14, 4.4, 18, 7.2))
        .put("line-opacity", 0.82),
        minzoom = 6,
        filter = jsonArr("==", propGet("kind"), "track"),
    )
    // Colour depends on tracktype: grade1 and grade2 have their own browns, and any other or
    // missing tracktype takes the default.
    addLayer(source, layers, "streets-track", "streets", "line", JSONObject()
        .put(
            "line-color",
            jsonArr(
                "match",
                propGet("tracktype"),
                "grade1", "#6F3A14",
                "grade2", "#7D451B",
                "#8A5224",
            ),
        )
        .put("line-width", zoomInterpolate(6, 1.0, 10, 1.8, 14, 3.0, 18, 5.2))
        .put("line-dasharray", jsonArr(5, 1.6)),
        minzoom = 6,
        filter = isGradedOrStandardTrack,
    )
    // Round caps turn each short dash into a rounded, dot-like stroke.
    addLayer(source, layers, "streets-track-sand", "streets", "line", JSONObject()
        .put("line-color", "#B8742A")
        .put("line-width", zoomInterpolate(7, 1.0, 10, 1.7, 14, 2.8, 18, 4.8))
        .put("line-dasharray", jsonArr(2, 3.0)),
        minzoom = 7,
        filter = isSandTrack,
        layout = JSONObject().put("line-cap", "round"),
    )

    // Footpaths and other trails.
    addLayer(source, layers, "streets-path", "streets", "line", JSONObject()
        .put("line-color", "#9A6638")
        .put("line-width", zoomInterpolate(8, 0.9, 12, 1.5, 16, 2.4))
        .put("line-dasharray", jsonArr(1.5, 1.5)),
        minzoom = 8,
        filter = jsonArr("in", propGet("kind"), trailKinds),
    )

    // All remaining road classes share one casing layer beneath one fill
    // layer, coloured per class.
    val simpleRoadKinds = jsonArr(
        "!",
        jsonArr("in", propGet("kind"), offroadKinds),
    )
    // Unlisted kinds, tertiary among them, take the final default casing colour.
    val roadCasingColor = jsonArr(
        "match",
        propGet("kind"),
        "motorway", "#9E5822",
        "motorway_link", "#9E5822",
        "trunk", "#A8672B",
        "trunk_link", "#A8672B",
        "primary", "#B3833E",
        "primary_link", "#B3833E",
        "secondary", "#B8944D",
        "secondary_link", "#B8944D",
        "#B5A692",
    )
    // The casing is wider than the fill at every stop (4.2 against 3.0 at zoom 12), so about 0.6
    // px of casing shows on each side. It must be appended before "streets" to sit underneath it.
    addLayer(source, layers, "streets-casing", "streets", "line", JSONObject()
        .put("line-color", roadCasingColor)
        .put("line-width", zoomInterpolate(4, 1.4, 8, 2.6, 12, 4.2, 16, 7.6, 18, 10.0)),
        minzoom = 4,
        filter = simpleRoadKinds,
    )

    // Any kind not listed here is filled white.
    val roadFillColor = jsonArr(
        "match",
        propGet("kind"),
        "motorway", "#E89242",
        "motorway_link", "#E89242",
        "trunk", "#EEA854",
        "trunk_link", "#EEA854",
        "primary", "#F4C46C",
        "primary_link", "#F4C46C",
        "secondary", "#F8DC8E",
        "secondary_link", "#F8DC8E",
        "tertiary", "#FFF2BE",
        "tertiary_link", "#FFF2BE",
        "#FFFFFF",
    )
    // Uses the same filter as the casing, so every cased road has a fill drawn over it.
    addLayer(source, layers, "streets", "streets", "line", JSONObject()
        .put("line-color", roadFillColor)
        .put("line-width", zoomInterpolate(4, 0.9, 8, 1.7, 12, 3.0, 16, 6.0, 18, 8.0)),
        minzoom = 4,
        filter = simpleRoadKinds,
    )

    // Ferry routes are dashed lines from zoom 6.
    addLayer(source, layers, "ferries", "ferries", "line", JSONObject()
        .put("line-color", "#5B88A6")
        .put("line-width", 1.4)
        .put("line-dasharray", jsonArr(2, 2)),
        minzoom = 6,
    )

    // No minzoom is passed, so boundaries show from zoom 0.
    addLayer(source, layers, "boundaries", "boundaries", "line", JSONObject()
        .put("line-color", "#8F705D")
        .put("line-width", zoomInterpolate(3, 0.9, 8, 1.4, 14, 2.2))
        .put("line-dasharray", jsonArr(4, 2)),
    )

    // ── Labels ──────────────────────────────────────────────────────────────
    val anyText = if (arabic) jsonArr("coalesce", propGet("name_ar"), propGet("name"), propGet("name_en"), "") else jsonArr("coalesce", propGet("name_en"), propGet("name"), propGet("name_ar"), "")
    // Text labels share this single font stack.
    val sansFont = jsonArr("Noto Sans Regular")

    // Labels use anyText, which tries the chosen language's name, then name, then the other
    // language. It ends with an empty string so the field never evaluates to null. Text grows from
    // 11 at zoom 2 to 14 at zoom 8.
    addLayer(source, layers, "boundary_labels", "boundary_labels", "symbol",
        JSONObject().put("text-color", "#6C523D").put("text-halo-color", "#FAF5EC").put("text-halo-width", 2.0),
        layout = JSONObject()
            .put("text-field", anyText)
            .put("text-font", sansFont)
            .put("text-size", zoomInterpolate(2, 11, 5, 13, 8, 14))
            .put("symbol-placement", "point"),
        minzoom = 2,
    )
    // Water area names are placed once at a point, from zoom 6.
    addLayer(source, layers, "water_polygons_labels", "water_polygons_labels", "symbol",
        JSONObject().put("text-color", "#2A687A").put("text-halo-color", "#F8F2E8").put("text-halo-width", 1.6),
        layout = JSONObject()
            .put("text-field", anyText)
            .put("text-font", sansFont)
            .put("text-size", 12)
            .put("symbol-placement", "point"),
        minzoom = 6,
    )
    // Water line names follow the line geometry, from zoom 5.
    addLayer(source, layers, "water_lines_labels", "water_lines_labels", "symbol",
        JSONObject().put("text-color", "#2A687A").put("text-halo-color", "#F8F2E8").put("text-halo-width", 1.8),
        layout = JSONObject()
            .put("text-field", anyText)
            .put("text-font", sansFont)
            .put("text-size", 11.5)
            .put("symbol-placement", "line"),
        minzoom = 5,
    )

    // Shields are added only with sprites, since road-shield is a sprite image. icon-text-fit
    // "both" stretches it around the ref text, with padding of 2, 5, 2, 5 px for top, right,
    // bottom and left. Features without a ref are filtered out. This layer comes before
    // street_labels, so names draw above shields.
    if (useSprites) {
        // Road route shields — the `road-shield` image is fitted around the
        // white ref label.
        addLayer(source, layers, "street_shields", "street_labels", "symbol",
            JSONObject().put("text-color", "#FFFFFF"),
            layout =
                JSONObject()
                    .put("text-field", propGet("ref"))
                    .put("text-font", sansFont)
                    .put("text-size", 10.5)
                    .put("icon-image", "road-shield")
                    .put("icon-text-fit", "both")
                    .put(
                        "icon-text-fit-padding",
                        jsonArr(2, 5, 2, 5),
                    )
                    .put("symbol-placement", "line")
                    .put("symbol-spacing", 220),
            minzoom = 5,
            filter = jsonArr("has", "ref"),
        )
    }

    // Unlike anyText, this takes only the chosen language's name, then name, then ref. A street
    // with just a ref is labelled with that ref, and the other language is never used.
    addLayer(source, layers, "street_labels", "street_labels", "symbol",
        JSONObject().put("text-color", "#36433B").put("text-halo-color", "#F8F2E8").put("text-halo-width", 1.8),
        layout = JSONObject()
            .put(
                "text-field",
                jsonArr(
                    "coalesce",
                    propGet(if (arabic) "name_ar" else "name_en"),
                    propGet("name"),
                    propGet("ref"),
                    "",
                ),
            )
            .put("text-font", sansFont)
            .put("text-size", 11)
            .put("symbol-placement", "line"),
        minzoom = 8,
    )

    // ── POIs ────────────────────────────────────────────────────────────────
    val poiCategory = jsonArr(
        "coalesce",
        propGet("kind"),
        propGet("man_made"),
        propGet("amenity"),
        propGet("tourism"),
        propGet("natural"),
        propGet("historic"),
        propGet("leisure"),
        "",
    )
    // poiCategory takes the first non-null of kind, man_made, amenity, tourism, natural, historic
    // and leisure. A feature with kind set is matched on kind even if amenity is also present.
    // Categories not listed here fall to the default colour.
    val poiColor = jsonArr(
        "match", poiCategory,
        "water_well", "#156582", "spring", "#156582", "drinking_water", "#156582",
        "water_tower", "#156582", "watering_place", "#156582",
        "fuel", "#B8421B", "charging_station", "#B8421B",
        "peak", "#6B4423", "volcano", "#6B4423", "saddle", "#6B4423", "viewpoint", "#6B4423",
        "cave_entrance", "#6B4423", "cliff", "#6B4423",
        "camp_site", "#1F6E43", "caravan_site", "#1F6E43", "picnic_site", "#1F6E43",
        "shelter", "#1F6E43", "wilderness_hut", "#1F6E43", "alpine_hut", "#1F6E43",
        "place_of_worship", "#163E35", "mosque", "#163E35",
        "#36433B",
    )
    // Coloured dots; hidden when sprite icons are drawn instead.
    addLayer(source, layers, "pois-dots", "pois", "circle",
        JSONObject()
            .put("circle-color", poiColor)
            .put("circle-radius", zoomInterpolate(9, 2.5, 14, 4.0, 17, 5.5))
            .put("circle-opacity", if (useSprites) 0.0 else 1.0)
            .put("circle-stroke-color", "#FAF5EC")
            .put("circle-stroke-width", if (useSprites) 0.0 else 1.5),
        minzoom = 9,
    )
    // Appends elevation when the feature has one: a peak labelled "X" with elevation 1234 reads "X
    // (1234m)". Without elevation, the label is plain anyText.
    val poiLabelText = jsonArr(
        "case",
        jsonArr("has", "elevation"),
        jsonArr(
            "concat",
            anyText,
            " (",
            jsonArr("to-string", propGet("elevation")),
            "m)",
        ),
        anyText,
    )
    // Sprite icon per POI category, used only when sprites are enabled.
    val poiIcon = jsonArr(
        "match", poiCategory,
        "water_well", "poi-well", "spring", "poi-well",
        "drinking_water", "poi-well",
        "water_tower", "poi-well", "watering_place", "poi-well",
        "fuel", "poi-fuel",
        "charging_station", "poi-fuel",
        "peak", "poi-peak",
        "volcano", "poi-peak",
        "saddle", "poi-peak",
        "viewpoint", "poi-peak",
        "cave_entrance", "poi-peak",
        "cliff", "poi-peak",
        "camp_site", "poi-camp",
        "caravan_site", "poi-camp",
        "picnic_site", "poi-camp",
        "shelter", "poi-camp",
        "wilderness_hut", "poi-camp",
        "alpine_hut", "poi-camp",
        "tower", "poi-tower",
        "communications_tower", "poi-tower",
        "mast", "poi-tower",
        "place_of_worship", "poi-mosque",
        "mosque", "poi-mosque",
        "poi-default",
    )
    // poiIcon maps the same categories to sprite names and adds tower, communications_tower and
    // mast. Those three have no colour entry, so their text keeps the default colour. The dots
    // layer above stays in the style with sprites, only at zero opacity and stroke width.
    addLayer(source, layers, "pois", "pois", "symbol",
        JSONObject().put("text-color", poiColor).put("text-halo-color", "#FAF5EC").put("text-halo-width", 1.9),
        layout = JSONObject()
            .put("text-field", poiLabelText)
            .put("text-font", sansFont)
            .put("text-size", 11)
            .put("text-offset", jsonArr(0, if (useSprites) 1.25 else 1.0))
            .put("text-anchor", "top")
            .put("symbol-placement", "point")
            .apply {
                // Icons are set only with sprites. The text is anchored at its top and offset 1.25
                // em down, placing it below the icon instead of 1.0 em below a dot.
                if (useSprites) {
                    put("icon-image", poiIcon)
                    // Icons stay drawn even when they collide with other symbols.
                    put("icon-allow-overlap", true)
                    put("icon-size", 0.88)
                }
            },
        minzoom = 9,
    )

    // ── Place labels ──────────────────────────────────────────────────────
    val placeSize = jsonArr(
        "match", propGet("kind"),
        "capital", 18, "state_capital", 16, "city", 15, "town", 13,
        "village", 12, "hamlet", 11, "suburb", 11, "quarter", 11,
        11,
    )
    // placeSize above gives capital 18 down to 11 for small places and for the default. This sort
    // key ranks capital 1 through hamlet 6 and everything else 7. Lower keys are placed first, so
    // in a collision a capital label wins over a village label.
    val placeSortKey = jsonArr(
        "match",
        propGet("kind"),
        "capital",
        1,
        "state_capital",
        2,
        "city",
        3,
        "town",
        4,
        "village",
        5,
        "hamlet",
        6,
        7,
    )
    // locality, isolated_dwelling, farm and island get the browner text. text-padding 3 enlarges
    // each label's collision box.
    addLayer(source, layers, "place_labels", "place_labels", "symbol",
        JSONObject().put("text-color", jsonArr(
            "match", propGet("kind"),
            "locality", "#4D3B2C", "isolated_dwelling", "#4D3B2C", "farm", "#4D3B2C",
            "island", "#4D3B2C",
            "#23302A",
        )).put("text-halo-color", "#FAF5EC").put("text-halo-width", 2.1),
        layout = JSONObject()
            .put("text-field", anyText)
            .put("text-font", sansFont)
            .put("text-size", placeSize)
            .put("symbol-placement", "point")
            .put("symbol-sort-key", placeSortKey)
            .put("text-padding", 3),
        minzoom = 3,
    )
}

/**
 * Same behaviour as jsonArr: wraps the arguments in a JSONArray in order.
 */
private fun terrainArr(vararg items: Any): JSONArray = JSONArray(items.toList())

/** DEM hillshade for `raster-dem` sources, otherwise vector contour lines
 *  from a `contours` source-layer. */
fun terrainLayers(source: String, layers: JSONArray, format: String, arabic: Boolean) {
    // Any format other than raster-dem, including an unrecognised one, is treated as a vector
    // source with a contours source-layer.
    if (format == "raster-dem") {
        // Hillshade reads the DEM source directly, so no source-layer is set. Light comes from 315
        // degrees.
        layers.put(JSONObject()
            .put("id", "$source-hillshade")
            .put("source", source)
            .put("type", "hillshade")
            .put("paint", JSONObject()
                .put("hillshade-shadow-color", "#9B7B49")
                .put("hillshade-highlight-color", "#FFFDF6")
                .put("hillshade-accent-color", "#8A6B3F")
                .put("hillshade-exaggeration", 0.36)
                .put("hillshade-illumination-direction", 315),
            ))
        // Returning here means a DEM source never also gets contour layers.
        return
    }

    // Index contours: elevations that are multiples of 50.
    val isIndex = terrainArr(
        "==",
        terrainArr(
            "%",
            terrainArr("to-number", terrainArr("get", "ele"), 0),
            50,
        ),
        0,
    )
    // An ele of 1250 gives 1250 % 50 = 0, so it is an index contour; 1230 gives 30, so it is
    // minor. A missing or non-numeric ele converts to 0 and counts as index. The negated filter
    // puts every contour in exactly one of the minor and major layers.
    layers.put(JSONObject()
        .put("id", "$source-contours-minor")
        .put("source", source)
        .put("source-layer", "contours")
        .put("type", "line")
        .put("minzoom", 10)
        .put("filter", terrainArr("!", isIndex))
        .put("paint", JSONObject()
            .put("line-color", "#C6AD80")
            .put("line-width", 0.7)
            .put("line-opacity", 0.55),
        ))
    // Major contours start one zoom earlier than minor ones, so at zoom 9 only index contours
    // show.
    layers.put(JSONObject()
        .put("id", "$source-contours-major")
        .put("source", source)
        .put("source-layer", "contours")
        .put("type", "line")
        .put("minzoom", 9)
        .put("filter", isIndex)
        .put("paint", JSONObject()
            .put("line-color", "#B3925D")
            .put("line-width", 1.3)
            .put("line-opacity", 0.75),
        ))
    // Only index contours are labelled, from zoom 11. An ele of 1250 reads "1250m", or gets the
    // Arabic suffix after a space when arabic is set.
    layers.put(JSONObject()
        .put("id", "$source-contours-label")
        .put("source", source)
        .put("source-layer", "contours")
        .put("type", "symbol")
        .put("minzoom", 11)
        .put("filter", isIndex)
        .put("layout", JSONObject()
            .put(
                "text-field",
                terrainArr(
                    "concat",
                    terrainArr("to-string", terrainArr("get", "ele")),
                    if (arabic) " م" else "m",
                ),
            )
            .put("text-font", terrainArr("Noto Sans Regular"))
            .put("text-size", 10)
            .put("symbol-placement", "line"))
        .put("paint", JSONObject()
            .put("text-color", "#7B5E34")
            .put("text-halo-color", "#FAF5EC")
            .put("text-halo-width", 1.5),
        ))
}

// ════════════════════════════════════════════════════════════════════════════
// Saudi gazetteer landmarks (GeoJSON source).
// ════════════════════════════════════════════════════════════════════════════

/** Calls [emit] for every place of a drawn kind with its label, minimum
 *  zoom, icon, colour and sort key; other kinds and blank labels are
 *  skipped. */
private inline fun forEachSelectedLandmark(
    places: List<GazetteerPlace>,
    arabic: Boolean,
    emit: (place: GazetteerPlace, label: String, minZoom: Int, icon: String, color: String, sortKey: Int) -> Unit,
) {
    // Holds kind:x:y cell keys for the whole pass. Because the kind is part of the key, a town and
    // a village in the same cell do not displace each other.
    val seen = HashSet<String>(4096)
    // Places are visited in list order, so within a cell the earliest place of a kind is the one
    // kept.
    for (p in places) {
        // Each when branch assigns all five of these exactly once, and else leaves through
        // continue, so they are definitely set after the when.
        val gridStepDeg: Double
        val minZoom: Int
        val iconId: String
        val color: String
        val sortKey: Int
        // Kinds not listed are dropped here, before any name lookup or thinning.
        when (p.kind) {
            "curated" -> { gridStepDeg = 0.0; minZoom = 4; iconId = "poi-camp"; color = "#1F6E43"; sortKey = 1 }
            "city" -> { gridStepDeg = 0.0; minZoom = 4; iconId = "poi-default"; color = "#163E35"; sortKey = 2 }
            "town" -> { gridStepDeg = 0.22; minZoom = 6; iconId = "poi-default"; color = "#23302A"; sortKey = 6 }
            "village" -> { gridStepDeg = 0.28; minZoom = 7; iconId = "poi-default"; color = "#23302A"; sortKey = 6 }
            "hamlet" -> { gridStepDeg = 0.35; minZoom = 7; iconId = "poi-default"; color = "#4D3B2C"; sortKey = 7 }
            "camp_site" -> { gridStepDeg = 0.18; minZoom = 7; iconId = "poi-camp"; color = "#1F6E43"; sortKey = 3 }
            "peak" -> { gridStepDeg = 0.24; minZoom = 7; iconId = "poi-peak"; color = "#6B4423"; sortKey = 4 }
            "water_well" -> { gridStepDeg = 0.2; minZoom = 6; iconId = "poi-well"; color = "#156582"; sortKey = 3 }
            "spring" -> { gridStepDeg = 0.0; minZoom = 5; iconId = "poi-well"; color = "#156582"; sortKey = 2 }
            "wadi" -> { gridStepDeg = 0.22; minZoom = 6; iconId = "poi-well"; color = "#156582"; sortKey = 2 }
            "fuel" -> { gridStepDeg = 0.25; minZoom = 7; iconId = "poi-fuel"; color = "#B8421B"; sortKey = 4 }
            "cave" -> { gridStepDeg = 0.0; minZoom = 6; iconId = "poi-peak"; color = "#6B4423"; sortKey = 3 }
            "dune" -> { gridStepDeg = 0.0; minZoom = 5; iconId = "poi-peak"; color = "#8A5A19"; sortKey = 2 }
            "locality" -> { gridStepDeg = 0.35; minZoom = 7; iconId = "poi-default"; color = "#4D3B2C"; sortKey = 7 }
            "viewpoint" -> { gridStepDeg = 0.0; minZoom = 5; iconId = "poi-peak"; color = "#6B4423"; sortKey = 3 }
            else -> continue
        }
        // A place with no name in either language is skipped before it can claim a cell.
        val name = p.displayName(arabic)
        if (name.isBlank()) continue
        // Spatial thinning: keep one place of each kind per grid cell of
        // [gridStepDeg] degrees; kinds with a zero step are never thinned.
        if (gridStepDeg > 0.0) {
            // For example, a town at lat 24.70, lon 46.70 with step 0.22 gives 112.27 and 212.27,
            // which round to cell town:112:212. A later town at lat 24.72 (112.36) on the same
            // longitude lands in the same cell and is skipped.
            val gx = (p.lat / gridStepDeg).roundToInt()
            val gy = (p.lon / gridStepDeg).roundToInt()
            val key = "${p.kind}:$gx:$gy"
            // HashSet.add returns false when the key is already present, which marks the cell as
            // taken.
            if (!seen.add(key)) continue
        }
        // The label passed on is the name already resolved for the chosen language.
        emit(p, name, minZoom, iconId, color, sortKey)
    }
}

/** Builds the landmark points of [places] as a [FeatureCollection]. */
fun buildSaudiLandmarksFeatureCollection(places: List<GazetteerPlace>, arabic: Boolean): FeatureCollection {
    // The list is pre-sized for a large place list; it still grows past 4096 if needed.
    val features = ArrayList<Feature>(4096)
    // The helper is inline, so this lambda runs in the loop body with no function object created.
    forEachSelectedLandmark(places, arabic) { p, name, minZoom, iconId, color, sortKey ->
        val properties = JsonObject()
        properties.addProperty("name", name)
        properties.addProperty("kind", p.kind)
        properties.addProperty("minz", minZoom)
        properties.addProperty("sort", sortKey)
        properties.addProperty("icon", iconId)
        properties.addProperty("color", color)
        // fromLngLat takes longitude first, which is the GeoJSON coordinate order.
        features.add(Feature.fromGeometry(Point.fromLngLat(p.lon, p.lat), properties))
    }
    return FeatureCollection.fromFeatures(features)
}

/** Builds the landmark points of [places] as a GeoJSON FeatureCollection
 *  string. */
fun buildSaudiLandmarksGeoJson(places: List<GazetteerPlace>, arabic: Boolean): String {
    // Writes the same six properties and the same [lon, lat] order as the FeatureCollection
    // builder, so layers that read name, minz, sort or icon work with either form.
    val features = JSONArray()
    forEachSelectedLandmark(places, arabic) { p, name, minZoom, iconId, color, sortKey ->
        features.put(JSONObject()
            .put("type", "Feature")
            .put("properties", JSONObject()
                .put("name", name)
                .put("kind", p.kind)
                .put("minz", minZoom)
                .put("sort", sortKey)
                .put("icon", iconId)
                .put("color", color))
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(p.lon).put(p.lat))))
    }
    // Serialises the whole collection in one go, so the cost grows with the number of kept places.
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

/** Returns the landmarks [FeatureCollection] for [places], building it only
 *  when the places list (by identity) or [arabic] differs from the last
 *  call. */
fun getOrBuildSaudiLandmarksFeatureCollection(
    places: List<GazetteerPlace>,
    arabic: Boolean,
): FeatureCollection {
    // The volatile field is read once into a local, so the check and the returned value come from
    // the same triple.
    val existing = cachedLandmarksFc
    // === compares list identity. A new list with equal contents triggers a rebuild, while a list
    // changed in place after caching still returns the earlier result.
    if (existing != null && existing.first === places && existing.second == arabic) {
        return existing.third
    }
    val built = buildSaudiLandmarksFeatureCollection(places, arabic)
    // Only the latest list and flag pair is kept, so alternating between two lists or languages
    // rebuilds on every call.
    cachedLandmarksFc = Triple(places, arabic, built)
    return built
}

/** Returns the GeoJSON string for [places], building it only when the
 *  places list (by identity) or [arabic] differs from the last call. */
fun getOrBuildSaudiLandmarksGeoJson(places: List<GazetteerPlace>, arabic: Boolean): String {
    // Same identity-and-flag check as the FeatureCollection cache, but against the string cache,
    // which is kept apart from it.
    val existing = cachedLandmarksGeoJson
    if (existing != null && existing.first === places && existing.second == arabic) {
        return existing.third
    }
    val built = buildSaudiLandmarksGeoJson(places, arabic)
    // Replaces the previous cached string; only one list and flag pair is kept at a time.
    cachedLandmarksGeoJson = Triple(places, arabic, built)
    return built
}

/**
 * Same behaviour as jsonArr: wraps the arguments in a JSONArray in order.
 */
private fun landmarksArr(vararg items: Any): JSONArray = JSONArray(items.toList())

/** Adds the `saudi-landmarks` GeoJSON source (initially empty) and, per
 *  zoom tier, a dot layer and a label layer for it. */
fun addSaudiLandmarksLayers(
    sources: JSONObject,
    layers: JSONArray,
    useSprites: Boolean = false,
) {
    // The source starts with an empty FeatureCollection, so these layers draw nothing until its
    // data is replaced with features carrying the name, kind, minz, sort and icon properties the
    // builders above write.
    sources.put("saudi-landmarks", JSONObject()
        .put("type", "geojson")
        .put("data", JSONObject()
            .put("type", "FeatureCollection")
            .put("features", JSONArray())))

    val fontStack = landmarksArr("Noto Sans Regular")
    // Colour is chosen by kind. village, hamlet, locality and any other unlisted kind fall to the
    // last default.
    val landmarkColor = landmarksArr(
        "match", landmarksArr("get", "kind"),
        "curated", "#1F6E43", "city", "#163E35", "dune", "#8A5A19",
        "spring", "#156582", "wadi", "#156582", "water_well", "#156582",
        "camp_site", "#1F6E43", "peak", "#6B4423", "viewpoint", "#6B4423",
        "cave", "#6B4423", "fuel", "#B8421B", "town", "#23302A",
        "#4D3B2C",
    )

    // The first three tiers match minz exactly, and the last takes minz 7 and above.
    // forEachSelectedLandmark emits only 4, 5, 6 or 7, so each landmark falls in exactly one tier
    // and shows from that tier's zoom.
    data class Tier(
        val id: String,
        val minZoom: Int,
        val textSize: Double,
        val dotRadius: Double,
        val filter: JSONArray,
    )

    // Each tier shows the landmarks whose `minz` matches it.
    val tiers = listOf(
        Tier("saudi-landmarks-tier1", 4, 12.5, 4.0, landmarksArr("==", landmarksArr("get", "minz"), 4)),
        Tier("saudi-landmarks-tier2", 5, 11.5, 3.6, landmarksArr("==", landmarksArr("get", "minz"), 5)),
        Tier("saudi-landmarks-tier3", 6, 11.0, 3.2, landmarksArr("==", landmarksArr("get", "minz"), 6)),
        Tier("saudi-landmarks-tier4", 7, 10.5, 2.8, landmarksArr(">=", landmarksArr("get", "minz"), 7)),
    )
    // Each tier appends its dot layer before its label layer, so labels draw above dots, and the
    // tiers go in order 1 to 4.
    for (tier in tiers) {
        // maxzoom 14 hides both tier layers at zoom 14 and above.
        layers.put(JSONObject()
            .put("id", "${tier.id}-dots")
            .put("source", "saudi-landmarks")
            .put("type", "circle")
            .put("minzoom", tier.minZoom)
            .put("maxzoom", 14)
            .put("filter", tier.filter)
            .put("paint", JSONObject()
                .put("circle-color", landmarkColor)
                .put("circle-radius", tier.dotRadius)
                .put("circle-opacity", 0.85)
                .put("circle-stroke-color", "#FAF5EC")
                .put("circle-stroke-width", 1.1)))
        // With text-optional set, an icon can still be shown when its text collides. The sort key
        // comes from the sort property, so a curated place (1) is placed before a town (6).
        val layout = JSONObject()
            .put("text-field", landmarksArr("get", "name"))
            .put("text-font", fontStack)
            .put("text-size", tier.textSize)
            .put("text-offset", landmarksArr(0, if (useSprites) 1.05 else 0.85))
            .put("text-anchor", "top")
            .put("text-optional", true)
            .put("text-padding", 2)
            .put("symbol-sort-key", landmarksArr("get", "sort"))
            .put("symbol-placement", "point")
        // With icon-optional set, the label can still show when its icon collides.
        // icon-allow-overlap false makes icons take part in collision checks.
        if (useSprites) {
            layout.put("icon-image", landmarksArr("get", "icon"))
                .put("icon-size", 0.72)
                .put("icon-optional", true)
                .put("icon-padding", 1)
                .put("icon-allow-overlap", false)
        }
        // The label layer shares its tier's filter and zoom range with the dot layer, so each
        // landmark's dot and label appear at the same zoom.
        layers.put(JSONObject()
            .put("id", tier.id)
            .put("source", "saudi-landmarks")
            .put("type", "symbol")
            .put("minzoom", tier.minZoom)
            .put("maxzoom", 14)
            .put("filter", tier.filter)
            .put("layout", layout)
            .put("paint", JSONObject()
                .put("text-color", landmarkColor)
                .put("text-halo-color", "#FAF5EC")
                .put("text-halo-width", 1.8)))
    }
}
