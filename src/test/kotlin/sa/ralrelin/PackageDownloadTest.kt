/*
 * Exercises the map package flow: refresh the catalogue from the configured URL, pick the
 * riyadh-eastern descriptor, enqueue it with install, and let PackageWorker fetch it from the
 * StandIn file host. Each test first seeds the local partial file, alters server.files, or builds
 * the worker directly, to set up a resume, a corruption or a stop. download() pumps the main
 * looper and polls the unique work named by the package key until it finishes, for at most 30 s.
 */
package sa.ralrelin

import android.os.Looper
import androidx.concurrent.futures.ResolvableFuture
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.ralrelin.maps.PackageDescriptor
import sa.ralrelin.maps.PackageWorker
import standin.StandIn

/** A catalogue refresh and package downloads by PackageWorker, from the file host stand-in. */
@RunWith(RobolectricTestRunner::class)
class PackageDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<DesertApp>()
    private val server = StandIn.start()

    @After fun stop() = server.close()

    @Test fun refreshedPackageDownloadResumesAndActivates() {
        val p = refreshedMap()
        val served = server.files.getValue(URI(p.url).path)
        assertEquals(served.size.toLong(), p.bytes)
        // The first 500 served bytes become the partial file, so the worker must resume with a
        // bytes=500- range request.
        app.packages.part(p).writeBytes(served.copyOf(500))

        assertEquals(WorkInfo.State.SUCCEEDED, download(p).state)
        assertEquals("GET downloads.tilehost.example/v2/packages/riyadh-eastern-map-2.3.0.pmtiles bytes=500-", server.requests.last())
        // The finished file must equal the served bytes exactly, so the kept prefix and the
        // fetched rest join without gap or overlap.
        assertArrayEquals(served, app.packages.file(p).readBytes())
        assertEquals(listOf(p), app.packages.installed())
        // A package picked for riyadh-eastern is also the one installed for the plain riyadh
        // region.
        assertEquals(p, app.packages.installedForRegion("riyadh"))
    }

    @Test fun corruptedPackageFailsItsIntegrityCheck() {
        val p = refreshedMap()
        val path = URI(p.url).path
        // Changing one byte in a copy keeps the size equal to the catalogue's byte count, so only
        // the content check can catch it.
        server.files[path] = server.files.getValue(path).copyOf().also { it[200] = (it[200] + 1).toByte() }

        val info = download(p)
        assertEquals(listOf(WorkInfo.State.FAILED, "integrity"), listOf(info.state, info.outputData.getString("reason")))
        assertEquals(listOf(false, false, emptyList<PackageDescriptor>()),
            listOf(app.packages.file(p).exists(), app.packages.part(p).exists(), app.packages.installed()))
    }

    @Test fun aWorkerStoppedWhileReportingProgressKeepsItsPartialFile() {
        val p = refreshedMap()
        val reporting = CountDownLatch(1)
        val worker = TestListenableWorkerBuilder<PackageWorker>(app)
            .setInputData(workDataOf("descriptor" to p.json().toString()))
            .setProgressUpdater { _, _, _ -> reporting.countDown(); ResolvableFuture.create() }
            .build()
        runBlocking {
            val work = launch(Dispatchers.IO) { worker.doWork() }
            // The blocking wait runs on IO, off the runBlocking thread, and fails if no progress
            // report comes within 30 s.
            withContext(Dispatchers.IO) { assertTrue(reporting.await(30, TimeUnit.SECONDS)) }
            // Cancels the worker and waits for it to unwind before the partial file is checked.
            work.cancelAndJoin()
        }
        assertTrue(app.packages.part(p).length() > 0)
    }

    /** Refreshes the catalogue as the downloads panel does and picks its Riyadh and Eastern map. */
    private fun refreshedMap(): PackageDescriptor {
        runBlocking { app.packages.refresh(app.session.preferences.getString("catalogueUrl", BuildConfig.DEFAULT_CATALOGUE_URL)!!) }
        return app.packages.forRegion("riyadh-eastern")!!
    }

    private fun download(p: PackageDescriptor): WorkInfo {
        online(app, true)
        app.packages.install(p)
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(p.key).get().single()
            if (info.state.isFinished) return info
            check(System.currentTimeMillis() < end) { "Timed out: $info" }
            Thread.sleep(50)
        }
    }
}
