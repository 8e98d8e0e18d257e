package sa.ralrelin.maps

import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import sa.ralrelin.domain.Coordinate

/**
 * Snapshot of one offline region's download state, for UI display. [nativeId] is the MapLibre region id.
 */
data class DesertDownload(
    val nativeId: Long,
    val regionId: String,
    val source: String,
    val maxZoom: Int,
    val status: OfflineRegionStatus? = null,
    val error: String? = null,
    val bounds: List<Double> = emptyList(),
    // Human-readable name and its Arabic form; empty when none was given.
    val name: String = "",
    val arabic: String = "",
) {
    /**
     * A null status counts as incomplete, because the safe call yields null and only an explicit
     * true passes. The downloading flag below also checks this, so a finished region never reads
     * as still downloading.
     */
    val complete: Boolean get() = status?.isComplete == true
    val downloading: Boolean get() = status?.downloadState == OfflineRegion.STATE_ACTIVE && !complete

    // Footprint outer ring on the map: the region bbox; empty unless exactly four bound values are present.
    val polygon: List<List<Coordinate>>
        get() = if (bounds.size != 4) emptyList() else listOf(listOf(
            Coordinate(bounds[1], bounds[0]), Coordinate(bounds[1], bounds[2]),
            Coordinate(bounds[3], bounds[2]), Coordinate(bounds[3], bounds[0]),
            Coordinate(bounds[1], bounds[0]),
        ))
}
