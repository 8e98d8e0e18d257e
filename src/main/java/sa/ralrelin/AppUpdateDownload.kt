/*
 * Keeps at most one update download running, tracked by the downloading flag, and records the
 * verified APK's version code, name and digest in the "app-updates" preferences. start runs
 * download on the IO dispatcher from the activity's lifecycle scope. Once download returns, start
 * stores that metadata and opens the installer if the activity is still alive. showExisting reads
 * the metadata back later and offers the stored file only if its code is newer than the running
 * build, the file still exists and its digest still matches. install hands a FileProvider content
 * URI with read permission to an ACTION_VIEW intent.
 */
package sa.ralrelin

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import sa.ralrelin.maps.sha256

/**
 * Downloads an accepted update's APK into files/updates (exposed by res/xml/update_paths through
 * FileProvider), keeps it only when its SHA-256 matches the manifest's, and hands it to the
 * system installer.
 */
class AppUpdateDownload(private val activity: MainActivity, private val arabic: () -> Boolean) {
    private val preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    private val folder = File(activity.filesDir, "updates")
    /**
     * Redirects are not followed, so a 3xx answer fails the isSuccessful check in download instead
     * of fetching from another location. The ten-minute call timeout spans the whole call,
     * including copying the body.
     */
    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false).followSslRedirects(false).build()
    /**
     * Stops start from launching a second download. start's finally clears it whatever the
     * outcome.
     */
    private var downloading = false

    private fun text(en: String, ar: String) = if (arabic()) ar else en
    private fun toast(en: String, ar: String) = Toast.makeText(activity, text(en, ar), Toast.LENGTH_LONG).show()
    private fun apk(name: String) = File(folder, "RalreLin-v$name.apk")

    /** True when a download runs or a verified newer APK waits to be installed; that is then shown. */
    fun showExisting(): Boolean {
        if (downloading) {
            toast("The update is downloading…", "جارٍ تنزيل التحديث…")
            return true
        }
        val name = preferences.getString("apk-name", null) ?: return false
        val file = apk(name)
        // If the stored code is 42 and VERSION_CODE is 42, this returns false, because that build
        // or a newer one is already running.
        if (preferences.getInt("apk-code", 0) <= BuildConfig.VERSION_CODE || !file.exists() ||
            sha256(file) != preferences.getString("apk-sha256", null)) return false
        AlertDialog.Builder(activity)
            .setTitle(text("Update ready", "التحديث جاهز"))
            .setMessage(text("Version $name is downloaded and verified.", "تم تنزيل الإصدار $name والتحقق منه."))
            .setPositiveButton(text("Install", "تثبيت")) { _, _ -> install(file) }
            .setNegativeButton(text("Later", "لاحقاً"), null).showLocalized(arabic())
        return true
    }

    fun start(update: AppUpdates.Update) {
        if (downloading) return
        downloading = true
        toast("Downloading the update…", "جارٍ تنزيل التحديث…")
        activity.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { download(update) }
                // Metadata is written only after download has returned, which happens only after
                // the digest matched and the rename succeeded.
                preferences.edit().putInt("apk-code", update.code).putString("apk-name", update.name)
                    .putString("apk-sha256", update.sha256).apply()
                if (!activity.isFinishing && !activity.isDestroyed) install(file)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                toast("The update could not be downloaded or verified. Try again later.",
                    "تعذر تنزيل التحديث أو التحقق منه. حاول لاحقاً.")
            } finally {
                downloading = false
            }
        }
    }

    /** Writes to a part file first; only a body whose digest matches becomes the APK. */
    internal fun download(update: AppUpdates.Update): File {
        folder.mkdirs()
        val part = File(folder, "download.part")
        try {
            client.newCall(Request.Builder().url(update.url).build()).execute().use { response ->
                check(response.isSuccessful)
                part.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
            // A failed check throws IllegalStateException, which start's generic catch turns into
            // the failure toast.
            check(sha256(part) == update.sha256) { "checksum mismatch" }
            val file = apk(update.name)
            check(part.renameTo(file))
            return file
        } finally {
            // Also runs on success, when the renamed part path no longer exists. It only removes a
            // leftover after a failure.
            part.delete()
        }
    }

    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { toast("No installer is available.", "لا يتوفر مثبّت للتطبيقات.") }
    }
}
