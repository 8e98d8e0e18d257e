// Stand-in for MapLibre Android's OfflineManager (org.maplibre.android.offline), written for the
// JVM host where the native offline database cannot run: keeps regions and stored resources in
// memory for the life of the application object; callbacks arrive on the main looper.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class OfflineManager private constructor(private val appContext: Context) {
    /** Resource bytes by URL: those put with putResourceWithUrl and the tiles regions fetched. */
    internal val resources = ConcurrentHashMap<String, ByteArray>()
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val regions = LinkedHashMap<Long, OfflineRegion>()
    private var nextId = 1L

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val list = synchronized(regions) { regions.values.toTypedArray() }
        mainHandler.post { callback.onList(list) }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = synchronized(regions) {
            OfflineRegion(nextId++, definition, metadata.copyOf(), this).also { regions[it.id] = it }
        }
        mainHandler.post { callback.onCreate(region) }
    }

    fun putResourceWithUrl(url: String, data: ByteArray, modified: Long, expires: Long, etag: String, mustRevalidate: Boolean) {
        resources[url] = data.copyOf()
    }

    internal fun remove(region: OfflineRegion) {
        synchronized(regions) { regions.remove(region.id) }
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)

        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)

        fun onError(error: String)
    }

    companion object {
        private var instance: OfflineManager? = null

        /** One manager per application object, so a new application (e.g. per test) starts empty. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.appContext === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}
