/*
 * Writes tracks and points through the app database's DAO, exports them with exportTrack to a
 * content URI whose written bytes Robolectric captures, and compares the GPX text character for
 * character. It also checks the order in which saved places are listed and that deleting one by id
 * removes only that place.
 */
package sa.ralrelin.ui

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Track
import sa.ralrelin.data.TrackPoint
import sa.ralrelin.data.Waypoint

/** GPX export of recorded tracks and the saved places. */
@RunWith(RobolectricTestRunner::class)
class TrackExportPlacesTest {
    private val app get() = ApplicationProvider.getApplicationContext<DesertApp>()
    private val dao get() = app.database.dao()
    private val head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<gpx version=\"1.1\" creator=\"RalreLin\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
    private val tail = "</trkseg></trk>\n</gpx>\n"

    @Test fun exportsFinishedAndUnfinishedTracksAsGpx() = runBlocking {
        // The name carries & < > so the export must escape them.
        val finished = Track("f", "Dunes & <Camp>", 1_700_000_000_000, 1_700_000_100_000)
        val open = Track("o", "Now", 1_700_000_200_000)
        dao.insertTrack(finished); dao.insertTrack(open)
        // The points are inserted out of time order; the expected GPX lists the earlier one first.
        dao.insertPoint(TrackPoint("f", 1_700_000_060_000, 24.72, 46.68, 5f, null))
        dao.insertPoint(TrackPoint("f", 1_700_000_000_000, 24.7136, 46.6753, 4f, 612.34))
        dao.insertPoint(TrackPoint("o", 1_700_000_201_000, 21.4858, 39.1925, 8f, -3.0))
        // The document the user picked, as a content provider would hand it out (a new stream per open).
        val uri = Uri.parse("content://documents/track.gpx")
        // Each open gets a fresh stream, so written.last() holds only the most recent export.
        val written = mutableListOf<ByteArrayOutputStream>()
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { ByteArrayOutputStream().also { written += it } }

        exportTrack(app, uri, finished)
        // Latitude and longitude use seven decimals, elevation uses one (612.34 becomes 612.3),
        // and a null elevation leaves out the ele element.
        assertEquals(head + "<trk><name>Dunes &amp; &lt;Camp&gt;</name><trkseg>\n" +
            "<trkpt lat=\"24.7136000\" lon=\"46.6753000\"><ele>612.3</ele><time>2023-11-14T22:13:20Z</time></trkpt>\n" +
            "<trkpt lat=\"24.7200000\" lon=\"46.6800000\"><time>2023-11-14T22:14:20Z</time></trkpt>\n" + tail, written.last().toString())

        // A track with no end time is still exported, and its negative elevation is kept.
        exportTrack(app, uri, open)
        assertEquals(head + "<trk><name>Now</name><trkseg>\n" +
            "<trkpt lat=\"21.4858000\" lon=\"39.1925000\"><ele>-3.0</ele><time>2023-11-14T22:16:41Z</time></trkpt>\n" + tail, written.last().toString())
    }

    @Test fun savedPlacesAreListedNewestFirstAndDeletedById() = runBlocking {
        dao.saveWaypoint(Waypoint("a", "Well", 24.8, 46.7, 1_000))
        dao.saveWaypoint(Waypoint("b", "Camp", 24.9, 46.8, 3_000))
        dao.saveWaypoint(Waypoint("c", "Dune", 25.0, 46.9, 2_000))
        // Listed by the last field, largest first: 3000, 2000, 1000.
        assertEquals(listOf("b", "c", "a"), dao.waypoints().first().map { it.id })
        dao.deleteWaypoint("c")
        assertEquals(listOf(Waypoint("b", "Camp", 24.9, 46.8, 3_000), Waypoint("a", "Well", 24.8, 46.7, 1_000)), dao.waypoints().first())
    }
}
