/*
 * Manages offline raster map downloads for desert regions on top of the MapLibre offline manager,
 * and publishes their progress as a list of DesertDownload entries in a state flow. Native regions
 * are kept by id, and each one gets an observer. The observer's callbacks and every user action,
 * whether download, resume, pause or remove, change the published list only through update, which
 * replaces the entry with a matching native id. refresh adopts regions already stored natively
 * that carry this class's metadata tag. Downloads only start while visible is true, and hiding the
 * manager pauses every region.
 */
package sa.ralrelin.maps

import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Region
import sa.ralrelin.ui.mapStyle

class OfflineDesertMaps(private val app: DesertApp) {
	private val manager = OfflineManager.getInstance(app)
	/**
	 * Native regions by id; entries are added in refresh and onCreate and dropped only when a
	 * delete succeeds.
	 */
	private val nativeRegions = mutableMapOf<Long, OfflineRegion>()
	/**
	 * Region ids with a creation in flight, so a second tap on the same region cannot start a
	 * duplicate creation.
	 */
	private val creating = mutableSetOf<String>()
	private var visible = false
	val downloads = MutableStateFlow<List<DesertDownload>>(emptyList())
	val failure = MutableStateFlow(false)
	init {
		refresh()
	}
	val source get() = app.session.preferences.getString("mapUrl", "https://tiles.example/api/tiles/osmand/{z}/{x}/{y}.png").orEmpty()
	fun setVisible(value: Boolean) {
		visible = value
		if (!value) pauseAll()
	}
	fun refresh() {
		manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
			override fun onList(regions: Array<OfflineRegion>?) {
				failure.value = false
				// Regions whose metadata is not JSON or lacks the kind tag are skipped; an entry
				// is appended only when no entry with that native id is listed yet, so repeated
				// refreshes don't duplicate it.
				regions.orEmpty().forEach { region ->
					val metadata = runCatching { JSONObject(region.metadata.toString(Charsets.UTF_8)) }.getOrNull()
						?: return@forEach
					if (metadata.optString("kind") != "desert-raster-v1") return@forEach
					nativeRegions[region.id] = region
					val bounds = region.definition.bounds?.let { b ->
						listOf(b.longitudeWest, b.latitudeSouth, b.longitudeEast, b.latitudeNorth)
					}.orEmpty()
					if (downloads.value.none { it.nativeId == region.id }) downloads.value = downloads.value + DesertDownload(
						nativeId = region.id,
						regionId = metadata.getString("region"),
						source = metadata.getString("source"),
						maxZoom = metadata.getInt("maxZoom"),
						bounds = bounds,
						name = metadata.optString("name"),
						arabic = metadata.optString("arabic"),
					)
					observe(region)
					// Adopted regions start paused; the status query then fills in their progress.
					region.setDownloadState(OfflineRegion.STATE_INACTIVE)
					region.getStatus(RegionStatusCallback(this@OfflineDesertMaps, region))
				}
			}
			override fun onError(error: String) { failure.value = true }
		})
	}
	private fun observe(region: OfflineRegion) {
		region.setObserver(object : OfflineRegion.OfflineRegionObserver {
			override fun onStatusChanged(status: OfflineRegionStatus) {
				update(region.id) { it.copy(status = status) }
				when {
					// A finished region that is still active is switched off, and so is any region
					// once free space drops below the threshold; the latter also records a
					// "storage" error.
					status.isComplete && status.downloadState == OfflineRegion.STATE_ACTIVE -> region.setDownloadState(
						OfflineRegion.STATE_INACTIVE,
					)
					app.filesDir.usableSpace < MIN_FREE_SPACE -> {
						region.setDownloadState(OfflineRegion.STATE_INACTIVE)
						update(region.id) { it.copy(error = "storage") }
					}
				}
			}
			override fun onError(error: OfflineRegionError) {
				region.setDownloadState(OfflineRegion.STATE_INACTIVE)
				update(region.id) { it.copy(error = if (error.reason == OfflineRegionError.REASON_CONNECTION) "network" else "source") }
			}
			override fun mapboxTileCountLimitExceeded(limit: Long) {
				region.setDownloadState(OfflineRegion.STATE_INACTIVE)
				update(region.id) { it.copy(error = "limit") }
			}
		})
		// Without this, status updates would stop once the region is inactive, and paused or
		// finished regions would show stale progress.
		region.setDeliverInactiveMessages(true)
	}
	fun download(region: Region, maxZoom: Int) {
		check(Looper.myLooper() == Looper.getMainLooper())
		val source = source
		failure.value = false
		// A hidden manager or a claim already in flight makes this call do nothing; otherwise the
		// claim is held until creation succeeds or fails.
		if (!visible || !creating.add(region.id)) return
		// A region already stored for the same tile source is resumed rather than created again.
		val exact = downloads.value.firstOrNull { it.regionId == region.id && it.source == source }
		if (exact != null) {
			creating.remove(region.id)
			resume(exact)
			return
		}
		// Throws IllegalArgumentException for other zooms or more than MAX_TILES, after releasing
		// the region's in-flight claim.
		require(maxZoom in listOf(10, 12, 14) && tileCount(region, maxZoom) <= MAX_TILES) {
			creating.remove(region.id)
			"Unsupported zoom or too many tiles"
		}
		val style = mapStyle(app, "desert", false).toByteArray(Charsets.UTF_8)
		// Hex SHA-256 of the style text, so identical styles map to the same cached URL.
		val digest = MessageDigest.getInstance("SHA-256").digest(style).joinToString("") { "%02x".format(it) }
		// The style is cached under a digest-based URL so the offline region can reference it.
		val styleUri = "https://offline.example/styles/$digest.json"
		val now = System.currentTimeMillis() / 1000
		manager.putResourceWithUrl(styleUri, style, now, now + 315_360_000, digest, false)
		val bounds = region.bounds
		val request = OfflineTilePyramidRegionDefinition(
			styleUri,
			LatLngBounds.from(bounds[3], bounds[2], bounds[1], bounds[0]),
			0.0,
			maxZoom.toDouble(),
			1.0f,
		)
		val metadata = JSONObject()
			.put("kind", "desert-raster-v1")
			.put("region", region.id)
			.put("source", source)
			.put("maxZoom", maxZoom)
			.put("name", region.name)
			.put("arabic", region.arabic)
			.toString()
			.toByteArray(Charsets.UTF_8)
		manager.createOfflineRegion(request, metadata, object : OfflineManager.CreateOfflineRegionCallback {
			override fun onCreate(offlineRegion: OfflineRegion) {
				creating.remove(region.id)
				nativeRegions[offlineRegion.id] = offlineRegion
				downloads.value = downloads.value + DesertDownload(
					nativeId = offlineRegion.id,
					regionId = region.id,
					source = source,
					maxZoom = maxZoom,
					bounds = bounds,
					name = region.name,
					arabic = region.arabic,
				)
				observe(offlineRegion)
				// Visibility may have changed while creation ran, so it is checked again here.
				offlineRegion.setDownloadState(
					if (visible) OfflineRegion.STATE_ACTIVE else OfflineRegion.STATE_INACTIVE,
				)
			}
			override fun onError(error: String) {
				creating.remove(region.id)
				failure.value = true
			}
		})
	}
	fun resume(download: DesertDownload) {
		if (!visible) return
		failure.value = false
		// Clearing the error first lets the entry leave its error state before the region becomes
		// active again.
		update(download.nativeId) { it.copy(error = null) }
		nativeRegions[download.nativeId]?.setDownloadState(OfflineRegion.STATE_ACTIVE)
	}
	fun pause(download: DesertDownload) = nativeRegions[download.nativeId]?.setDownloadState(
		OfflineRegion.STATE_INACTIVE,
	) ?: Unit
	/**
	 * Thread-confined: a call from another thread is re-posted to the main looper, then visibility
	 * is cleared so no later action can restart a region.
	 */
	fun pauseAll() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Handler(Looper.getMainLooper()).post(::pauseAll)
			return
		}
		visible = false
		nativeRegions.values.forEach { it.setDownloadState(OfflineRegion.STATE_INACTIVE) }
	}
	fun remove(download: DesertDownload) {
		val region = nativeRegions[download.nativeId] ?: return
		region.setDownloadState(OfflineRegion.STATE_INACTIVE)
		region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
			override fun onDelete() {
				nativeRegions.remove(download.nativeId)
				downloads.value = downloads.value.filterNot { it.nativeId == download.nativeId }
			}
			// A failed delete keeps the region and its entry and marks the entry with a "source"
			// error.
			override fun onError(error: String) = update(download.nativeId) { it.copy(error = "source") }
		})
	}
	/**
	 * Entries with other ids stay unchanged; an unknown id leaves the list as it was.
	 */
	internal fun update(id: Long, transform: (DesertDownload) -> DesertDownload) {
		downloads.value = downloads.value.map { if (it.nativeId == id) transform(it) else it }
	}
	companion object {
		internal const val MAX_TILES = 100_000L
		private const val MIN_FREE_SPACE = 67_108_864L
		/**
		 * Sums the tile-grid rectangle covering the bounds for each zoom from 0 through maxZoom +
		 * 1, capped at 19. At zoom 0, n is 1, so every index coerces to 0 and that level counts
		 * one tile.
		 */
		fun tileCount(region: Region, maxZoom: Int): Long {
			val b = region.bounds
			return (0..minOf(maxZoom + 1, 19)).sumOf { z ->
				val n = 2.0.pow(z)
				(lonToTileX(n, b[2]) - lonToTileX(n, b[0]) + 1L) * (latToTileY(n, b[1]) - latToTileY(n, b[3]) + 1L)
			}
		}
		private fun lonToTileX(n: Double, lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong().coerceIn(0, n.toLong() - 1)
		private fun latToTileY(n: Double, lat: Double): Long {
			// Web Mercator row, with latitude clamped to the projection's limit. Row numbers grow
			// southward, so the row of bounds[1] (south) minus the row of bounds[3] (north), plus
			// one, gives the row count.
			val y = (1.0 - asinh(tan(Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878)))) / PI) / 2.0 * n
			return floor(y).toLong().coerceIn(0, n.toLong() - 1)
		}
	}
}
