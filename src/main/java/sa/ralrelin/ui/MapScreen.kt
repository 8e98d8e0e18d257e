/*
 * Shows a MapLibre map as a Compose view and builds the style JSON it loads. DesertMap creates one
 * MapView, drives its lifecycle from the host's lifecycle, and keeps the loaded MapLibreMap in
 * state. Each LaunchedEffect then handles one job when its keys change: attribution layout, style
 * rebuilds, offline labels, overlay GeoJSON, camera moves and bearing. mapStyle puts together the
 * sources and layers for the online, satellite or offline layer, plus any installed map and
 * terrain packages. Many effects hold off until the map exists, and some also wait until the style
 * counter is nonzero.
 */
package sa.ralrelin.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Region
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.ViewArea
import sa.ralrelin.localization.Texts
import sa.ralrelin.location.SessionState
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * refresh, center and zoomStep act as counters: an effect runs again whenever the value changes,
 * and center and zoomStep only act while they are above zero. So a caller re-centres or zooms by
 * bumping the number, not by passing a flag.
 */
@Composable
fun DesertMap(
    app: DesertApp,
    fix: Fix?,
    session: SessionState,
    track: List<TrackPoint>,
    refresh: Int,
    center: Int,
    onTarget: (Coordinate) -> Unit,
    modifier: Modifier = Modifier,
    layer: String = "desert",
    preview: Region? = null,
    picked: Coordinate? = null,
    heading: Double? = null,
    follow: Boolean = false,
    onBrowse: () -> Unit = {},
    landscape: Boolean = false,
    positionUsable: Boolean = true,
    onViewport: (ViewArea) -> Unit = {},
    trackPreview: Boolean = false,
    overlayWidth: Int = 0,
    overlayHeight: Int = 0,
    topOverlay: Int = 0,
    zoomStep: Int = 0,
    zoomDelta: Int = 0,
    arabic: Boolean = true
) {
    val context = LocalContext.current
    // The MapView is remembered, so one native view lives across recompositions, and the
    // DisposableEffect below owns its lifecycle calls.
    val mapView = remember { MapView(context) }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // The State object itself is kept so that applyDesertStyle can receive it, while styleReady is
    // read as a plain key for the effects below.
    val styleReadyState = remember { mutableStateOf(0) }
    var styleReady by styleReadyState
    var mapViewportWidth by remember { mutableIntStateOf(0) }
    var mapViewportHeight by remember { mutableIntStateOf(0) }
    // The map listeners are registered once in getMapAsync, so they read these holders to call the
    // newest lambdas instead of the ones captured on the first composition.
    val targetReader by rememberUpdatedState(onTarget)
    val browseReader by rememberUpdatedState(onBrowse)
    val viewportReader by rememberUpdatedState(onViewport)
    val lifecycleOwner = LocalLifecycleOwner.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val density = LocalDensity.current.density
    // onCreate runs once for each mapView and lifecycle-owner pair, and the observer then forwards
    // start, resume, pause and stop events to the view.
    DisposableEffect(mapView, lifecycleOwner) {
        mapView.onCreate(null)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        // Setting map here starts every effect keyed on map, because each of them returned early
        // while it was null.
        mapView.getMapAsync { loadedMap ->
            map = loadedMap; loadedMap.uiSettings.isLogoEnabled = false; loadedMap.uiSettings.isCompassEnabled = false
            loadedMap.uiSettings.setAttributionMargins(12, 0, 0, 8)
            // The arguments are north, east, south and west, so the camera target stays within
            // latitudes 16.2 to 32.3 and longitudes 34.4 to 55.8.
            loadedMap.setLatLngBoundsForCameraTarget(LatLngBounds.from(32.3, 55.8, 16.2, 34.4))
            loadedMap.setMinZoomPreference(2.0)
            loadedMap.cameraPosition = CameraPosition.Builder().target(LatLng(24.71360, 46.67530)).zoom(7.0).build()
            // Both long and short taps report the tapped coordinate, and returning true marks the
            // event as consumed.
            loadedMap.addOnMapLongClickListener { value -> targetReader(Coordinate(value.latitude, value.longitude)); true }
            loadedMap.addOnMapClickListener { value -> targetReader(Coordinate(value.latitude, value.longitude)); true }
            // Each time the camera settles, the visible bounds (south, west, north, east) and the
            // zoom are reported, so pans, zooms and animations all update the caller's view area.
            loadedMap.addOnCameraIdleListener {
                val b = loadedMap.projection.visibleRegion.latLngBounds
                viewportReader(ViewArea(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast, loadedMap.cameraPosition.zoom))
            }
            // Only gesture-driven moves count as browsing, so camera moves made by the code here
            // (centering, following, fitting) never call onBrowse.
            loadedMap.addOnCameraMoveStartedListener { reason -> if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) browseReader() }
        }
        // The view is paused and stopped before the observer is removed and the view destroyed.
        onDispose { mapView.onPause(); mapView.onStop(); lifecycleOwner.lifecycle.removeObserver(observer); mapView.onDestroy() }
    }
    // The effect re-runs when the style or the overlay geometry changes. It places the attribution
    // at the bottom left, clear of any side or bottom overlay.
    LaunchedEffect(map, styleReady, overlayWidth, overlayHeight, landscape, rtl, density) {
        map?.uiSettings?.setAttributionGravity(Gravity.LEFT or Gravity.BOTTOM)
        // Example at density 2: in landscape LTR with overlayWidth 300, the left margin is 300 +
        // 24 = 324 px and the bottom margin is 32 px. In portrait with overlayHeight 200, the left
        // margin is 24 px and the bottom is 24 + 200 = 224 px.
        map?.uiSettings?.setAttributionMargins(if (landscape && !rtl) overlayWidth + (12 * density).toInt() else (12 * density).toInt(), 0, 0, if (landscape) (16 * density).toInt() else (12 * density).toInt() + overlayHeight)
        // Gives the attribution button a 48dp touch target and a localized description.
        fun enlarge(view: View) {
            if (view.contentDescription == context.getString(org.maplibre.android.R.string.maplibre_attributionsIconContentDescription) || view.tag == "desert-attribution") {
                view.tag = "desert-attribution"
                val size = (48 * density).toInt(); view.minimumWidth = size; view.minimumHeight = size
                view.layoutParams = view.layoutParams.apply { width = size; height = size }
                if (view is ImageView) { val pad = (12 * density).toInt(); view.setPadding(pad, pad, pad, pad); view.scaleType = ImageView.ScaleType.CENTER_INSIDE; view.imageTintList = ColorStateList.valueOf(Color.rgb(22, 62, 53)) }
                // The language comes from the stored "arabic" preference (default true), not from
                // the arabic parameter.
                view.contentDescription = Texts.get(app.session.preferences.getBoolean("arabic", true), sa.ralrelin.R.string.revamp_map_credits)
            }
            // The whole view tree under the MapView is searched depth-first, because the
            // attribution button is nested inside it.
            if (view is ViewGroup) for (child in 0 until view.childCount) enlarge(view.getChildAt(child))
        }
        enlarge(mapView)
    }
    // The whole style is rebuilt when the map arrives, when the layer or language changes, or when
    // the caller bumps refresh.
    LaunchedEffect(map, refresh, layer, arabic) {
        val value = map ?: return@LaunchedEffect
        // Landmarks are built here only for the offline layer, and only when the gazetteer is
        // already cached. A failure is logged and gives null, but cancellation is rethrown so it
        // is not swallowed by runCatching.
        val landmarks: FeatureCollection? = if (layer == "offline") app.gazetteer.cachedOrNull()?.let { places ->
            runCatching { withContext(Dispatchers.Default) { getOrBuildSaudiLandmarksFeatureCollection(places, arabic) } }
                .onFailure { if (it is CancellationException) throw it; Log.e("DesertMap", "Failed preparing cached saudi-landmarks", it) }
                .getOrNull()
        } else null
        // The JSON is built on a background dispatcher, and the style is then applied on the main
        // thread, where the map object is used.
        val (style, mask) = withContext(Dispatchers.Default) { countryMaskJson(app, layer, arabic) }
        withContext(Dispatchers.Main) { applyDesertStyle(style, density, value, mask, layer, landmarks, styleReadyState) }
    }
    // Offline labels are optional: a failure to load them is logged and the base map stays as it is.
    LaunchedEffect(map, styleReady, layer, arabic) {
        val value = map ?: return@LaunchedEffect
        // This pass only loads labels that the previous effect could not: offline layer, style
        // already applied, and no cached gazetteer.
        if (layer != "offline" || styleReady == 0 || app.gazetteer.cachedOrNull() != null) return@LaunchedEffect
        val collection: FeatureCollection? = try {
            val places = app.gazetteer.load()
            withContext(Dispatchers.Default) { getOrBuildSaudiLandmarksFeatureCollection(places, arabic) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (faulted: Throwable) {
            Log.e("DesertMap", "Failed async saudi-landmarks", faulted)
            null
        }
        if (collection == null) return@LaunchedEffect
        withContext(Dispatchers.Main) { applyAsyncLandmarks(value, collection) }
    }
    // This effect pushes the live data into the style's GeoJSON sources and re-runs on any change
    // to the fix, session, track, preview or pick.
    LaunchedEffect(map, styleReady, fix, session.destination, session.mode, session.route, track, preview, picked, positionUsable) {
        val value = map ?: return@LaunchedEffect
        val style = value.style ?: return@LaunchedEffect
        // Without a usable position the dot turns grey and 55% opaque instead of disappearing.
        style.getLayerAs<CircleLayer>("position-point")?.setProperties(
            PropertyFactory.circleColor(if (positionUsable) "#176C61" else "#777777"),
            PropertyFactory.circleOpacity(if (positionUsable) 1f else 0.55f)
        )
        // Point uses only the first coordinate and MultiPoint takes any non-empty list. Other
        // types need at least two coordinates, so a one-point line gives an empty collection and
        // clears that source. Coordinates are written as [lon, lat].
        fun source(id: String, type: String, values: List<Coordinate>) {
            val features = JSONArray()
            if (values.isNotEmpty() && (type == "Point" || type == "MultiPoint" || values.size >= 2)) {
                val geometry = if (type == "Point") JSONArray(listOf(values.first().lon, values.first().lat)) else JSONArray(values.map { JSONArray(listOf(it.lon, it.lat)) })
                features.put(JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", JSONObject().put("type", type).put("coordinates", geometry)))
            }
            // A source that does not exist in the current style is skipped silently.
            style.getSourceAs<GeoJsonSource>(id)?.setGeoJson(JSONObject().put("type", "FeatureCollection").put("features", features).toString())
        }
        source("position", "Point", listOfNotNull(fix?.point))
        source("destination", "Point", listOfNotNull(session.destination?.point))
        source("picked", "Point", listOfNotNull(picked))
        val coverage = JSONArray()
        // The region's polygons are nested as polygons, then rings, then [lon, lat] pairs to form
        // one MultiPolygon. A null preview leaves the coverage empty.
        preview?.let { region ->
            coverage.put(JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", JSONObject().put("type", "MultiPolygon").put("coordinates", JSONArray(region.polygons.map { polygon -> JSONArray(polygon.map { ring -> JSONArray(ring.map { JSONArray(listOf(it.lon, it.lat)) }) }) }))))
        }
        style.getSourceAs<GeoJsonSource>("coverage")?.setGeoJson(JSONObject().put("type", "FeatureCollection").put("features", coverage).toString())
        // The direct line starts at the current position; without a usable fix it stays empty.
        source("direct", "LineString", if (session.mode == "direct" && positionUsable && fix != null && session.destination != null) listOf(fix.point, session.destination!!.point) else emptyList())
        // The road line is filled only in road mode, from the route's points. If the route is null
        // it stays empty.
        source("road", "LineString", if (session.mode == "road") session.route?.points.orEmpty() else emptyList())
        // A gap of more than 30_000 in point time starts a new segment. Example: times 0, 10_000
        // and 50_000 split into [0, 10_000] and [50_000].
        val segments = mutableListOf<MutableList<TrackPoint>>()
        track.forEach { point ->
            if (segments.isEmpty() || point.time - segments.last().last().time > 30_000) segments.add(mutableListOf())
            segments.last() += point
        }
        // Segments with one point cannot form a line, so they are drawn as isolated points
        // instead.
        source("track-points", "MultiPoint", segments.filter { it.size == 1 }.map { Coordinate(it[0].lat, it[0].lon) })
        val tracks = JSONArray()
        segments.filter { it.size >= 2 }.forEach { segment -> tracks.put(JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray(segment.map { JSONArray(listOf(it.lon, it.lat)) })))) }
        style.getSourceAs<GeoJsonSource>("track")?.setGeoJson(JSONObject().put("type", "FeatureCollection").put("features", tracks).toString())
    }
    LaunchedEffect(trackPreview, track, map, styleReady) {
        if (trackPreview && track.isNotEmpty()) {
            // One point gives no bounds (the builder needs two), so the camera uses a fixed zoom of
            // 13 instead of fitting the bounds.
            if (track.size == 1) map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(track[0].lat, track[0].lon), 13.0))
            else map?.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(track.map { LatLng(it.lat, it.lon) }).build(), (24 * density).toInt()))
        }
    }
    // Keys are center and map only, so a new fix alone never re-centres the camera. Centering is
    // skipped while a region preview is shown or the position is unusable.
    LaunchedEffect(center, map) { if (center > 0 && preview == null && positionUsable) fix?.let { map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.point.lat, it.point.lon), 13.0)) } }
    // The sign of zoomDelta picks the direction, and each bump of zoomStep animates one zoom step
    // over 250 ms.
    LaunchedEffect(zoomStep, map) { if (zoomStep > 0) map?.animateCamera(if (zoomDelta >= 0) CameraUpdateFactory.zoomIn() else CameraUpdateFactory.zoomOut(), 250) }
    LaunchedEffect(preview, map, styleReady, mapViewportWidth, mapViewportHeight, landscape, rtl, density, overlayWidth, overlayHeight, topOverlay) {
        // Wait until the view has been measured.
        if (mapViewportWidth == 0 || mapViewportHeight == 0) return@LaunchedEffect
        // This effect fits the camera to the previewed region and re-runs whenever the view size,
        // overlay sizes or direction change.
        val value = map ?: return@LaunchedEffect
        val region = preview ?: return@LaunchedEffect
        fun dpToPx(density: Float, value: Int): Int = (value * density).toInt()
        // region.bounds is read as [west, south, east, north]. The padding order is left, top,
        // right, bottom. At density 2 in portrait this gives 56, max(topOverlay, 160), 60 and 48 +
        // overlayHeight px. In landscape, the side where the overlay sits gets 48 + overlayWidth
        // px.
        value.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(region.bounds[3], region.bounds[2], region.bounds[1], region.bounds[0]), if (landscape && !rtl) dpToPx(density, 24) + overlayWidth else dpToPx(density, 28), maxOf(topOverlay, dpToPx(density, 80)), if (landscape && rtl) dpToPx(density, 24) + overlayWidth else dpToPx(density, 30), if (landscape) dpToPx(density, 40) else dpToPx(density, 24) + overlayHeight))
    }
    // Following eases the camera to each new fix over 700 ms, without changing the zoom.
    LaunchedEffect(fix, follow) { if (follow && positionUsable) fix?.let { map?.easeCamera(CameraUpdateFactory.newLatLng(LatLng(it.point.lat, it.point.lon)), 700) } }
    // A heading rotates the map to it. With no heading, the bearing goes back to 0 only if it is
    // more than 1 degree off, so small drift causes no camera moves. Nothing rotates during a
    // preview.
    LaunchedEffect(heading, map, preview) { if (preview == null) map?.let { value -> if (heading != null || abs(value.cameraPosition.bearing) > 1.0) value.moveCamera(CameraUpdateFactory.bearingTo(heading ?: 0.0)) } }
    // The size reported here drives the preview-fit effect, which waits for a nonzero width and
    // height.
    AndroidView(factory = { mapView }, modifier = modifier.then(Modifier.onSizeChanged { size -> mapViewportWidth = size.width; mapViewportHeight = size.height }))
}

