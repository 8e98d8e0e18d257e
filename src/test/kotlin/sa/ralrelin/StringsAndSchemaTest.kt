/*
 * Checks strings read through Texts in English and Arabic. It also checks the ordering and
 * deletion rules of the app database's DAO for tracks, points and waypoints.
 */
package sa.ralrelin

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.data.Waypoint
import sa.ralrelin.localization.Texts

@RunWith(RobolectricTestRunner::class)
class StringsAndSchemaTest {
    private val app = ApplicationProvider.getApplicationContext<DesertApp>()
    private val dao = app.database.dao()

    @Test fun committedIdsReadInBothLanguages() {
        // Fails if the generated id for this string changes.
        assertEquals(0x7f0b0121, R.string.ui_navigate_24)
        assertEquals("Navigate", Texts.get(false, R.string.ui_navigate_24))
        assertEquals("ابدأ الملاحة", Texts.get(true, R.string.ui_navigate_24))
        // One optional non-word character is allowed on each side of the value, so a direction
        // mark around it still passes.
        assertTrue(Texts.get(false, R.string.ui_free_storage_value, "512 MB").matches(Regex("Free storage: \\W?512 MB\\W?")))
    }

    @Test fun trackPointsComeBackInTimeOrderAndGoWithTheirFinishedTrack() = runBlocking {
        dao.insertTrack(Track("t", "Run", 1_000))
        listOf(3_000L, 1_000L, 2_000L).forEach { dao.insertPoint(TrackPoint("t", it, 24.7, 46.7, 5f, null)) }
        assertEquals(listOf(1_000L, 2_000L, 3_000L), dao.points("t").map { it.time })
        // An unfinished track keeps all three points on delete; only after finishTrack does the
        // same delete remove them.
        dao.deleteFinishedTrack("t")
        assertEquals(3, dao.count("t"))
        dao.finishTrack("t", 4_000)
        dao.deleteFinishedTrack("t")
        assertEquals(0, dao.count("t"))
    }

    @Test fun waypointsAreListedNewestFirst() = runBlocking {
        dao.saveWaypoint(Waypoint("a", "Old", 24.0, 46.0, createdAt = 1))
        dao.saveWaypoint(Waypoint("b", "New", 25.0, 47.0, createdAt = 2))
        // first() takes the flow's first emission, which must list the createdAt 2 waypoint before
        // createdAt 1.
        assertEquals(listOf("New", "Old"), dao.waypoints().first().map { it.name })
    }
}
