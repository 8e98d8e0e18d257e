// Stand-in for MapLibre Android's OfflineRegionStatus (org.maplibre.android.offline), written for
// the JVM host: a snapshot of an offline region's download progress (resources are tiles here).
package org.maplibre.android.offline

data class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
