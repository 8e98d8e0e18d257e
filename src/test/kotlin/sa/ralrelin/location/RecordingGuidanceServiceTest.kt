/*
 * Robolectric tests drive NavigationService with start intents ("record", "stop-record",
 * "navigate", "stop-navigation", "exit"). They read the outcome from the app's shared session
 * state, the database dao and the notification with id 7. Fixes enter through the shadow
 * LocationManager, and await repeatedly idles the main looper so that work posted by the service
 * and database writes can finish before the assertions. Every service a test creates is kept in
 * started and destroyed after the test, and location permission is granted before each one. The
 * routing tests point routingUrl at a loopback port, either unused or held by a socket that never
 * answers.
 */
package sa.ralrelin.location

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.domain.CaptureState
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Geo
import sa.ralrelin.domain.LocationState
import sa.ralrelin.domain.RoadState
import sa.ralrelin.localization.Texts
import sa.ralrelin.routing.RoadRoute
import sa.ralrelin.ui.captureText
import sa.ralrelin.ui.locationText

/** The NavigationService's recording, direct guidance, exit, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class RecordingGuidanceServiceTest {
    /**
     * These are getters, so each read fetches the current application, dao and state value rather
     * than a snapshot.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DesertApp>()
    private val dao get() = app.database.dao()
    private val state get() = app.session.state.value
    private val started = mutableListOf<ServiceController<NavigationService>>()
    private val riyadh = Coordinate(24.7136, 46.6753)

    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    @After fun destroy() = started.forEach { it.destroy() }

    /**
     * start sends the action to an existing controller, or builds, creates and registers a new
     * one. startId is the size of started after any registration, so the first service gets 1.
     */
    private fun start(action: String, service: ServiceController<NavigationService>? = null) =
        (service ?: Robolectric.buildService(NavigationService::class.java).create().also { started += it })
            .withIntent(Intent().setAction(action)).startCommand(0, started.size)

    /** A fresh fix through the LocationManager, 2 s after the previous one on the monotonic clock. */
    private fun deliver(at: Coordinate, time: Long = System.currentTimeMillis(), accuracy: Float = 5f) {
        // Idling two seconds advances the Robolectric clock. As a result, each fix's
        // elapsedRealtimeNanos is 2 s later than the previous fix's, even when the wall time
        // passed in repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = at.lat; longitude = at.lon; this.accuracy = accuracy; this.time = time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun <T> await(value: () -> T?): T {
        // await returns the first non-null value. It gives up with an AssertionError after 1000
        // rounds, which is at least 10 s of sleeping.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); value()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }
    /**
     * Mapping false to null keeps await polling until the condition holds.
     */
    private fun waitFor(condition: () -> Boolean) = await { condition().takeIf { it } }

    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
    private fun text() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * This is the expected notification text: the location part and the capture part joined by " ·
     * ".
     */
    private fun status(location: LocationState, capture: CaptureState) = locationText(location, true) + " · " + captureText(capture, true)

    /**
     * The active network is given the INTERNET and NOT_SUSPENDED capabilities, so the service sees
     * a working connection when it decides whether to route.
     */
    private fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test fun recordSavesUsableFixesWithAStopActionAndStopRecordFinishesTheTrack() {
        val service = start("record")
        // "record" opens a track whose id becomes state.recording, and the database reports that
        // same track as active.
        val id = await { state.recording }
        assertEquals(id, runBlocking { dao.activeTrack() }!!.id)
        val time = System.currentTimeMillis()
        deliver(riyadh, time)
        // A fix with 5 m accuracy is stored with its own time, coordinates and accuracy, and null
        // in the last field.
        assertEquals(listOf(TrackPoint(id, time, riyadh.lat, riyadh.lon, 5f, null)), await { runBlocking { dao.points(id) }.ifEmpty { null } })
        waitFor { text() == status(LocationState.USABLE, CaptureState.CAPTURING) }
        // While recording, the notification carries exactly one action, and its intent sends
        // "stop-record" back to the service.
        val stop = notification()!!.actions.single()
        assertEquals(Texts.get(true, R.string.notification_stop_recording), stop.title)
        assertEquals("stop-record", shadowOf(stop.actionIntent).savedIntent.action)

        start("stop-record", service)
        // Stopping clears recording, gives the track an end time and leaves no active track, and
        // then the service stops itself.
        waitFor { state.recording == null }
        assertNull(runBlocking { dao.activeTrack() })
        assertNotNull(runBlocking { dao.tracks().first() }.single().ended)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test fun stopRecordStillFinishesTheTrackAfterLocationPermissionIsRevoked() {
        val service = start("record")
        await { state.recording }
        // Permission is revoked only after recording has started. Finishing the track must not
        // depend on still holding it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start("stop-record", service)
        waitFor { state.recording == null && shadowOf(service.get()).isStoppedBySelf }
        assertNotNull(runBlocking { dao.tracks().first() }.single().ended)
    }

    @Test fun directGuidanceIsActiveAndRemainingFollowsTheFixes() {
        val camp = Destination("Camp", Coordinate(24.80, 46.70))
        // In "direct" mode, remaining is the straight great-circle distance from the latest fix to
        // the destination. It is recomputed on every fix and compared exactly.
        app.session.update { it.copy(destination = camp, mode = "direct") }
        val service = start("navigate")
        waitFor { state.active }
        deliver(riyadh)
        waitFor { state.remaining == Geo.distance(riyadh, camp.point) }
        val nearer = Coordinate(24.79, 46.70)
        deliver(nearer)
        waitFor { state.remaining == Geo.distance(nearer, camp.point) }
        waitFor { text() == Texts.get(true, R.string.ui_direct_guidance_active_13) }

        start("stop-navigation", service)
        waitFor { !state.active && shadowOf(service.get()).isStoppedBySelf }
    }

    @Test fun exitFinishesTheTrackAtTheDismissalTimeAndARestartDoesNotResume() {
        val service = start("record")
        // The track must exist in the database before "exit" is sent, otherwise there is nothing
        // to finish.
        await { runBlocking { dao.activeTrack() } }
        start("exit", service)
        val track = await { runBlocking { dao.tracks().first() }.single().takeIf { it.ended != null } }
        // The track's end time is the "dismissedAt" value saved in preferences. The 0 default only
        // applies if that key is missing.
        assertEquals(app.session.preferences.getLong("dismissedAt", 0), track.ended)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertNull(notification())
        // After exit, the notification is gone and the session is back to its default state.
        assertEquals(SessionState(), state)

        val restarted = start("record")
        // A new "record" after exit stops the service by itself. The track list is unchanged, so
        // the exited track is neither resumed nor joined by a new one.
        waitFor { shadowOf(restarted.get()).isStoppedBySelf }
        assertEquals(listOf(track), runBlocking { dao.tracks().first() })
    }

    @Test fun exitFlagsAStorageFailureWhenTheTrackCannotBeFinished() {
        val service = start("record")
        await { runBlocking { dao.activeTrack() } }
        // This trigger aborts every UPDATE on tracks, so finishing the track fails during exit.
        app.database.openHelper.writableDatabase.execSQL("CREATE TRIGGER full BEFORE UPDATE ON tracks BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        start("exit", service)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        // The service still stops, and the state is the default apart from operationFailed.
        assertEquals(SessionState(operationFailed = true), state)
    }

    @Test fun sessionRestoresDestinationModeAndFinishedRoadStatesButNeverGuidance() {
        val well = Destination("Well", Coordinate(24.8, 46.7))
        val route = RoadRoute(listOf(riyadh, well.point), emptyList(), 12_000.0, 600.0, false)
        // A new Session(app) is built from what was stored. active, route and remaining are not
        // carried over, and only the finished ARRIVED road state survives.
        app.session.update { it.copy(destination = well, mode = "road", active = true, route = route, remaining = 50.0, roadState = RoadState.ARRIVED) }
        assertEquals(SessionState(destination = well, mode = "road", roadState = RoadState.ARRIVED), Session(app).state.value)
        app.session.update { it.copy(roadState = RoadState.GUIDING) }
        // GUIDING is not restored, so the road state falls back to the default.
        assertEquals(SessionState(destination = well, mode = "road"), Session(app).state.value)
    }

    @Test fun captureResumesTheActiveTrackShowsGapsAndSkipsUnusableOrOutsideFixes() {
        val old = System.currentTimeMillis() - 60_000
        // An open track from 60 s ago, with one point and no end, should be resumed by "record"
        // instead of replaced.
        runBlocking { dao.insertTrack(Track("t", "Old", old)); dao.insertPoint(TrackPoint("t", old, 24.7, 46.7, 5f, null)) }
        start("record")
        // Before any fix, the notification shows ACQUIRING and GAP.
        waitFor { state.recording == "t" && text() == status(LocationState.ACQUIRING, CaptureState.GAP) }
        // A fix with 60 m accuracy, and a fix at 30.0444, 31.2357, are both left out of the track.
        deliver(riyadh, accuracy = 60f)
        deliver(Coordinate(30.0444, 31.2357))
        val time = System.currentTimeMillis()
        deliver(riyadh, time)
        waitFor { text() == status(LocationState.USABLE, CaptureState.CAPTURING) }
        // Only the old point and the one usable fix are stored, in time order, and no second track
        // appears.
        assertEquals(listOf(old, time), runBlocking { dao.points("t") }.map { it.time })
        assertEquals(listOf("t"), runBlocking { dao.tracks().first() }.map { it.id })
    }

    /** Road guidance with a route applied as a route result is (no server); arrival is only checked there. */
    @Test fun arrivalTakesThreeCandidatesWithNewTimesAndAnyOtherFixResetsTheStreak() {
        online()
        // Port 9 on loopback is the routing address. The route is applied by hand below.
        app.session.preferences.edit(commit = true) { putString("routingUrl", "https://127.0.0.1:9/route") }
        val camp = Destination("Camp", riyadh)
        val route = RoadRoute(listOf(Coordinate(24.70, 46.60), riyadh), emptyList(), 8_000.0, 600.0, false)
        app.session.update { it.copy(destination = camp, mode = "road") }
        val service = start("navigate")
        waitFor { state.preparing }
        // Passing the current routeGeneration makes the service accept this route as the result of
        // its pending request. The road state becomes GUIDING right away.
        service.get().rerouteIfCurrent(service.get().routeGeneration, camp, route)
        assertEquals(RoadState.GUIDING, state.roadState)
        val t = System.currentTimeMillis()
        // candidate, far (reset), candidate, candidate with a repeated time (not counted), candidate: streak 2
        val away = Coordinate(24.70 + 0.9 * 0.0136, 46.60 + 0.9 * 0.0753)
        listOf(riyadh to t, away to t + 1, Coordinate(24.71365, 46.6753) to t + 2, Coordinate(24.71355, 46.6753) to t + 2,
            Coordinate(24.7137, 46.6753) to t + 3).forEach { (at, time) ->
            deliver(at, time)
            // Waiting for remaining to match each fix ensures the fix was processed before the
            // next one is sent. Remaining is the straight distance to the destination, which is
            // riyadh here.
            waitFor { state.remaining == Geo.distance(at, riyadh) }
        }
        assertEquals(RoadState.GUIDING, state.roadState)
        // This is the third candidate with a new time since the reset. It completes the streak,
        // ends guidance and zeroes remaining.
        deliver(Coordinate(24.71375, 46.6753), t + 4)
        waitFor { state.roadState == RoadState.ARRIVED }
        assertEquals(false to 0.0, state.active to state.remaining)
    }

    @Test fun rerouteWaitsTwentySecondsAfterTheLastRequestExceptAfterNavigate() {
        online()
        // The socket accepts connections but never replies. The daemon thread queues each accepted
        // connection, so a routing request can be observed and then held open.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val requests = LinkedBlockingQueue<Socket>()
        thread(isDaemon = true) { runCatching { while (true) requests.put(server.accept()) } }
        app.session.preferences.edit(commit = true) { putString("routingUrl", "https://127.0.0.1:${server.localPort}/route") }
        app.session.update { it.copy(destination = Destination("Camp", Coordinate(24.80, 46.70)), mode = "road") }
        val service = start("record")
        start("navigate", service)
        // Before a first fix, road navigation only waits for a location.
        waitFor { state.roadState == RoadState.WAITING_FOR_LOCATION }
        deliver(riyadh)
        // The first fix starts a route request, shown by an accepted connection, and the state
        // becomes CALCULATING.
        val pending = await { requests.poll() }
        assertEquals(RoadState.CALCULATING, state.roadState)
        // A new destination is chosen while the first route is calculated (as the map screen does).
        val well = Destination("Well", Coordinate(24.9, 46.8))
        app.session.update { it.copy(destination = well, active = false, route = null, remaining = null, instruction = "", roadState = RoadState.SELECTED) }
        // Closing both ends makes the held request fail.
        server.close(); pending.close()
        waitFor { !service.get().routing }
        // This fix comes within twenty seconds of the last request. Per the assertion below, it
        // starts no new calculation, and the road state stays SELECTED with preparing set.
        deliver(Coordinate(24.7137, 46.6753))
        start("stop-record", service)
        waitFor { state.recording == null }
        assertEquals(Triple(well, true, RoadState.SELECTED), Triple(state.destination, state.preparing, state.roadState))

        start("navigate", service)
        // An explicit "navigate" requests a route straight away. With the server closed, this
        // fails with "road-unavailable".
        waitFor { state.roadState == RoadState.FAILED }
        assertEquals("road-unavailable", state.message)
    }
}
