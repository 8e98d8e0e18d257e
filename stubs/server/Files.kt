// Stand-in for the file hosts: the package catalogue (…/v2/catalogue-v2.3.json) and its PMTiles v3
// archives, map tiles for any z/x/y, and the app update (files.example/app-update.json and its APK).
// Archives, tiles and APK are built here; catalogue and manifest carry the size and SHA-256 of them.
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.*

internal class Files(private val root: File) {
    fun build(): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        val packages = listOf("riyadh-eastern" to "map", "riyadh-eastern" to "terrain", "riyadh" to "map", "eastern" to "map").map { (region, kind) ->
            val (maxZoom, attribution) = if (kind == "map") 8 to "© OpenStreetMap contributors" else 6 to "Elevation: RalreLin stand-in"
            val path = "/v2/packages/$region-$kind-2.3.0.pmtiles"
            val bytes = pmtiles(bounds(region), maxZoom, kind == "map", "$region $kind", attribution).also { out[path] = it }
            json("region" to region, "kind" to kind, "version" to "2.3.0", "url" to "https://downloads.tilehost.example$path", "bytes" to bytes.size,
                "sha256" to sha256(bytes), "attribution" to attribution, "minZoom" to 0, "maxZoom" to maxZoom, "format" to if (kind == "map") "shortbread" else "raster-dem")
        }
        out["/v2/catalogue-v2.3.json"] = "{\"schema\":1,\"packages\":$packages}".toByteArray()
        val apk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("assets/update.txt")); it.write("RalreLin $UPDATE (versionCode 17), stand-in build\n".toByteArray()) }
        }.toByteArray()
        out["/RalreLin-v$UPDATE.apk"] = apk
        out["/app-update.json"] = json("schema" to 1, "applicationId" to "sa.ralrelin.rebuild", "versionCode" to 17, "versionName" to UPDATE,
            "apkUrl" to "https://files.example/RalreLin-v$UPDATE.apk", "sha256" to sha256(apk)).toString().toByteArray()
        return out
    }

    /** West, south, east, north of a region in the app's assets (saudi-regions.geojson, or <region>.geojson). */
    private fun bounds(region: String): DoubleArray {
        val features = JsonParser.parseString(File(root, "src/main/assets/saudi-regions.geojson").readText()).asJsonObject["features"].asJsonArray
        val feature = features.map { it.asJsonObject }.firstOrNull { it["properties"].asJsonObject["id"].asString == region }
            ?: JsonParser.parseString(File(root, "src/main/assets/$region.geojson").readText()).asJsonObject
        val box = doubleArrayOf(180.0, 90.0, -180.0, -90.0)
        fun walk(e: JsonElement) {
            val a = e.asJsonArray
            if (!a[0].isJsonPrimitive) return a.forEach { walk(it) }
            box[0] = min(box[0], a[0].asDouble); box[1] = min(box[1], a[1].asDouble); box[2] = max(box[2], a[0].asDouble); box[3] = max(box[3], a[1].asDouble)
        }
        walk(feature["geometry"].asJsonObject["coordinates"])
        return box
    }

    /** A PMTiles v3 archive of the tiles over [box], zoom 0 to [maxZoom], all sharing one tile. */
    private fun pmtiles(box: DoubleArray, maxZoom: Int, vector: Boolean, name: String, attribution: String): ByteArray {
        val tile = if (vector) LAND else png { _, _ -> 0x825800 } // Terrarium: 600 m everywhere
        val ids = (0..maxZoom).flatMap { z ->
            val (x0, y0) = xy(z, box[0], box[3]); val (x1, y1) = xy(z, box[2], box[1])
            (x0..x1).flatMap { x -> (y0..y1).map { y -> tileId(z, x, y) } }
        }.sorted()
        // Count, id deltas, run lengths, lengths, offsets + 1 (every entry at offset 0).
        val directory = ByteArrayOutputStream().apply {
            varint(ids.size.toLong()); ids.fold(0L) { last, id -> varint(id - last); id }
            listOf(1L, tile.size.toLong(), 1L).forEach { v -> repeat(ids.size) { varint(v) } }
        }.toByteArray()
        val metadata = json("name" to name, "attribution" to attribution).apply {
            if (vector) add("vector_layers", JsonParser.parseString("""[{"id":"land","fields":{}}]"""))
        }.toString().toByteArray()
        val header = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).put("PMTiles".toByteArray()).put(3)
        var offset = 127L
        for (length in listOf(directory.size, metadata.size, 0, tile.size)) { header.putLong(offset).putLong(length.toLong()); offset += length }
        // tile counts; clustered, no compression, type (1 MVT, 2 PNG), zooms, bounds, centre
        header.putLong(ids.size.toLong()).putLong(ids.size.toLong()).putLong(1).put(1).put(1).put(1).put(if (vector) 1 else 2).put(0).put(maxZoom.toByte())
        box.forEach { header.putInt((it * 1e7).roundToInt()) }
        header.put((maxZoom / 2).toByte()).putInt(((box[0] + box[2]) / 2 * 1e7).roundToInt()).putInt(((box[1] + box[3]) / 2 * 1e7).roundToInt())
        return header.array() + directory + metadata + tile
    }

    companion object {
        private const val UPDATE = "3.0.0-preview"

        /** A vector tile with one layer "land" whose one polygon covers the tile. */
        private val LAND = ByteArrayOutputStream().run {
            val geometry = ByteArrayOutputStream().apply { listOf(9, 0, 0, 26, 8192, 0, 0, 8192, 8191, 0, 15).forEach { varint(it.toLong()) } }.toByteArray()
            val feature = byteArrayOf(0x18, 3, 0x22, geometry.size.toByte()) + geometry
            val layer = byteArrayOf(0x78, 2, 0x0a, 4) + "land".toByteArray() + byteArrayOf(0x12, feature.size.toByte()) + feature + byteArrayOf(0x28, 0x80.toByte(), 0x20)
            byteArrayOf(0x1a, layer.size.toByte()) + layer
        }

        /** A sand-coloured map tile with its top and left edges drawn; null outside the web map. */
        fun tile(z: Int, x: Long, y: Long): ByteArray? =
            if (z > 22 || x >= 1L shl z || y >= 1L shl z) null else png { px, py -> if (px == 0 || py == 0) 0xC9B48A else 0xEEDCB3 }

        private fun png(pixel: (Int, Int) -> Int): ByteArray = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 256) for (y in 0 until 256) image.setRGB(x, y, pixel(x, y))
            ImageIO.write(image, "png", out)
        }.toByteArray()

        private fun xy(z: Int, lon: Double, lat: Double): Pair<Int, Int> {
            val n = 1 shl z; val r = Math.toRadians(lat)
            return ((lon + 180) / 360 * n).toInt().coerceIn(0, n - 1) to ((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toInt().coerceIn(0, n - 1)
        }

        /** PMTiles tile id: the tiles of the zoom levels above, then the position on the Hilbert curve. */
        private fun tileId(z: Int, x: Int, y: Int): Long {
            var id = ((1L shl 2 * z) - 1) / 3
            var tx = x.toLong(); var ty = y.toLong(); var s = (1L shl z) / 2
            while (s > 0) {
                val rx = if (tx and s != 0L) 1L else 0L; val ry = if (ty and s != 0L) 1L else 0L
                id += s * s * ((3 * rx) xor ry)
                if (ry == 0L) { if (rx == 1L) { tx = s - 1 - tx; ty = s - 1 - ty }; tx = ty.also { ty = tx } }
                s /= 2
            }
            return id
        }

        private fun ByteArrayOutputStream.varint(value: Long) {
            var v = value
            while (v >= 0x80) { write((v and 0x7f or 0x80).toInt()); v = v ushr 7 }
            write(v.toInt())
        }

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** A JSON object of strings and numbers. */
internal fun json(vararg fields: Pair<String, Any>) = JsonObject().apply {
    fields.forEach { (key, value) -> if (value is Number) addProperty(key, value) else addProperty(key, value.toString()) }
}
