/*
 * Copies a one-time status query result for a single offline region into the owning manager's
 * downloads, recording a "source" error if the query fails.
 */
package sa.ralrelin.maps

import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus

internal class RegionStatusCallback(
	private val maps: OfflineDesertMaps,
	private val region: OfflineRegion,
) : OfflineRegion.OfflineRegionStatusCallback {
	override fun onStatus(status: OfflineRegionStatus) = maps.update(region.id) { it.copy(status = status) }
	override fun onError(error: String) = maps.update(region.id) { it.copy(error = "source") }
}
