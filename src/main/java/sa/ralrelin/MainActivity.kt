/*
 * Keeps the screen's shared state in Compose state fields on the activity, so both the composables
 * and the activity's result callbacks can reach it. onCreate restores the language, builds the
 * update checker, compass and visible-location helper, sets the content and asks for location
 * permission. onStart and onStop start and stop the visible-location helper. Screen collects the
 * session, fix, database flows and compass heading, and on each recomposition derives the active
 * layer and location state. It then lays out the map, banner, message line and the bottom panel
 * named by panel. Navigation and recording go to NavigationService as intent actions, while
 * destination edits call app.session.update directly.
 */
package sa.ralrelin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.core.location.LocationManagerCompat
import androidx.work.WorkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.ralrelin.data.Region
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.data.isInternetAvailable
import sa.ralrelin.domain.AreaCoverage
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Coverage
import sa.ralrelin.domain.ExperienceState
import sa.ralrelin.domain.Geo
import sa.ralrelin.domain.HeadingReference
import sa.ralrelin.domain.RoadState
import sa.ralrelin.domain.ViewArea
import sa.ralrelin.location.Compass
import sa.ralrelin.location.Destination
import sa.ralrelin.location.NavigationService
import sa.ralrelin.location.VisibleLocation
import sa.ralrelin.maps.OfflineDesertMaps
import sa.ralrelin.ui.CoordinateEntry
import sa.ralrelin.ui.DesertMap
import sa.ralrelin.ui.DesertRegionDownload
import sa.ralrelin.ui.DesertRegionList
import sa.ralrelin.ui.LifecycleCompassDisposer
import sa.ralrelin.ui.LocationBanner
import sa.ralrelin.ui.RecordingDetail
import sa.ralrelin.ui.RegionList
import sa.ralrelin.ui.SaudiPlaceSearchContent
import sa.ralrelin.ui.SettingsFields
import sa.ralrelin.ui.UiType
import sa.ralrelin.ui.captureText
import sa.ralrelin.ui.coordinates
import sa.ralrelin.ui.deletePlace
import sa.ralrelin.ui.distanceText
import sa.ralrelin.ui.exportRecording
import sa.ralrelin.ui.inform
import sa.ralrelin.ui.loadAllWork
import sa.ralrelin.ui.loadPoints
import sa.ralrelin.ui.loadPointsAfter
import sa.ralrelin.ui.localized
import sa.ralrelin.ui.recordingTimerText
import sa.ralrelin.ui.rememberShortestAngle
import sa.ralrelin.ui.roadText
import sa.ralrelin.ui.saveNewPlace
import sa.ralrelin.ui.storageSizeText
import sa.ralrelin.ui.trackItem

/**
 * The app's one screen: the map with the location banner and the message line, and one panel at a
 * time ("search", "coordinates", "downloads", "recordings", "recording", "track-detail",
 * "settings"; empty for none). State lives here and is handed to the ui/ composables.
 */
