/*
 * Builds and checks one downloadable package entry: json writes each field under its own key, and
 * parse reads those keys back, fills zoom and format defaults, then throws
 * IllegalArgumentException from require when any check fails.
 */
package sa.ralrelin.maps

import java.net.URI
import org.json.JSONObject
import sa.ralrelin.data.Regions

/** A downloadable map/terrain/routing package and its immutable verification metadata. */
data class PackageDescriptor(
    val region: String,
    val kind: String,
    val version: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val attribution: String,
    val minZoom: Int,
    val maxZoom: Int,
    val format: String = "raster"
) {
    /**
     * Descriptors that differ only in version or url share one key.
     */
    val key: String get() = "$region-$kind"

    fun json(): JSONObject = JSONObject()
        .put("region", region).put("kind", kind).put("version", version).put("url", url)
        .put("bytes", bytes).put("sha256", sha256).put("attribution", attribution)
        .put("minZoom", minZoom).put("maxZoom", maxZoom).put("format", format)

    companion object {
        fun parse(j: JSONObject, regions: Regions): PackageDescriptor {
            val p = PackageDescriptor(
                j.getString("region"), j.getString("kind"), j.getString("version"),
                j.getString("url"), j.getLong("bytes"), j.getString("sha256"), j.getString("attribution"),
                j.optInt("minZoom", 0), j.optInt("maxZoom", 16), j.optString("format", "raster")
            )
            require(p.format in setOf("raster", "shortbread", "contours", "raster-dem"))
            require(p.region in (regions.all + regions.legacyCombined).map { it.id } && p.kind in setOf("map", "terrain", "routing")) { "Unsupported package" }
            // Version allows 1 to 64 letters, digits, dots, underscores or hyphens; sha256 must be
            // 64 lowercase hex digits, so uppercase digests fail.
            require(Regex("[A-Za-z0-9._-]{1,64}").matches(p.version) && Regex("[a-f0-9]{64}").matches(p.sha256))
            val u = URI(p.url); require(u.scheme == "https" && u.host != null && u.userInfo == null)
            // Size must be 128 bytes to 20 GiB (21474836480 bytes).
            require(p.bytes in 128L..20L * 1024 * 1024 * 1024 && p.attribution.isNotBlank() && p.attribution.length <= 2048 && p.url.length <= 2048)
            // The zoom range needs 0 <= minZoom <= maxZoom <= 20, so the defaults 0 and 16 pass.
            require(p.minZoom >= 0 && p.minZoom <= p.maxZoom && p.maxZoom <= 20)
            return p
        }
    }
}
