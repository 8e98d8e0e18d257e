/*
 * Fetches a small JSON manifest from BASE, validates it strictly, and offers the described app
 * version in an English or Arabic dialog. check() runs the request and parsing on the IO
 * dispatcher, then shows dialogs back in the activity's lifecycle scope. Shared preferences hold
 * two values: the time of the last successful check, which limits automatic checks to one a day,
 * and the version code the user declined, which silences automatic prompts for that version only.
 * Accepting hands the Update to AppUpdateDownload. showLocalized sets each dialog's layout
 * direction to match the language.
 */
package sa.ralrelin

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AppUpdates(private val activity: MainActivity, private val arabic: () -> Boolean) {
    /**
     * sha256 is always lowercase when built by parse.
     */
    data class Update(val code: Int, val name: String, val url: String, val sha256: String)

    companion object {
        const val BASE = "https://files.example"

        /**
         * Any mismatch throws, either JSONException or IllegalArgumentException from require, and
         * check() treats both as a failed check.
         */
        fun parse(body: String): Update {
            val json = JSONObject(body)
            require(json.getInt("schema") == 1 && json.getString("applicationId") == "sa.ralrelin.rebuild")
            val code = json.getInt("versionCode")
            val name = json.getString("versionName")
            val url = json.getString("apkUrl")
            val digest = json.getString("sha256")
            // The name is 1 to 64 characters of letters, digits, dots, plus or minus.
            require(code > 0 && Regex("[0-9A-Za-z.+-]{1,64}").matches(name))
            require(Regex(Regex.escape(BASE) + "/RalreLin-v[0-9.]+-preview\\.apk").matches(url))
            // Together with the pattern above, name must be digits and dots followed by
            // "-preview", e.g. "3.0.0-preview" gives BASE/RalreLin-v3.0.0-preview.apk.
            require(url == "$BASE/RalreLin-v$name.apk")
            // A SHA-256 digest is 32 bytes, so exactly 64 hex characters, in either case.
            require(Regex("[0-9a-fA-F]{64}").matches(digest))
            return Update(code, name, url, digest.lowercase(Locale.US))
        }
    }

    private val downloads = AppUpdateDownload(activity, arabic)
    private val preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * With redirects disabled, a 3xx reply is returned as is and fails the isSuccessful check, so
     * the manifest is only read from BASE itself.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).build()
    /**
     * Stops a second check from starting while one is running; reset in the finally block.
     */
    private var checking = false

    private fun text(en: String, ar: String) = if (arabic()) ar else en

    fun check(manual: Boolean = false) {
        if (checking || downloads.showExisting()) return
        val now = System.currentTimeMillis()
        if (!manual) {
            // Automatic checks run at most once a day
            val elapsed = now - preferences.getLong("checked", 0)
            // The window is 86,400,000 ms. With no stored time, elapsed equals now and the check
            // runs. A negative elapsed, from a clock set back, also lets the check run.
            if (elapsed in 0 until 24 * 60 * 60 * 1000) return
        }
        checking = true
        activity.lifecycleScope.launch {
            try {
                val update = withContext(Dispatchers.IO) {
                    client.newCall(Request.Builder().url("$BASE/app-update.json")
                        .header("Cache-Control", "no-cache").build()).execute().use { response ->
                        kotlin.check(response.isSuccessful)
                        val body = response.body ?: error("Empty response")
                        val input = body.byteStream()
                        val bytes = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        // The manifest is small; refuse anything over 16 KiB
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytes.write(buffer, 0, read)
                            // Checked after every chunk, so reading stops once the body passes
                            // 16,384 bytes. At most one 4096-byte read is buffered beyond the
                            // limit.
                            kotlin.check(bytes.size() <= 16 * 1024)
                        }
                        parse(bytes.toByteArray().let {
                            kotlin.check(it.size <= 16 * 1024)
                            String(it, Charsets.UTF_8)
                        })
                    }
                }
                // Saved only after a successful fetch and parse, so a failed check leaves the old
                // time and the next automatic check retries.
                preferences.edit().putLong("checked", now).apply()
                if (activity.isFinishing || activity.isDestroyed) return@launch
                if (update.code <= BuildConfig.VERSION_CODE) {
                    if (manual) AlertDialog.Builder(activity)
                        .setTitle(text("App version", "إصدار التطبيق"))
                        .setMessage(
                            text("Installed: ${BuildConfig.VERSION_NAME}\nLatest published: ${update.name}\nNo newer published update is available.",
                                "الإصدار المثبت: ${BuildConfig.VERSION_NAME}\nآخر إصدار منشور: ${update.name}\nلا يتوفر تحديث منشور أحدث.")
                        ).setPositiveButton(text("OK", "حسناً"), null).showLocalized(arabic())
                    return@launch
                }
                // A declined code stays silent only for automatic checks. A higher published code
                // prompts again.
                if (!manual && preferences.getInt("dismissed", 0) == update.code) return@launch
                AlertDialog.Builder(activity)
                    .setTitle(text("Update available", "يتوفر تحديث"))
                    .setMessage(
                        text("Installed: ${BuildConfig.VERSION_NAME}\nNew version: ${update.name}\nUpdate here, then approve Android's installation prompt. Your saved places and recordings stay on this phone.",
                            "الإصدار المثبت: ${BuildConfig.VERSION_NAME}\nالإصدار الجديد: ${update.name}\nحدّث من هنا ثم وافق على طلب التثبيت من أندرويد. تبقى الأماكن المحفوظة والتسجيلات على هاتفك."))
                    .setPositiveButton(text("Update now", "التحديث الآن")) { _, _ -> downloads.start(update) }
                    .setNegativeButton(text("Later", "لاحقاً")) { _, _ ->
                        preferences.edit().putInt("dismissed", update.code).apply()
                    }.showLocalized(arabic())
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation, for example when the lifecycle ends,
                // propagates and is not reported as a failed check.
                throw error
            } catch (_: Exception) {
                // Automatic checks fail silently. Only a manual check shows the toast.
                if (manual) Toast.makeText(activity, text("Could not check for updates. Check your connection and try again.",
                    "تعذر التحقق من التحديثات. تحقق من الاتصال وحاول مجدداً."), Toast.LENGTH_LONG).show()
            } finally {
                checking = false
            }
        }
    }
}

fun AlertDialog.Builder.showLocalized(arabic: Boolean): AlertDialog {
    val dialog = show()
    // Set after show(), when the dialog's window exists. A null window or decor view leaves the
    // default direction.
    dialog.window?.decorView?.layoutDirection = if (arabic) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    return dialog
}
