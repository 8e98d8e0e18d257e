package sa.ralrelin

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIn

/** The update check of a launched MainActivity and the update's download, against the file host stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckTest {
    private val app = ApplicationProvider.getApplicationContext<DesertApp>()
    private val server = StandIn.start()
    private val manifest = server.files.getValue("/app-update.json")

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** MainActivity set up as the launcher does; [stop] destroys it. */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()

    /**
     * Destroys the activities and runs what their compositions left on the main looper: Compose's
     * main dispatcher outlives the test, and work dropped from its queue would stall later tests.
     */
    @After fun stop() {
        launched.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    @Test fun aNewerVersionIsOfferedAndDownloadedButABadManifestIsNot() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        server.files["/app-update.json"] = manifest.decodeToString().replace("sa.ralrelin.rebuild", "sa.other.app").toByteArray()
        launch()
        await { server.requests.firstOrNull { it.endsWith("/app-update.json") } }
        // A failed automatic check shows nothing: give its answer time to reach the main thread.
        val settled = System.currentTimeMillis() + 500
        await { Unit.takeIf { System.currentTimeMillis() > settled } }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        server.files["/app-update.json"] = manifest
        val activity = launch()
        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        assertEquals("يتوفر تحديث", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val install = await { shadowOf(activity).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(install.action, install.type))
        assertArrayEquals(server.files.getValue("/RalreLin-v3.0.0-preview.apk"), File(activity.filesDir, "updates/RalreLin-v3.0.0-preview.apk").readBytes())
    }

    @Test fun aDownloadWithAnotherChecksumIsNotKept() {
        val activity = launch()
        val update = AppUpdates.parse(manifest.decodeToString())
        val error = assertThrows(IllegalStateException::class.java) { AppUpdateDownload(activity) { false }.download(update.copy(sha256 = "0".repeat(64))) }
        assertEquals("checksum mismatch", error.message)
        assertEquals(emptyList<String>(), File(activity.filesDir, "updates").list()!!.toList())
    }

    /** Idles the main looper until [value] gives something, for at most 20 s. */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }
}
