// Stand-in for MapLibre Android's OfflineRegionError (org.maplibre.android.offline), written for
// the JVM host: why an offline download stopped.
package org.maplibre.android.offline

data class OfflineRegionError(val reason: String, val message: String) {
    companion object {
        /** A resource could not be fetched (I/O failure or non-2xx response). */
        const val REASON_CONNECTION = "REASON_CONNECTION"

        /** Anything else, e.g. the region's style is not stored or has no raster tile URL. */
        const val REASON_OTHER = "REASON_OTHER"
    }
}
