/*
 * Checks that OnlineSearch answers from the backend first, and from Nominatim once the backend
 * host is marked down on the StandIn server. The first query passes an origin and expects the
 * backend's matches nearest first; the second passes no origin.
 */
package sa.ralrelin

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.routing.OnlinePlaceResult
import standin.StandIn

/** Online place search through the app's OnlineSearch, answered by the search stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OnlinePlaceSearchTest {
    private val app = ApplicationProvider.getApplicationContext<DesertApp>()
    /**
     * A server is started for each test instance and closed in stop, so hosts marked down stay
     * within one test.
     */
    private val server = StandIn.start()

    @After fun stop() = server.close()

    @Test fun searchAsksTheBackendThenNominatim() = runBlocking {
        // The backend: places whose names hold the query, nearest to the origin first.
        assertEquals(listOf(
            OnlinePlaceResult("al-qarah", "جبل القارة", "Jabal Al Qarah caves", "Eastern", "desert", 25.42, 49.68),
            OnlinePlaceResult("jabal-sawda", "جبل السودة", "Jabal Sawda", "Asir", "desert", 18.27, 42.365),
            OnlinePlaceResult("jabal-al-lawz", "جبل اللوز", "Jabal al-Lawz", "Tabuk", "desert", 28.654, 35.305),
        ), app.onlineSearch.search("jabal", Coordinate(24.7136, 46.6753)))

        server.down += "downloads.search.example"
        // Nominatim ids are cut at the first colon before comparing, so only their "nom" part is
        // checked.
        assertEquals(listOf(
            OnlinePlaceResult("nom", "محطة وقود حرض", "محطة وقود حرض", "Eastern", "water_fuel", 24.07, 49.06),
            OnlinePlaceResult("nom", "محطة وقود القويعية", "محطة وقود القويعية", "Riyadh", "water_fuel", 24.07, 45.28),
        ), app.onlineSearch.search("fuel", null).map { it.copy(id = it.id.substringBefore(':')) })
    }
}
