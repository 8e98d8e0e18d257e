// Stand-in for MapLibre Android's OfflineRegion (org.maplibre.android.offline), written for the JVM
// host where the native offline downloader cannot run. While active, a background thread fetches
// every tile of the definition's pyramid from the raster tile URL in the stored style JSON, reporting
// progress after each tile; pausing stops after the current tile and a later start resumes.
package org.maplibre.android.offline

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.floor
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.geometry.WebMercator

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    private val manager: OfflineManager,
) {
    private val lock = Any()

    /** Per zoom level: z, first x, last x, first y, last y. Tiles are numbered z, then x, then y. */
    private val ranges: List<IntArray>
    private val requiredCount: Long

    // Guarded by lock.
    private var state = STATE_INACTIVE
    private var completedCount = 0L
    private var worker: Thread? = null
    private var deleted = false

    @Volatile
    private var observer: OfflineRegionObserver? = null

    @Volatile
    private var deliverInactive = false

    init {
        val minZoom = floor(definition.minZoom).toInt().coerceIn(0, MAX_ZOOM)
        val maxZoom = floor(definition.maxZoom).toInt().coerceIn(minZoom, MAX_ZOOM)
        val b = definition.bounds
        ranges = (minZoom..maxZoom).map { z ->
            val n = 1 shl z
            fun cell(v: Double) = floor(v * n).toInt().coerceIn(0, n - 1)
            intArrayOf(
                z,
                cell(WebMercator.x(b.longitudeWest)), cell(WebMercator.x(b.longitudeEast)),
                cell(WebMercator.y(b.latitudeNorth)), cell(WebMercator.y(b.latitudeSouth)),
            )
        }
        requiredCount = ranges.sumOf { r -> maxOf(0L, r[2] - r[1] + 1L) * maxOf(0L, r[4] - r[3] + 1L) }
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    /** Whether status changes are also reported while the region is inactive. */
    fun setDeliverInactiveMessages(deliver: Boolean) {
        deliverInactive = deliver
    }

    fun setDownloadState(state: Int) {
        synchronized(lock) {
            if (deleted) return
            val changed = this.state != state
            this.state = state
            if (state == STATE_ACTIVE) {
                if (worker == null) worker = Thread(::download, "offline-region-$id").apply { isDaemon = true; start() }
            } else if (changed) {
                report(statusLocked())
            }
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        val status = synchronized(lock) { statusLocked() }
        manager.mainHandler.post { callback.onStatus(status) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        synchronized(lock) {
            deleted = true
            state = STATE_INACTIVE
        }
        manager.remove(this)
        manager.mainHandler.post { callback.onDelete() }
    }

    private fun statusLocked() = OfflineRegionStatus(state, completedCount, requiredCount)

    /** Posts [status] to the observer; inactive ones only if inactive messages are wanted. */
    private fun report(status: OfflineRegionStatus) {
        manager.mainHandler.post {
            if (status.downloadState == STATE_ACTIVE || deliverInactive) observer?.onStatusChanged(status)
        }
    }

    private fun fail(error: OfflineRegionError) {
        synchronized(lock) {
            state = STATE_INACTIVE
            worker = null
            report(statusLocked())
        }
        manager.mainHandler.post { observer?.onError(error) }
    }

    /**
     * Unlike MapLibre, which fetches the style, sprites, glyphs and the tiles of every source
     * itself, this fetches only tiles of the first raster source and fails when that style was not
     * stored beforehand with putResourceWithUrl.
     */
    private fun download() {
        val template = tileUrlTemplate() ?: return fail(
            OfflineRegionError(OfflineRegionError.REASON_OTHER, "No raster tile URL in style ${definition.styleURL}")
        )
        var fetched = false
        while (true) {
            val index = synchronized(lock) {
                if (state != STATE_ACTIVE || deleted) {
                    worker = null
                    return
                }
                if (completedCount >= requiredCount) {
                    worker = null
                    // A region that was already complete still reports once when started.
                    if (!fetched) report(statusLocked())
                    return
                }
                completedCount
            }
            val url = tileUrl(template, index)
            val bytes = try {
                manager.resources[url] ?: fetch(url)
            } catch (e: IOException) {
                return fail(OfflineRegionError(OfflineRegionError.REASON_CONNECTION, e.message ?: e.toString()))
            }
            manager.resources[url] = bytes
            fetched = true
            synchronized(lock) {
                completedCount = index + 1
                if (!deleted) report(statusLocked())
            }
        }
    }

    /** tiles[0] of the first raster source in the style stored under the definition's style URL. */
    private fun tileUrlTemplate(): String? {
        val style = manager.resources[definition.styleURL] ?: return null
        return try {
            val sources = JSONObject(String(style, Charsets.UTF_8)).optJSONObject("sources") ?: return null
            sources.keys().asSequence()
                .mapNotNull { sources.optJSONObject(it) }
                .filter { it.optString("type") == "raster" }
                .mapNotNull { it.optJSONArray("tiles")?.optString(0)?.takeIf(String::isNotEmpty) }
                .firstOrNull()
        } catch (e: JSONException) {
            null
        }
    }

    private fun tileUrl(template: String, index: Long): String {
        var rest = index
        for (r in ranges) {
            val columns = maxOf(0L, r[2] - r[1] + 1L)
            val rows = maxOf(0L, r[4] - r[3] + 1L)
            if (rest < columns * rows) {
                // Only {z}, {x}, {y} and {ratio} are replaced and y is always counted from the
                // north, so a tms-scheme source or a {quadkey} template yields other URLs than
                // MapLibre would request.
                return template
                    .replace("{z}", r[0].toString())
                    .replace("{x}", (r[1] + rest / rows).toString())
                    .replace("{y}", (r[3] + rest % rows).toString())
                    .replace("{ratio}", if (definition.pixelRatio > 1f) "@2x" else "")
            }
            rest -= columns * rows
        }
        throw IndexOutOfBoundsException("Tile $index of $requiredCount")
    }

    private fun fetch(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)

        fun onError(error: OfflineRegionError)

        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus)

        fun onError(error: String)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()

        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val MAX_ZOOM = 22
    }
}
