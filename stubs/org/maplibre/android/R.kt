// Stand-in for the MapLibre Android SDK's resource class (org.maplibre.android.R), written for the
// JVM host. The id is the app's own string "maplibre_attributionsIconContentDescription", pinned to
// 0x7f0b0000 in src/main/res/values/public.xml.
package org.maplibre.android

@Suppress("ClassName")
object R {
    object string {
        const val maplibre_attributionsIconContentDescription: Int = 0x7f0b0000
    }
}