private const val ONLINE_SATELLITE_TILES =
    "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
private const val ONLINE_SATELLITE_ATTRIBUTION =
    "Sources: Esri, Maxar, Earthstar Geographics, and the GIS User Community"

/**
 * Returns a version 8 style JSON. The layer order is the draw order: background, then the online
 * raster, installed map packages, terrain packages and finally the landmark layers.
 */
fun mapStyle(
    app: DesertApp,
    layer: String,
    includePackages: Boolean = true,
    arabic: Boolean = true,
    useSprites: Boolean = false
): String {
    val sources = JSONObject()
    val layers = JSONArray().put(JSONObject().put("id", "background").put("type", "background").put("paint", JSONObject().put("background-color", "#F0E7D7")))
    // Both the satellite and the default online layer use one raster source called "online". For
    // the non-satellite case, the tile URL comes from the "mapUrl" preference.
    if (layer != "offline") {
        val url = if (layer == "satellite") ONLINE_SATELLITE_TILES
        else app.session.preferences.getString("mapUrl", "https://maps.example/api/tiles/osmand/{z}/{x}/{y}.png")!!
        sources.put("online", JSONObject().put("type", "raster").put("tiles", JSONArray().put(url)).put("tileSize", 256).put("maxzoom", 19)
            .put("attribution", if (layer == "satellite") ONLINE_SATELLITE_ATTRIBUTION else "\u00a9 OpenStreetMap contributors \u00b7 Desert basemap provider"))
        layers.put(JSONObject().put("id", "online-map").put("type", "raster").put("source", "online"))
    }
    // Packages are left out for satellite or when includePackages is false. Only packages whose
    // file exists are used. Map packages apply only to the offline layer, and terrain packages
    // apply to every layer except satellite.
    val installedAll = if (includePackages && layer != "satellite") app.packages.installed().filter { app.packages.file(it).exists() } else emptyList()
    val installedMaps = if (layer == "offline") installedAll.filter { it.kind == "map" } else emptyList()
    val installedTerrain = installedAll.filter { it.kind == "terrain" }
    for (descriptor in installedMaps) {
        val key = descriptor.key
        // Shortbread packages become vector sources with their own layer set, and any other format
        // becomes a single raster layer.
        val source = JSONObject().put("type", if (descriptor.format == "shortbread") "vector" else "raster")
            .put("url", "pmtiles://" + app.packages.file(descriptor).toURI().toString().replace("file:/", "file:///"))
            .put("tileSize", 256).put("minzoom", descriptor.minZoom).put("maxzoom", descriptor.maxZoom)
        // first throws NoSuchElementException when no known region matches the package's region
        // id, which ends the style build.
        val region = (app.regions.all + app.regions.legacyCombined).first { it.id == descriptor.region }
        sources.put(key, source.put("bounds", JSONArray(region.bounds)).put("attribution", descriptor.attribution))
        if (descriptor.format == "shortbread") shortbreadLayers(descriptor.key, layers, arabic, useSprites)
        else layers.put(JSONObject().put("id", descriptor.key).put("type", "raster").put("source", descriptor.key))
    }
    for (descriptor in installedTerrain) {
        // Formats other than raster-dem are treated as vector terrain data.
        val type = if (descriptor.format == "raster-dem") "raster-dem" else "vector"
        val key = descriptor.key
        val source = JSONObject().put("type", type)
            .put("url", "pmtiles://" + app.packages.file(descriptor).toURI().toString().replace("file:/", "file:///"))
            .put("tileSize", 256).put("minzoom", descriptor.minZoom).put("maxzoom", descriptor.maxZoom)
        val region = (app.regions.all + app.regions.legacyCombined).first { it.id == descriptor.region }
        sources.put(key, source.put("bounds", JSONArray(region.bounds)).put("attribution", descriptor.attribution))
        terrainLayers(descriptor.key, layers, descriptor.format, arabic)
    }
    // Landmark sources and layers are added only for the offline layer, after all package layers,
    // so they draw on top.
    if (layer == "offline") addSaudiLandmarksLayers(sources, layers, useSprites)
    // Text glyphs are loaded from the app's bundled assets, one file per font stack and range.
    return JSONObject().put("version", 8).put("glyphs", "asset://fonts/{fontstack}/{range}.pbf")
        .put("sources", sources).put("layers", layers).toString()
}
