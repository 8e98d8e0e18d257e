/*
 * Starts the real NavigationService with the "navigate" action on a road-mode session holding a
 * fix and a destination. It then waits for the road state the service publishes: GUIDING with a
 * route when online, STOPPED_OFFLINE when offline, and FAILED when the routing host is down.
 * online and awaitState are shared with other tests in this package. online sets Robolectric's
 * network before the service runs, and awaitState pumps the main looper so posted work can update
 * the session.
 */
package sa.ralrelin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.RoadState
import sa.ralrelin.location.Destination
import sa.ralrelin.location.NavigationService
import sa.ralrelin.location.SessionState
import standin.StandIn

/** Road guidance through the real NavigationService, routed by the routing stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnlineRoadNavigationTest {
    private val app = ApplicationProvider.getApplicationContext<DesertApp>()
    private val server = StandIn.start()
    private val destination = Destination("Diriyah road", Coordinate(24.80, 46.75))

    /**
     * Runs before each test; the fix is stamped with the current wall-clock time, and its point is
     * where the route must start.
     */
    @Before fun roadSession() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.session.update { it.copy(mode = "road", destination = destination) }
        app.session.fix.value = Fix(Coordinate(24.7136, 46.6753), 8f, System.currentTimeMillis(), null, 0f, null)
    }

    @After fun stop() = server.close()

    @Test fun navigateGuidesAlongTheServedRoad() {
        online(app, true)
        val service = Robolectric.buildService(NavigationService::class.java, Intent().setAction("navigate")).create().startCommand(0, 1)
        val state = awaitState(app) { it.roadState == RoadState.GUIDING }
        val route = state.route!!
        assertEquals(Coordinate(24.7136, 46.6753), route.points.first())
        assertEquals(destination.point, route.points.last())
        assertEquals(listOf("ابدأ السير · East-west road 24.7136°N", "انعطف يساراً · North-south road 46.7500°E", "وصلت إلى الوجهة"),
            route.maneuvers.map { it.instruction })
        assertEquals("ابدأ السير · East-west road 24.7136°N", state.instruction)
        // The fix has not moved from the route's first point, so the remaining distance must equal
        // the whole route length exactly.
        assertEquals(route.metres, state.remaining!!, 0.0)
        assertEquals(true, state.active)
        service.destroy()
    }

    @Test fun navigateWithoutARouteStopsOrFails() {
        online(app, false)
        val service = Robolectric.buildService(NavigationService::class.java, Intent().setAction("navigate")).create().startCommand(0, 1)
        assertEquals("road-online-only", awaitState(app) { it.roadState == RoadState.STOPPED_OFFLINE }.message)

        online(app, true)
        // Back online but with the routing host marked down, a second command on the same service
        // instance, with start id 2, must end in FAILED with no route.
        server.down += "routes.example"
        service.withIntent(Intent().setAction("navigate")).startCommand(0, 2)
        val failed = awaitState(app) { it.roadState == RoadState.FAILED }
        assertEquals(listOf("road-unavailable", false, null), listOf(failed.message, failed.active, failed.route))
        service.destroy()
    }
}

/** Robolectric's active network with a usable, validated internet connection, or (offline) none. */
internal fun online(context: Context, on: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // The default network is marked active before activeNetwork is read, and !! throws if
    // Robolectric still reports none.
    shadowOf(manager).setDefaultNetworkActive(true)
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    for (capability in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(capabilities).addCapability(capability)
    // Both on and off give the network the same three capabilities; only the active flag set next
    // differs.
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    shadowOf(manager).setDefaultNetworkActive(on)
}

/** Idles the main looper until the session state matches, for at most 20 s. */
internal fun awaitState(app: DesertApp, done: (SessionState) -> Boolean): SessionState {
    val end = System.currentTimeMillis() + 20_000
    while (!done(app.session.state.value)) {
        // After 20 s, check throws IllegalStateException naming the last state, so a stuck service
        // fails the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "Timed out in state ${app.session.state.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return app.session.state.value
}
