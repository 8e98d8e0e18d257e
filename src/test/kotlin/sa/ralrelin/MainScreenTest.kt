/*
 * Drives the launched MainActivity through each main-screen task, using semantics clicks and real
 * window touches. Results are checked in the session state, the DAO, the map's camera and GeoJSON
 * sources, the started service intents and the written files. Service starts are recorded by
 * Robolectric and run by hand through a ServiceController. GPS fixes go through the shadow
 * LocationManager after the looper clock is moved on. Tests assume a fresh app: Arabic texts, no
 * destination and no permissions granted.
 */
package sa.ralrelin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Fix
import sa.ralrelin.location.Destination
import sa.ralrelin.location.NavigationService
import sa.ralrelin.maps.PackageDescriptor
import sa.ralrelin.ui.localized
import standin.StandIn

/** Each job of the main screen, from the launched MainActivity to its result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainScreenTest {
    /**
     * app and dao are getters, so every use reads the current activity's application.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as DesertApp
    private val dao get() = app.database.dao()

    /**
     * Every looked-up text is the Arabic string, so the tests depend on the app starting in
     * Arabic.
     */
    private fun t(id: Int, vararg args: Any) = localized(true, id, *args)
    /**
     * Waits up to 20 s for at least one node with the text, and throws on timeout. With substring
     * set, a partial match is enough.
     */
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Uses the click action rather than a touch, so the node is clicked even when something lies
     * over it. waitForIdle lets recomposition finish before the next step.
     */
    private fun tap(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun tap(text: String) = tap(rule.onNodeWithText(text))
    private fun tapIcon(description: String) = tap(rule.onNodeWithContentDescription(description))

    /** A real touch at a point of the window: it reaches whatever lies on top there. */
    private fun touchAt(x: Float, y: Float) {
        // Both events share this down time and carry an event time 50 ms after it. x and y are
        // window coordinates.
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Dispatching through the decor view uses normal hit-testing, so the topmost view at
            // that point receives the touch.
            rule.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, it, x, y, 0))
        }
        rule.waitForIdle()
    }

    /** The next service start, run by the real NavigationService (created once). */
    private fun serve(service: ServiceController<NavigationService>? = null): ServiceController<NavigationService> {
        // Takes the oldest recorded start intent off the queue. Each call must therefore follow
        // exactly one start by the app.
        val intent = shadowOf(app).nextStartedService
        // Reusing the controller sends the new intent, such as a stop, to the same service
        // instance. Without one, a new service is built and created, then given start id 1.
        return (service?.withIntent(intent) ?: Robolectric.buildService(NavigationService::class.java, intent).create()).startCommand(0, 1)
    }

    /**
     * Depth-first search for the first MapView under the window, or null.
     */
    private fun mapView(view: View = rule.activity.window.decorView): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    private fun map(): MapLibreMap {
        // getMapAsync answers on the main looper. Idling it runs the callback before the return,
        // and the !! fails if the map is still not ready.
        var map: MapLibreMap? = null
        mapView()!!.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /** The wall clock that moves with the simulated one, so that fixes 2 s apart have times 2 s apart. */
    private val wallClockStart = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** A GPS fix 2 s after the last (the clock moves on, past the 1.5 s update interval). */
    private fun moveTo(lat: Double, lon: Double) {
        // Idling for 2 s moves elapsedRealtime, and so the fix time, forward. Three calls give
        // fixes at t, t+2 s and t+4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            // The wall time is built from elapsedRealtime so both time fields of the fix agree.
            it.latitude = lat; it.longitude = lon; it.accuracy = 5f; it.time = wallClockStart + SystemClock.elapsedRealtime()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Sets the destination straight in the session, bypassing the UI, then waits until its name is
     * shown.
     */
    private fun setDestination(name: String, point: Coordinate) {
        app.session.update { it.copy(destination = Destination(name, point)) }
        see(name)
    }

    /**
     * The centre touch picks 24.7136, 46.6753, the map's centre at start. One zoom-in must land on
     * zoom 8 exactly.
     */
    @Test fun mapPicksAPointChoosesLayerZoomsFollowsAndTurnsWithHeading() {
        rule.waitForIdle()
        val view = mapView()!!
        touchAt(view.width / 2f, view.height / 2f)
        see(t(R.string.ui_selected_point_21) + " · 24.713600, 46.675300")
        tap(t(R.string.ui_choose_point_130))
        see("24.713600, 46.675300")
        assertEquals("24.713600, 46.675300", app.session.state.value.destination!!.name)

        tap(t(R.string.ui_offline_map_114))
        tapIcon(t(R.string.ui_zoom_in))
        assertEquals(8.0, map().cameraPosition.zoom, 1e-9)
        see(t(R.string.ui_this_area_is_not_downloaded_choose_a_region_51))
        assertEquals("offline", app.session.preferences.getString("layer", null))

        // The fix is put straight into the session. Its 90 is the value the heading-up check at
        // the end expects as the camera bearing.
        app.session.fix.value = Fix(Coordinate(25.0, 45.0), 5f, System.currentTimeMillis(), 90f, 5f, null, null, SystemClock.elapsedRealtime())
        tapIcon(t(R.string.ui_locate_me_87))
        rule.onNodeWithContentDescription(t(R.string.ui_resume_following_16)).assertExists()
        assertEquals(25.0, map().cameraPosition.target!!.latitude, 1e-6)
        // Following the fix centres the camera on it at zoom 13.
        assertEquals(13.0, map().cameraPosition.zoom, 1e-9)
        // A finger on heading-up, with the destination card open: the control lies above the panel.
        rule.onNodeWithContentDescription(t(R.string.ui_north_up_9)).fetchSemanticsNode().boundsInWindow.center.let { touchAt(it.x, it.y) }
        // Touching the control switches to heading-up, which turns the map to the fix's 90.
        assertEquals(90.0, map().cameraPosition.bearing, 1e-9)
    }

    @Test fun locationBannerAsksForPermissionThenShowsTheFix() {
        rule.waitForIdle()
        rule.onNodeWithContentDescription(t(R.string.ui_enable_precise_location_182)).assertExists()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // A result array of zeros means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertTrue(app.session.visibleLocationActive.value)
        moveTo(24.7, 46.7)
        // The good-GPS indicator appears only once the simulated fix reaches the screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(t(R.string.revamp_gps_good)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Coordinate(24.7, 46.7), app.session.fix.value!!.point)
    }

    @Test fun placeSearchPickSetsTheDestination() {
        tap(t(R.string.ui_search_places_or_coordinates_5))
        rule.onNode(hasSetTextAction()).performTextInput("جدة")
        // The search field itself holds the typed text, so the matcher excludes editable nodes and
        // keeps only the clickable result.
        val result = hasText("جدة") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
        tap(rule.onNode(result))
        see(t(R.string.ui_destination_selected_start_online_road_navigatio_170))
        rule.onNodeWithText("جدة").assertExists()
        assertEquals(Coordinate(21.4858, 39.1925), app.session.state.value.destination!!.point)
    }

    @Test fun coordinateEntrySetsTheDestinationAndRefusesAPointOutsideSaudiArabia() {
        tap(t(R.string.ui_enter_coordinates_58))
        val lat = rule.onNode(hasTestTag("coordinate-lat-0"))
        // Both values are typed as one pair into the first field.
        lat.performTextInput("30.0, 30.0")
        tap(t(R.string.revamp_show_on_map))
        see(t(R.string.ui_valid_coordinates_outside_saudi_coverage_129))
        // A refused point must leave the destination unset.
        assertEquals(null, app.session.state.value.destination)
        // Replacement, not input, so the refused text is not kept in front of the new pair.
        lat.performTextReplacement("24.7136, 46.6753")
        tap(t(R.string.revamp_show_on_map))
        see(t(R.string.ui_destination_selected_start_online_road_navigatio_170))
        rule.onNodeWithText("24.713600, 46.675300").assertExists()
        assertEquals(Coordinate(24.7136, 46.6753), app.session.state.value.destination!!.point)
    }

    @Test fun destinationCardSwitchesModeNavigatesStopsAndClearsWithUndo() {
        // Location permission is granted before Navigate, which starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setDestination("Camp", Coordinate(24.8, 46.7))
        tap(t(R.string.ui_road_37))
        assertEquals("road", app.session.state.value.mode)
        tap(t(R.string.ui_off_road_38))
        tap(t(R.string.ui_navigate_24))
        // peek leaves the intent queued, so serve() can still run it.
        assertEquals("navigate", shadowOf(app).peekNextStartedService().action)
        val service = serve()
        see(t(R.string.ui_direct_guidance_active_13))
        tap(t(R.string.ui_stop_42))
        assertEquals("stop-navigation", shadowOf(app).peekNextStartedService().action)
        // The stop intent goes to the same service instance that handled navigate.
        serve(service)
        see(t(R.string.ui_navigate_24))
        assertEquals(false, app.session.state.value.active)

        tap(t(R.string.ui_clear_destination_31))
        see(t(R.string.ui_destination_cleared))
        assertEquals(null, app.session.state.value.destination)
        tap(t(R.string.ui_undo))
        see("Camp")
        assertEquals("Camp", app.session.state.value.destination!!.name)
        // Destroying the controller ends the service started by this test.
        service.destroy()
    }

    @Test fun savePlaceStartsAnewForAReplacedDestinationRefusesAnEmptyNameThenListsIt() {
        setDestination("Camp", Coordinate(24.8, 46.7))
        tap(t(R.string.ui_save_place_103))
        // A touch at a quarter of the map's height picks a different point, which Replace
        // destination then takes over.
        mapView()!!.let { touchAt(it.width / 2f, it.height / 4f) }
        tap(t(R.string.ui_replace_destination_23))
        rule.onNodeWithText("Camp").assertDoesNotExist()
        tap(t(R.string.ui_save_place_103))
        val name = rule.onNode(hasSetTextAction())
        // With the name emptied, Save must be disabled.
        name.performTextClearance()
        rule.onNodeWithText(t(R.string.ui_save_25)).assertIsNotEnabled()
        name.performTextInput("Well")
        tap(t(R.string.ui_save_25))
        see(t(R.string.ui_place_saved_106))
        // Reads the first emission of the waypoint flow. single fails unless exactly one place was
        // saved.
        val saved = runBlocking { dao.waypoints().first() }.single()
        assertEquals(app.session.state.value.destination!!.point, Coordinate(saved.lat, saved.lon))
        tap(t(R.string.ui_search_places_or_coordinates_5))
        see(t(R.string.ui_saved_places_99))
        rule.onNodeWithText("Well").assertExists()
    }

    @Test fun recordThenStopListsAFinishedTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(t(R.string.ui_record_track_45))
        assertEquals("record", shadowOf(app).peekNextStartedService().action)
        val service = serve()
        // Waits until the service has marked a recording in the session before any fix is sent.
        rule.waitUntil(10_000) { app.session.state.value.recording != null }
        moveTo(24.70, 46.6)
        moveTo(24.71, 46.6)
        moveTo(24.72, 46.6)
        // Three fixes give three saved points.
        see(t(R.string.ui_saved_points_1_s_72, 3))
        // GeoJSON writes longitude before latitude, and 24.70 prints as 24.7.
        assertTrue("[46.6,24.7],[46.6,24.71],[46.6,24.72]" in map().style!!.getSourceAs<GeoJsonSource>("track")!!.json)
        tap(t(R.string.ui_stop_and_save_75))
        assertEquals("stop-record", shadowOf(app).peekNextStartedService().action)
        serve(service)
        see(t(R.string.ui_record_track_45))
        tap(t(R.string.ui_recordings_55))
        see(" · " + t(R.string.ui_saved_91), substring = true)
        // The stopped track must be stored with an end set.
        assertTrue(runBlocking { dao.tracks().first() }.single().ended != null)
        service.destroy()
    }

    @Test fun recordingDetailRenamesExportsViewsAndDeletes() {
        runBlocking {
            // The track and its two points are written straight to the DAO, so the list starts
            // with one recording.
            dao.insertTrack(Track("t1", "Trip", 1_000, 61_000))
            dao.insertPoint(TrackPoint("t1", 1_000, 24.70, 46.60, 5f, null))
            dao.insertPoint(TrackPoint("t1", 11_000, 24.72, 46.62, 5f, null))
        }
        tap(t(R.string.ui_recordings_55))
        see("Trip")
        tap("Trip")
        see(t(R.string.view_recorded_line))
        rule.onNode(hasSetTextAction()).performTextReplacement("Dune run")
        tap(t(R.string.ui_save_name_157))
        // The title follows the stored name (the field already shows it), so the export below reads it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Dune run").fetchSemanticsNodes().size == 2 }

        tap(t(R.string.ui_export_gpx_92))
        val uri = Uri.parse("content://documents/trip.gpx")
        // Bytes written to this uri through the content resolver are captured in out.
        val out = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(uri, it) }
        // Answers the export's document request with the uri, as if the user had chosen a file.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        see(t(R.string.ui_recording_exported_1))
        val gpx = out.toString()
        // Two points give two trkpt elements, so splitting yields three parts.
        assertTrue(gpx, "<name>Dune run</name>" in gpx && gpx.split("<trkpt").size == 3)

        tap(t(R.string.view_recorded_line))
        see(t(R.string.close_recording_preview))
        val line = map().style!!.getSourceAs<GeoJsonSource>("track")!!.json
        // The recorded line is drawn in longitude-latitude order.
        assertTrue(line, "[46.6,24.7],[46.62,24.72]" in line)

        tap(t(R.string.ui_recordings_55))
        tap("Dune run")
        tap(t(R.string.ui_delete_recording_159))
        // The second tap confirms the deletion in its dialog.
        tap(t(R.string.ui_delete_108))
        see(t(R.string.ui_no_recordings_yet_89))
    }

    @Test fun aOnePointRecordingIsViewedAtItsPoint() {
        runBlocking {
            dao.insertTrack(Track("t1", "Stop", 1_000, 61_000))
            dao.insertPoint(TrackPoint("t1", 1_000, 24.70, 46.60, 5f, null))
        }
        tap(t(R.string.ui_recordings_55))
        see("Stop")
        tap("Stop")
        see(t(R.string.view_recorded_line))
        tap(t(R.string.view_recorded_line))
        see(t(R.string.close_recording_preview))
        val camera = map().cameraPosition
        // A single point is centred at zoom 13, matching the locate-me zoom.
        assertEquals(24.70, camera.target!!.latitude, 1e-6)
        assertEquals(46.60, camera.target!!.longitude, 1e-6)
        assertEquals(13.0, camera.zoom, 1e-9)
    }

    @Test fun offlinePackagesRefreshDownloadPreviewViewAndRemoveARegionsMap() = StandIn.start().use {
        online(app, true)
        tap(t(R.string.ui_offline_maps_54))
        tap(t(R.string.ui_refresh_112))
        // Every row follows the refreshed catalogue: none keeps the bundled Riyadh size, 412.0 MB.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("412.0", substring = true).fetchSemanticsNodes().isEmpty() }
        // The first Download button starts the first listed region's package.
        tap(rule.onAllNodesWithText(t(R.string.ui_download_118))[0])
        see(t(R.string.ui_view_map_119))
        // The lambda reads the source on each call, so it always sees the current coverage.
        val coverage = { map().style!!.getSourceAs<GeoJsonSource>("coverage")!!.json }
        tap(rule.onAllNodesWithText(t(R.string.ui_installed_view_map_137))[0])
        see(t(R.string.revamp_download_detail, 8))
        assertTrue(coverage().contains("MultiPolygon"))
        // The preview card's View map: the offline layer, without the preview.
        tap(rule.onAllNodesWithText(t(R.string.ui_view_map_119))[0])
        // The online source disappearing marks the switch to the offline layer.
        rule.waitUntil(5_000) { map().style!!.getSource("online") == null }
        rule.waitForIdle()
        // Once the preview is closed, its region outline is gone from the coverage source.
        assertFalse(coverage().contains("MultiPolygon"))

        tap(t(R.string.revamp_desert))
        // Choosing the desert layer brings the online source back.
        rule.waitUntil(5_000) { map().style!!.getSource("online") != null }
        tap(t(R.string.ui_offline_maps_54))
        tap(t(R.string.ui_view_map_119))
        // Opened from the list rather than from a preview, the map shows no Back control.
        rule.onNodeWithText(t(R.string.ui_back_62)).assertDoesNotExist()
        rule.waitUntil(5_000) { map().style!!.getSource("online") == null }
        tap(t(R.string.ui_offline_maps_54))
        tapIcon(t(R.string.ui_remove_download_120))
        rule.waitUntil(5_000) { rule.onAllNodesWithText(t(R.string.ui_installed_view_map_137)).fetchSemanticsNodes().isEmpty() }
        // After removal, no package may remain installed.
        assertEquals(emptyList<PackageDescriptor>(), app.packages.installed())
    }

    @Test fun offlineRegionsDownloadTheVisibleArea() {
        // Port 0 lets the system pick a free port. Every request gets a one-byte 200 answer, so
        // each tile download succeeds at once.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 1); it.responseBody.use { body -> body.write(1) } }
            start()
        }
        try {
            // commit writes synchronously, so the tile URL is stored before the zoom and download
            // steps.
            app.session.preferences.edit().putString("mapUrl", "http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png").commit()
            // After seven zoom-ins, the visible-area download must reach a maximum zoom of 14.
            repeat(7) { tapIcon(t(R.string.ui_zoom_in)) }
            tap(t(R.string.ui_offline_maps_54))
            tap(t(R.string.revamp_download_visible))
            see(t(R.string.revamp_download_visible) + " · " + t(R.string.revamp_download_ready))
            assertEquals(14, app.offlineMaps.downloads.value.single().maxZoom)
            // The download's row stands above the region list, where "Visible area" was tapped.
            val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
            // A smaller y means higher on screen, so the finished download's row must lie above
            // the hint.
            assertTrue(top(t(R.string.revamp_download_visible) + " · " + t(R.string.revamp_download_ready)) < top(t(R.string.revamp_download_visible_hint)))
        } finally {
            // Stops with no delay, even when an assertion failed.
            server.stop(0)
        }
    }

    @Test fun settingsSaveAMapUrlSwitchLanguageCheckForUpdatesAndExit() {
        tap(t(R.string.ui_settings_56))
        tap(t(R.string.ui_advanced_service_settings_132))
        val mapUrl = rule.onAllNodes(hasSetTextAction())[0]
        // The plain http URL must be refused, and the https one below accepted.
        mapUrl.performTextReplacement("http://tiles.example/{z}/{x}/{y}.png")
        tap(t(R.string.ui_save_25))
        see(t(R.string.ui_use_valid_https_service_urls_and_a_z_x_y_map_tem_136))
        mapUrl.performTextReplacement("https://tiles.example/{z}/{x}/{y}.png")
        tap(t(R.string.ui_save_25))
        see(t(R.string.ui_settings_saved_94))
        rule.onNodeWithText(t(R.string.ui_use_valid_https_service_urls_and_a_z_x_y_map_tem_136)).assertDoesNotExist()
        // The map takes the saved URL at once (org.json writes "/" as "\/").
        rule.waitUntil(5_000) { "https://tiles.example/{z}/{x}/{y}.png" in map().style!!.json.replace("\\/", "/") }
        tap(t(R.string.ui_language_93) + " · English")
        // After the switch, texts are in English, so lookups use localized(false) from here on.
        see(localized(false, R.string.ui_language_93) + " · العربية")
        // The default of true makes the check fail unless false was actually stored.
        assertEquals(false, app.session.preferences.getBoolean("arabic", true))
        // The start's own check may still run (a manual one then waits); each has a 15 s call timeout.
        rule.waitUntil(35_000) {
            // Taps again on each poll until a toast appears, since a manual check may have to wait
            // for the running one.
            tap(localized(false, R.string.ui_app_updates_title))
            ShadowToast.getTextOfLatestToast() != null
        }
        // No update server is reachable in this test, so the check reports the English connection
        // error.
        assertEquals("Could not check for updates. Check your connection and try again.", ShadowToast.getTextOfLatestToast())
        tap(localized(false, R.string.revamp_exit))
        // Exit starts the service with action exit and finishes the activity.
        assertEquals("exit", shadowOf(app).nextStartedService.action)
        assertTrue(rule.activity.isFinishing)
    }
}