class MainActivity : ComponentActivity() {
    private val app get() = application as DesertApp
    /**
     * Picks the layout direction in setContent and the language of every localized string. It is
     * stored under "arabic" in the session preferences and defaults to Arabic.
     */
    internal val arabic = mutableStateOf(true)
    /**
     * Passed as a state object to trackItem so a list row can switch panels. Any value not matched
     * by Screen's when, including empty, shows MapControls.
     */
    private val panel = mutableStateOf("")
    /**
     * The id the "track-detail" panel looks up in tracks. If no track has that id, the panel shows
     * nothing.
     */
    private val detailTrackId = mutableStateOf("")
    /**
     * When set, the message line shows a Retry button that exports this track again.
     */
    private val feedbackTrack = mutableStateOf<Track?>(null)
    /**
     * The destination and mode captured when the destination is cleared. When set, the message
     * line shows Undo to restore them.
     */
    private val undoDestination = mutableStateOf<Pair<Destination, String>?>(null)
    private val message = mutableStateOf<String?>(null)
    /**
     * Passed with the other message states to inform and exportRecording.
     */
    private val messageId = mutableIntStateOf(0)
    /**
     * Holds the track between launching the document picker and its result callback. export sets
     * it before launching.
     */
    private var exporting: Track? = null
    private lateinit var updates: AppUpdates
    private lateinit var compass: Compass
    private lateinit var visibleLocation: VisibleLocation
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. Whatever the user grants, the callback starts visible
     * location.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        visibleLocation.start()
    }
    /**
     * A null uri, when the picker was cancelled, or no pending track, does nothing. Otherwise the
     * GPX export runs in the activity's lifecycle scope.
     */
    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri: Uri? ->
        val track = exporting
        if (uri != null && track != null) lifecycleScope.launch {
            exportRecording(app, uri, track, arabic, feedbackTrack, undoDestination, message, messageId)
        }
    }

    /**
     * Localizes the resource in the current language and shows it through inform with the shared
     * message states.
     */
    private fun say(id: Int, vararg args: Any) =
        inform(feedbackTrack, undoDestination, message, messageId, localized(arabic.value, id, *args))

    /**
     * The actions sent here are "record", "stop-record", "navigate", "stop-navigation" and "exit".
     */
    private fun command(action: String) {
        startService(Intent(this, NavigationService::class.java).setAction(action))
    }

    internal fun export(track: Track) {
        exporting = track
        createDocument.launch(track.name + ".gpx")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new launch after an exit starts a new session: the stored dismissal only applied to
        // the service that was closing.
        if (savedInstanceState == null) app.session.preferences.edit().remove("dismissedAt").apply()
        arabic.value = app.session.preferences.getBoolean("arabic", true)
        // The lambda reads the language each time it is called, so later language switches reach
        // the update messages.
        updates = AppUpdates(this) { arabic.value }
        compass = Compass(this)
        visibleLocation = VisibleLocation(app)
        setContent {
            // Arabic lays out right to left. Changing arabic recomposes the whole tree with the
            // new direction.
            CompositionLocalProvider(LocalLayoutDirection provides if (arabic.value) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                MaterialTheme { Screen() }
            }
        }
        // Only fine location is checked, but the request also asks for coarse location and
        // notifications.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionRequest.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS))
        }
        // Runs on every onCreate, including recreation after a configuration change.
        updates.check()
    }

    override fun onStart() {
        super.onStart()
        visibleLocation.start()
    }

    override fun onStop() {
        // Visible location runs only between onStart and onStop, that is, while the activity is
        // visible.
        visibleLocation.stop()
        super.onStop()
    }

    @Composable
    private fun Screen() {
        val ar = arabic.value
        val scope = rememberCoroutineScope()
        // The State object itself is kept because trackItem takes it; session is the delegated
        // value.
        val sessionState = app.session.state.collectAsState()
        val session by sessionState
        val fix by app.session.fix.collectAsState()
        val locationActive by app.session.locationActive.collectAsState()
        // Both database flows show empty lists until their first emission.
        val waypoints by app.database.dao().waypoints().collectAsState(emptyList())
        val tracks by app.database.dao().tracks().collectAsState(emptyList())
        val compassHeading by compass.heading.collectAsState()
        var now by remember { mutableStateOf(System.currentTimeMillis()) }
        var online by remember { mutableStateOf(app.isInternetAvailable()) }
        // A one-second ticker. now drives fix age, position usability, heading choice and the
        // recording timer, and online feeds the layer choice.
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                now = System.currentTimeMillis()
                online = app.isInternetAvailable()
            }
        }
        // The compass runs while the screen is resumed; leaving composition undoes both.
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) compass.start() else if (event == Lifecycle.Event.ON_PAUSE) compass.stop()
            }
            owner.lifecycle.addObserver(observer)
            LifecycleCompassDisposer(owner, observer, compass)
        }
        // Set on every recomposition so the compass holds the latest fix.
        compass.fix = fix
        var picked by remember { mutableStateOf<Coordinate?>(null) }
        var preview by remember { mutableStateOf<Region?>(null) }
        var trackPreview by remember { mutableStateOf<List<TrackPoint>?>(null) }
        var viewport by remember { mutableStateOf<ViewArea?>(null) }
        // The layer the user asked for, stored under "layer" with "desert" as the default. The
        // shown layer may differ (see layer below).
        var requestedLayer by remember { mutableStateOf(app.session.preferences.getString("layer", "desert") ?: "desert") }
        var follow by remember { mutableStateOf(false) }
        var headingUp by remember { mutableStateOf(false) }
        // Incremented to ask the map to recenter. It is a counter, so every press yields a new
        // value.
        var center by remember { mutableIntStateOf(0) }
        var zoomStep by remember { mutableIntStateOf(0) }
        // zoomStep changes on every press and zoomDelta gives the direction. Two zoom-in presses
        // give zoomStep 1 then 2 with zoomDelta 1 both times, so the second press is still a new
        // value.
        var zoomDelta by remember { mutableIntStateOf(0) }
        val headingReference = remember { HeadingReference() }
        var installed by remember { mutableStateOf(app.packages.installed()) }
        // Incremented when settings are saved; it feeds the map's refresh key.
        var settingsSaved by remember { mutableIntStateOf(0) }
        // Resolved from the requested layer, connectivity and whether any package is installed.
        val layer = ExperienceState.resolvedLayer(requestedLayer, online, installed.isNotEmpty())
        // False when there is no fix.
        val inside = fix?.let { app.regions.contains(it.point) } ?: false
        // Combines fine and coarse permission, whether system location is on, service failure,
        // fix, being inside the regions, the current time and whether either location source is
        // active.
        val location = ExperienceState.location(
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED,
            LocationManagerCompat.isLocationEnabled(getSystemService(android.location.LocationManager::class.java)),
            session.serviceFailure, fix, inside, now, locationActive || app.session.visibleLocationActive.value,
        )
        // The recording's line: loaded whole once, then only the newer points while it records.
        val livePointsState = remember { mutableStateOf<List<TrackPoint>>(emptyList()) }
        val livePoints by livePointsState
        // Restarts whenever the recording id changes. When there is no recording, the line is
        // emptied and the effect ends.
        LaunchedEffect(session.recording) {
            val id = session.recording ?: run { livePointsState.value = emptyList(); return@LaunchedEffect }
            livePointsState.value = withContext(Dispatchers.IO) { loadPoints(app, id) }
            while (true) {
                delay(2000)
                // Appends only the points returned after those already held. loadPointsAfter is
                // given the state holding them.
                livePointsState.value += withContext(Dispatchers.IO) { loadPointsAfter(app, id, livePointsState) }
            }
        }
        // Delegates to the activity's panel state, so writes here, in trackItem and in MapControls
        // all reach the same value.
        var panelName by panel
        // Pixel height of the bottom panel, converted to dp to lift the map controls above it.
        var panelHeight by remember { mutableIntStateOf(0) }
        // The map fills the box, with the top column, the control column and the bottom panel over
        // it. Its refresh key is installed.size + (settingsSaved shl 16): 3 packages and 2 saves
        // give 3 + 131072 = 131075, so both a package change and a settings save alter it. A tap
        // outside the regions shows a message instead of picking the point.
        Box(Modifier.fillMaxSize()) {
            // The style is built anew when the installed packages change or the settings (map URL) are saved.
            DesertMap(
                app, fix, session, trackPreview ?: livePoints, refresh = installed.size + (settingsSaved shl 16), center = center,
                onTarget = { point ->
                    if (app.regions.contains(point)) picked = point else say(R.string.ui_choose_a_point_inside_saudi_arabia_4)
                },
                modifier = Modifier.fillMaxSize(), layer = layer, preview = preview, picked = picked,
                heading = if (headingUp) headingReference.select(fix, compassHeading, now) else null,
                follow = follow, onBrowse = { follow = false }, positionUsable = fix?.usable(now) == true,
                onViewport = { viewport = it }, trackPreview = trackPreview != null,
                zoomStep = zoomStep, zoomDelta = zoomDelta, arabic = ar,
            )
            // The top column holds the location banner, the coverage note and the message line.
            Column(Modifier.align(Alignment.TopCenter).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The last lambda asks for location permission if fine location is missing,
                // without notifications this time. Otherwise it starts visible location.
                LocationBanner(location, ar, fix?.age(now), ::command) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionRequest.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    } else visibleLocation.start()
                }
                // Requested "offline" but resolved to another layer gives the fallback note. Any
                // other layer that is not "offline" gives no note. Offline with a known viewport
                // classifies the viewport against the polygons of installed regions.
                val coverageLine = when {
                    layer != requestedLayer -> localized(ar, R.string.ui_offline_fallback_from_requested_layer_48)
                    layer != "offline" -> null
                    else -> viewport?.let { area ->
                        val polygons = installed.flatMap { pkg ->
                            (app.regions.all + app.regions.legacyCombined).filter { it.id == pkg.region }.flatMap { it.polygons }
                        }
                        when (Coverage.classify(area, polygons)) {
                            AreaCoverage.FULL -> localized(ar, R.string.ui_region_coverage_full_viewport_49)
                            AreaCoverage.PARTIAL -> localized(ar, R.string.ui_region_coverage_partial_viewport_50)
                            AreaCoverage.ABSENT -> localized(ar, R.string.ui_this_area_is_not_downloaded_choose_a_region_51)
                        }
                    }
                }
                // No note is drawn when coverageLine is null, including offline before the first
                // viewport arrives.
                coverageLine?.let { Note(it) }
                message.value?.let { text ->
                    Surface(shape = MaterialTheme.shapes.medium, shadowElevation = 2.dp) {
                        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text, Modifier.weight(1f, fill = false), fontSize = UiType.status)
                            undoDestination.value?.let { (destination, mode) ->
                                TextButton({
                                    // Restores the saved destination and mode, then hides Undo and
                                    // the message.
                                    app.session.update { it.copy(destination = destination, mode = mode) }
                                    undoDestination.value = null; message.value = null
                                }) { Text(localized(ar, R.string.ui_undo)) }
                            }
                            // Retry runs the export again for the track whose export last reported
                            // back.
                            feedbackTrack.value?.let { track -> TextButton({ export(track) }) { Text(localized(ar, R.string.ui_retry_3)) } }
                            // Dismissing clears the message and the pending undo, but not
                            // feedbackTrack.
                            TextButton({ message.value = null; undoDestination.value = null }) { Text("✕") }
                        }
                    }
                }
            }
            // The map's controls stand just above the bottom panel, whatever its height, so none lies under it.
            Column(Modifier.align(Alignment.BottomEnd).padding(bottom = with(LocalDensity.current) { panelHeight.toDp() }).padding(8.dp)) {
                IconButton({ zoomDelta = 1; zoomStep++ }) { Icon(Icons.Outlined.Add, localized(ar, R.string.ui_zoom_in)) }
                IconButton({ zoomDelta = -1; zoomStep++ }) { Icon(Icons.Outlined.Remove, localized(ar, R.string.ui_zoom_out)) }
                IconButton({ center++ }) { Icon(Icons.Outlined.MyLocation, localized(ar, R.string.ui_recenter_10)) }
                // Turning follow on also bumps center so the map recenters right away. Turning it
                // off does not.
                IconButton({ follow = !follow; if (follow) center++ }) {
                    Icon(Icons.Outlined.Navigation, localized(ar, if (follow) R.string.ui_resume_following_16 else R.string.ui_locate_me_87))
                }
                // When on, the map gets the heading chosen by headingReference from the fix, the
                // compass and the time; when off, it gets null.
                IconButton({ headingUp = !headingUp }) {
                    Icon(Icons.Outlined.Explore, localized(ar, if (headingUp) R.string.ui_heading_up_8 else R.string.ui_north_up_9))
                }
            }
            // onSizeChanged sits before heightIn and padding, so panelHeight is the capped, padded
            // height. Content beyond 520 dp scrolls.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { panelHeight = it.height }.background(MaterialTheme.colorScheme.surface)
                    .heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Back closes any panel and drops the region preview.
                if (panelName.isNotEmpty()) TextButton({ panelName = ""; preview = null }) { Text(localized(ar, R.string.ui_back_62)) }
                when (panelName) {
                    "search" -> {
                        // Remembered inside this branch, so the query resets once the panel is
                        // left and the branch leaves composition.
                        var query by remember { mutableStateOf("") }
                        // Choosing a result sets it as the destination, clears the picked point
                        // and closes the panel. Without a fix the distance label is empty.
                        SaudiPlaceSearchContent(
                            app, ar, online, fix?.point, waypoints, query, { query = it }, 300.dp,
                            str = { localized(ar, it) },
                            distanceLabel = { point -> fix?.let { distanceText(Geo.distance(it.point, point), ar) } ?: "" },
                            coordLabel = ::coordinates,
                            onSelect = { name, point -> setDestination(name, point); picked = null; panelName = "" },
                            onDeleteSaved = { place -> scope.launch { deletePlace(app, place) } },
                            onOutsideSaudi = { say(R.string.ui_valid_coordinates_outside_saudi_coverage_129) },
                        )
                    }
                    "coordinates" -> {
                        var lat by remember { mutableStateOf("") }
                        var lon by remember { mutableStateOf("") }
                        // The fields and the "DD" format reset each time the panel opens. A
                        // confirmed point becomes the destination named by its coordinates.
                        var format by remember { mutableStateOf("DD") }
                        CoordinateEntry(ar, app, lat, lon, { lat = it }, { lon = it }, format, { format = it }) { point ->
                            setDestination(coordinates(point), point)
                            picked = null
                            panelName = ""
                        }
                    }
                    "downloads" -> {
                        // Offline map downloads are marked visible only while this panel is
                        // composed.
                        DisposableEffect(Unit) {
                            app.offlineMaps.setVisible(true)
                            onDispose { app.offlineMaps.setVisible(false) }
                        }
                        // Read once on entering the panel and read again after each refresh.
                        var catalogue by remember { mutableStateOf(app.packages.catalogue()) }
                        var work by remember { mutableStateOf<List<WorkInfo>>(emptyList()) }
                        // Every second while the panel is open, reloads the WorkManager entries
                        // and the installed packages. The latter also changes the map's refresh
                        // key.
                        LaunchedEffect(Unit) {
                            while (true) {
                                work = withContext(Dispatchers.IO) { loadAllWork(app) }
                                installed = app.packages.installed()
                                delay(1000)
                            }
                        }
                        val downloads by app.offlineMaps.downloads.collectAsState()
                        // View map shows the offline layer on the map itself: the panel and the preview close.
                        val viewOffline = { requestedLayer = "offline"; panelName = ""; preview = null }
                        // A region chosen from either list is shown with its download controls and
                        // its matching download item, if any.
                        preview?.let { region ->
                            DesertRegionDownload(app, ar, region, downloads.firstOrNull { it.regionId == region.id }, online,
                                onChanged = { installed = app.packages.installed() }, onView = viewOffline)
                        }
                        downloads.forEach { item ->
                            val status = item.status
                            // 30 of 120 resources gives 30 * 100 / 120 = 25. A missing status or
                            // zero required resources gives 0 instead of dividing by zero.
                            val percent = status?.takeIf { it.requiredResourceCount > 0 }?.let { it.completedResourceCount * 100 / it.requiredResourceCount } ?: 0
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    (if (ar) item.arabic else item.name) + " · " + when {
                                        // The error string "network" gets the reconnect text; any
                                        // other error gets the source-error text.
                                        item.error != null -> localized(ar, if (item.error == "network") R.string.ui_network_error_reconnect_and_retry_147 else R.string.revamp_download_source_error)
                                        item.complete -> localized(ar, R.string.revamp_download_ready)
                                        item.downloading -> "$percent%"
                                        else -> localized(ar, R.string.revamp_download_paused) + " · $percent%"
                                    },
                                    Modifier.weight(1f), fontSize = UiType.status,
                                )
                                // A finished item has no pause or resume button, only Remove.
                                if (!item.complete) TextButton({ if (item.downloading) app.offlineMaps.pause(item) else app.offlineMaps.resume(item) }) {
                                    Text(localized(ar, if (item.downloading) R.string.ui_pause_115 else R.string.ui_resume_116))
                                }
                                TextButton({ app.offlineMaps.remove(item) }) { Text(localized(ar, R.string.ui_remove_110)) }
                            }
                        }
                        // The trailing lambda downloads the area now in view and does nothing
                        // until the map has reported a viewport.
                        DesertRegionList(app, ar, catalogue, installed, { preview = it }) {
                            val area = viewport ?: return@DesertRegionList
                            // The id comes from the area's hash as an unsigned number. The names
                            // are the same resource in English and Arabic, and the bounds go in
                            // west, south, east, north order.
                            val region = Region.rectangle("visible-" + area.hashCode().toUInt(), localized(false, R.string.revamp_download_visible),
                                localized(true, R.string.revamp_download_visible), listOf(area.west, area.south, area.east, area.north))
                            // Takes the first zoom among 14, 12 and 10 whose tile count stays
                            // within MAX_TILES. If 14 exceeds it and 12 fits, 12 is used; if none
                            // fit, the limit message is shown.
                            val zoom = listOf(14, 12, 10).firstOrNull { OfflineDesertMaps.tileCount(region, it) <= OfflineDesertMaps.MAX_TILES }
                            if (zoom == null) say(R.string.revamp_download_limit) else app.offlineMaps.download(region, zoom)
                        }
                        // Removing a package rereads the installed list at once. The trailing
                        // lambda refreshes the catalogue from the "catalogueUrl" setting, or the
                        // build's default URL.
                        RegionList(app, ar, catalogue, installed, work, { preview = it }, viewOffline,
                            { app.packages.remove(it); installed = app.packages.installed() }) {
                            scope.launch {
                                runCatching {
                                    app.packages.refresh(app.session.preferences.getString("catalogueUrl", BuildConfig.DEFAULT_CATALOGUE_URL)!!)
                                }.onFailure { say(R.string.ui_unable_to_refresh_check_your_connection_and_retr_88) }
                                catalogue = app.packages.catalogue()
                            }
                        }
                    }
                    "recordings" -> {
                        if (tracks.isEmpty()) Text(localized(ar, R.string.ui_no_recordings_yet_89))
                        LazyColumn(Modifier.heightIn(max = 400.dp)) {
                            // Rows are keyed by track id. Each row gets the shared panel, detail
                            // id, session and language states so it can open a panel itself.
                            items(tracks.size, key = { tracks[it].id }) { index -> trackItem(index, tracks, sessionState, panel, detailTrackId, arabic) }
                        }
                    }
                    "track-detail" -> tracks.firstOrNull { it.id == detailTrackId.value }?.let { track ->
                        RecordingDetail(app, track, ar, onExport = { export(track) }, onDeleted = { panelName = "recordings" },
                            onView = { points -> trackPreview = points; panelName = "" })
                    }
                    "recording" -> {
                        // The track stays null until the tracks flow includes the new recording,
                        // so the timer line is missing at first.
                        val track = tracks.firstOrNull { it.id == session.recording }
                        Text(localized(ar, R.string.ui_recording_session_12), fontWeight = FontWeight.SemiBold)
                        // 125000 ms since the start gives 125 seconds for the timer text.
                        track?.let { Text(recordingTimerText((now - it.started) / 1000), fontSize = UiType.body) }
                        Text(captureText(ExperienceState.capture(session.lastCaptureTime, now, session.captureFailed, locationActive), ar), fontSize = UiType.status)
                        // Counts the points loaded into the live line, which trails the database
                        // by up to the two-second poll.
                        Text(localized(ar, R.string.ui_saved_points_1_s_72, livePoints.size), fontSize = UiType.status)
                        // Stops recording through the service and closes the panel.
                        Button({ command("stop-record"); panelName = "" }) { Text(localized(ar, R.string.ui_stop_and_save_75)) }
                    }
                    "settings" -> {
                        // A save shows a message and bumps settingsSaved, which rebuilds the map
                        // style.
                        SettingsFields(app, ar) { say(R.string.ui_settings_saved_94); settingsSaved++ }
                        OutlinedButton({
                            // Flips the language state, which recomposes with the other direction,
                            // and stores the new value.
                            arabic.value = !ar
                            app.session.preferences.edit().putBoolean("arabic", !ar).apply()
                        }) { Text(localized(ar, R.string.ui_language_93) + " · " + if (ar) "English" else "العربية") }
                        OutlinedButton({ updates.check(manual = true) }) { Text(localized(ar, R.string.ui_app_updates_title)) }
                        Text(localized(ar, R.string.ui_current_version_1_s, BuildConfig.VERSION_NAME), fontSize = UiType.status)
                        // shr 20 turns bytes into MiB: 3221225472 bytes gives 3072.
                        Text(localized(ar, R.string.ui_free_storage_value, storageSizeText(filesDir.usableSpace shr 20, ar)), fontSize = UiType.status)
                        // Tells the service to exit before finishing the activity.
                        OutlinedButton({ command("exit"); finish() }) { Text(localized(ar, R.string.revamp_exit)) }
                    }
                    else -> MapControls(ar, session, picked, { picked = it }, { requestedLayer = it; app.session.preferences.edit().putString("layer", it).apply() },
                        requestedLayer, fix?.point, trackPreview != null, { trackPreview = null })
                }
            }
        }
    }

    private fun setDestination(name: String, point: Coordinate) {
        // A new destination starts unguided: inactive, with no route, remaining distance or
        // instruction, and roadState SELECTED.
        app.session.update { it.copy(destination = Destination(name, point), active = false, route = null, remaining = null, instruction = "", roadState = RoadState.SELECTED) }
        say(R.string.ui_destination_selected_start_online_road_navigatio_170)
    }

    @Composable
    private fun Note(text: String) = Surface(shape = MaterialTheme.shapes.medium, shadowElevation = 2.dp) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = UiType.status)
    }

    /** The map's own controls: picked point, destination card with guidance, recording and the panel buttons. */
    @Composable
    private fun ColumnScope.MapControls(
        ar: Boolean,
        session: sa.ralrelin.location.SessionState,
        picked: Coordinate?,
        onPicked: (Coordinate?) -> Unit,
        onLayer: (String) -> Unit,
        requestedLayer: String,
        position: Coordinate?,
        previewing: Boolean,
        onClosePreview: () -> Unit,
    ) {
        val scope = rememberCoroutineScope()
        var panelName by panel
        // Shown only while a recording preview replaces the live line on the map.
        if (previewing) OutlinedButton(onClosePreview) { Text(localized(ar, R.string.close_recording_preview)) }
        picked?.let { point ->
            Text(localized(ar, R.string.ui_selected_point_21) + " · " + coordinates(point), fontSize = UiType.status)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The label says Replace when a destination already exists. Either way the point
                // becomes the destination and the selection closes.
                Button({ setDestination(coordinates(point), point); onPicked(null) }) {
                    Text(localized(ar, if (session.destination != null) R.string.ui_replace_destination_23 else R.string.ui_choose_point_130))
                }
                TextButton({ onPicked(null) }) { Text(localized(ar, R.string.ui_close_point_22)) }
            }
        }
        session.destination?.let { destination ->
            val name = remember(destination) { mutableStateOf("") }
            val namePoint = remember(destination) { mutableStateOf<Coordinate?>(null) }
            val saveError = remember(destination) { mutableStateOf(false) }
            val savingPlace = remember(destination) { mutableStateOf(false) }
            Text(destination.name, fontWeight = FontWeight.SemiBold, fontSize = UiType.body)
            position?.let {
                // The icon turns to the bearing from the current position. rememberShortestAngle
                // is keyed "target".
                val bearing = Geo.bearing(it, destination.point)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Navigation, localized(ar, R.string.ui_target_direction_28),
                        Modifier.rotate(rememberShortestAngle(bearing, "target")))
                    // Uses the session's remaining distance when set, otherwise the straight-line
                    // distance.
                    Text(distanceText(session.remaining ?: Geo.distance(it, destination.point), ar), fontSize = UiType.body)
                }
            }
            // Appends the distance to the next maneuver only when the session has one.
            if (session.instruction.isNotEmpty()) Text(session.instruction + (session.maneuverDistance?.let { " · " + distanceText(it, ar) } ?: ""), fontSize = UiType.body)
            // Road mode shows the road state once it has moved past SELECTED. Otherwise active
            // guidance shows the direct-guidance note.
            if (session.mode == "road" && session.roadState != RoadState.SELECTED) Text(roadText(session.roadState, ar), fontSize = UiType.status)
            else if (session.active) Text(localized(ar, R.string.ui_direct_guidance_active_13), fontSize = UiType.status)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The current mode's button does nothing. Switching mode stops guidance state:
                // inactive, no route, roadState SELECTED.
                listOf("direct" to R.string.ui_off_road_38, "road" to R.string.ui_road_37).forEach { (mode, label) ->
                    if (session.mode == mode) Button({}) { Text(localized(ar, label)) }
                    else OutlinedButton({ app.session.update { it.copy(mode = mode, active = false, route = null, roadState = RoadState.SELECTED) } }) { Text(localized(ar, label)) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Stop is offered while guidance is active or still preparing; otherwise Navigate.
                if (session.active || session.preparing) Button({ command("stop-navigation") }) { Text(localized(ar, R.string.ui_stop_42)) }
                else Button({ command("navigate") }) { Text(localized(ar, R.string.ui_navigate_24)) }
                // Opens the name field prefilled with the destination's name.
                OutlinedButton({ namePoint.value = destination.point; name.value = destination.name }) { Text(localized(ar, R.string.ui_save_place_103)) }
                TextButton({
                    // Stops guidance through the service, clears the destination and its guidance
                    // state, then shows the message. The cleared destination and mode feed the
                    // Undo button in the message line.
                    command("stop-navigation")
                    app.session.update { it.copy(destination = null, active = false, route = null, remaining = null, instruction = "", roadState = RoadState.SELECTED) }
                    say(R.string.ui_destination_cleared)
                    undoDestination.value = destination to session.mode
                }) { Text(localized(ar, R.string.ui_clear_destination_31)) }
            }
            namePoint.value?.let { point ->
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(localized(ar, R.string.ui_place_name_104)) })
                if (saveError.value) Text(localized(ar, R.string.ui_save_failed_retry_105), color = MaterialTheme.colorScheme.error)
                // A blank name is refused here; saveNewPlace trims what it stores.
                Button({
                    // Set before launching, so the button is disabled at once against a second tap
                    // while the save runs.
                    savingPlace.value = true
                    scope.launch {
                        saveNewPlace({ app.database.dao().saveWaypoint(it) }, point, name, namePoint, saveError, savingPlace,
                            { localized(arabic.value, it) }) { text -> inform(feedbackTrack, undoDestination, message, messageId, text) }
                    }
                }, enabled = name.value.isNotBlank() && !savingPlace.value) { Text(localized(ar, R.string.ui_save_25)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The selected layer's button does nothing; the others store their id as the requested
            // layer.
            listOf("desert" to R.string.revamp_desert, "satellite" to R.string.revamp_satellite, "offline" to R.string.ui_offline_map_114).forEach { (id, label) ->
                if (id == requestedLayer) Button({}) { Text(localized(ar, label)) } else TextButton({ onLayer(id) }) { Text(localized(ar, label)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton({ panelName = "search" }) { Text(localized(ar, R.string.ui_search_places_or_coordinates_5)) }
            OutlinedButton({ panelName = "coordinates" }) { Text(localized(ar, R.string.ui_enter_coordinates_58)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // While recording, the button only reopens the recording panel. Otherwise it starts
            // recording through the service and opens the panel.
            if (session.recording != null) Button({ panelName = "recording" }) { Text(localized(ar, R.string.ui_recording_in_progress_90)) }
            else Button({ command("record"); panelName = "recording" }) { Text(localized(ar, R.string.ui_record_track_45)) }
            OutlinedButton({ panelName = "recordings" }) { Text(localized(ar, R.string.ui_recordings_55)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Opening the downloads panel also marks offline map downloads visible until it
            // closes.
            OutlinedButton({ panelName = "downloads" }) { Text(localized(ar, R.string.ui_offline_maps_54)) }
            OutlinedButton({ panelName = "settings" }) { Text(localized(ar, R.string.ui_settings_56)) }
        }
    }
}
