/*
 * Tests drive app.offlineMaps (download, pause, resume, remove, setVisible) against an HttpServer
 * on loopback that is set as the mapUrl template. The handler counts every request in hits.
 * Request number holdAt blocks on gate for up to 10 s, and every request from failFrom on, or any
 * path not shaped /z/x/y.png, gets a 500. Each test sets holdAt or failFrom before downloading,
 * polls with until while idling the main looper, and opens gate to let the held tile finish.
 * @After opens gate before stopping the server, so no handler thread is left blocked.
 */
package sa.ralrelin.maps

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Region

/**
 * Offline desert regions through app.offlineMaps as the "downloads" panel joins it, against a tile
 * server on 127.0.0.1 that can hold one request until [gate] opens, or fail from one request on.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineDesertRegionsTest {
    private lateinit var app: DesertApp
    private val hits = AtomicInteger()
    private val gate = CountDownLatch(1)
    /**
     * These fields are volatile because the test thread writes them and server threads read them.
     * hits is at least 1 when compared, so holdAt = 0 holds nothing.
     */
    @Volatile private var holdAt = 0
    /**
     * Int.MAX_VALUE means no request fails.
     */
    @Volatile private var failFrom = Int.MAX_VALUE
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * This is a rectangle 0.05° on each side. At zoom 14 it needs 36 resources, per the first
     * test.
     */
    private val area = Region.rectangle("visible-1", "Visible area", "المنطقة الظاهرة", listOf(46.60, 24.60, 46.65, 24.65))
    /**
     * single() throws unless exactly one download is listed.
     */
    private val item get() = app.offlineMaps.downloads.value.single()

    @Before fun start() {
        server.createContext("/") { exchange ->
            val n = hits.incrementAndGet()
            if (n == holdAt) gate.await(10, TimeUnit.SECONDS)
            // A length of -1 sends the 500 with no body.
            if (n >= failFrom || !exchange.requestURI.path.matches(Regex("/\\d+/\\d+/\\d+\\.png"))) {
                exchange.sendResponseHeaders(500, -1)
            } else {
                exchange.sendResponseHeaders(200, PNG.size.toLong())
                exchange.responseBody.write(PNG)
            }
            exchange.close()
        }
        server.start()
        app = ApplicationProvider.getApplicationContext()
        // commit writes the setting synchronously, before any test starts a download.
        app.session.preferences.edit().putString("mapUrl", "http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png").commit()
    }

    @After fun stop() {
        gate.countDown()
        server.stop(0)
    }

    /** The panel shows, then "download the visible area" at the first zoom of 14, 12, 10 within MAX_TILES. */
    private fun downloadArea() {
        app.offlineMaps.setVisible(true)
        // This picks the first of 14, 12, 10 whose tile count fits MAX_TILES. For this area that
        // is 14.
        app.offlineMaps.download(area, listOf(14, 12, 10).first { OfflineDesertMaps.tileCount(area, it) <= OfflineDesertMaps.MAX_TILES })
    }

    /**
     * until polls every 5 ms, idling the main looper each time, and fails after 10 s with the name
     * of what it waited for.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    @Test fun downloadsShowingProgressPausesResumesAndCompletes() {
        holdAt = 3
        downloadArea()
        // The third request is held in the handler while two tiles are already complete.
        until("the third tile") { hits.get() == 3 && item.status?.completedResourceCount == 2L }
        assertEquals(14, item.maxZoom)
        assertEquals(36L, item.status!!.requiredResourceCount)
        assertTrue(item.downloading)

        // The pause comes while a tile is in flight. After the gate opens, that tile still
        // completes, but no further request is made.
        app.offlineMaps.pause(item)
        gate.countDown()
        until("the tile in flight") { item.status?.completedResourceCount == 3L }
        assertEquals(OfflineRegion.STATE_INACTIVE, item.status!!.downloadState)
        assertFalse(item.downloading)
        assertFalse(item.complete)
        assertEquals(3, hits.get())

        app.offlineMaps.resume(item)
        until("completion") { item.complete }
        assertEquals(36L, item.status!!.completedResourceCount)
        // 36 hits for 36 resources means resuming fetched no tile twice.
        assertEquals(36, hits.get())
        assertFalse(item.downloading)
        assertEquals(null, item.error)

        // A new start of the app's part lists the stored region again, complete.
        val relisted = OfflineDesertMaps(app)
        until("the relisted status") { relisted.downloads.value.singleOrNull()?.status != null }
        assertEquals(listOf("visible-1", "Visible area"), relisted.downloads.value.single().let { listOf(it.regionId, it.name) })
        assertTrue(relisted.downloads.value.single().complete)
    }

    @Test fun aRefusedZoomLeavesTheRegionFreeToDownload() {
        app.offlineMaps.setVisible(true)
        // Zoom 11 is refused with IllegalArgumentException. The next download of the same area
        // must still succeed.
        assertThrows(IllegalArgumentException::class.java) { app.offlineMaps.download(area, 11) }
        downloadArea()
        until("the created region") { app.offlineMaps.downloads.value.isNotEmpty() }
        assertEquals(14, item.maxZoom)
    }

    @Test fun removesADownload() {
        holdAt = 2
        downloadArea()
        until("the second tile") { hits.get() == 2 && item.status != null }
        // Removal happens while the second tile is held. Once released, the list empties and a
        // fresh instance finds nothing stored.
        app.offlineMaps.remove(item)
        gate.countDown()
        until("removal") { app.offlineMaps.downloads.value.isEmpty() }

        val relisted = OfflineDesertMaps(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<DesertDownload>(), relisted.downloads.value)
    }

    @Test fun failingTileServerGivesNetworkError() {
        // The first two tiles succeed and the third gets a 500. The download stops with error
        // "network" and two resources complete.
        failFrom = 3
        downloadArea()
        until("an error") { app.offlineMaps.downloads.value.singleOrNull()?.error != null }
        assertEquals("network", item.error)
        assertEquals(2L, item.status!!.completedResourceCount)
        assertFalse(item.downloading)
    }

    @Test fun hidingThePanelPausesAndRefusesDownloads() {
        holdAt = 2
        downloadArea()
        until("the second tile") { hits.get() == 2 }
        // Hiding the panel while the second tile is held pauses the region. The held tile still
        // completes, giving a count of 2.
        app.offlineMaps.setVisible(false)
        gate.countDown()
        until("the tile in flight") { item.status?.completedResourceCount == 2L }
        assertEquals(OfflineRegion.STATE_INACTIVE, item.status!!.downloadState)

        // A download requested while the panel is hidden neither throws nor adds a region.
        app.offlineMaps.download(Region.rectangle("visible-2", "Other", "أخرى", listOf(46.70, 24.70, 46.75, 24.75)), 14)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("visible-1"), app.offlineMaps.downloads.value.map { it.regionId })
    }

    private companion object {
        /**
         * Every tile the server serves has these fixed bytes as its body.
         */
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
