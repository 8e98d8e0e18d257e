// Stand-in for MapLibre Android's MapLibre entry point (org.maplibre.android.MapLibre), written
// for the JVM host where the native SDK cannot load: a plain process-wide singleton.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
