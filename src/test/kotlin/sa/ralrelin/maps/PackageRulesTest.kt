/*
 * Tests for PackageDescriptor.parse field checks, for app.packages' catalogue parsing and its
 * validation of a downloaded PMTiles file, and for OfflineDesertMaps.tileCount. descriptor()
 * returns a valid JSON descriptor with fields overridden by the given pairs, and archive() builds
 * a 256-byte little-endian header in which one field at a time can be broken. validate writes the
 * bytes to a cache file and returns the IllegalArgumentException message, or null when the file is
 * accepted.
 */
package sa.ralrelin.maps

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Region

/** PackageDescriptor, PackageStore and OfflineDesertMaps.tileCount: what a map package must be to install. */
@RunWith(RobolectricTestRunner::class)
class PackageRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<DesertApp>()
    /**
     * This is 64 lowercase hex characters, a well-formed SHA-256 string that is used where the
     * digest must not match.
     */
    private val sha = "ab".repeat(32)

    /**
     * put replaces the named field, so each pair changes exactly one value of the valid
     * descriptor.
     */
    private fun descriptor(vararg changes: Pair<String, Any>) = JSONObject(
        """{"region":"riyadh","kind":"map","version":"2.3.0","url":"https://tiles.example/riyadh.pmtiles","bytes":128,
        "sha256":"$sha","attribution":"© OpenStreetMap","minZoom":0,"maxZoom":14,"format":"raster"}""",
    ).apply { changes.forEach { (k, v) -> put(k, v) } }

    @Test fun descriptorParseRefusesEachBadField() {
        // "riyadh-eastern" is accepted as a region through app.regions, and "routing" is accepted
        // by parse. The nine-argument constructor leaves out the format field.
        val parsed = PackageDescriptor.parse(descriptor("region" to "riyadh-eastern", "kind" to "routing"), app.regions)
        assertEquals(PackageDescriptor("riyadh-eastern", "routing", "2.3.0", "https://tiles.example/riyadh.pmtiles", 128, sha, "© OpenStreetMap", 0, 14), parsed)
        // Each pair breaks one rule. Bytes of 127 are refused while 128 passes, and more than 20
        // GiB is refused. minZoom 15 is above the default maxZoom of 14.
        val bad = listOf(
            "format" to "vector", "region" to "cairo", "kind" to "poi", "version" to "2.3 beta", "sha256" to sha.uppercase(),
            "url" to "http://tiles.example/a", "url" to "https://user:pw@tiles.example/a", "bytes" to 127L,
            "bytes" to 20L * 1024 * 1024 * 1024 + 1, "attribution" to " ", "minZoom" to 15, "maxZoom" to 21,
        )
        for (change in bad) {
            // The pair's text is the assertion message, so a failure names the field that was not
            // refused.
            assertThrows(change.toString(), IllegalArgumentException::class.java) { PackageDescriptor.parse(descriptor(change), app.regions) }
        }
        // A missing url throws JSONException rather than IllegalArgumentException.
        assertThrows(JSONException::class.java) { PackageDescriptor.parse(descriptor().apply { remove("url") }, app.regions) }
    }

    @Test fun catalogueRefusesDuplicateKeysAndDropsRouting() {
        fun catalogue(vararg items: JSONObject) = """{"schema":1,"packages":[${items.joinToString(",")}]}"""
        val kept = app.packages.parseCatalogue(catalogue(descriptor(), descriptor("kind" to "terrain"), descriptor("kind" to "routing")))
        // Entries are keyed "region-kind". Routing entries are dropped from the result.
        assertEquals(listOf("riyadh-map", "riyadh-terrain"), kept.map { it.key })
        assertThrows(IllegalArgumentException::class.java) {
            // Two routing entries with the same key are refused even though routing would be
            // dropped, so the duplicate check sees them.
            app.packages.parseCatalogue(catalogue(descriptor("kind" to "routing"), descriptor("kind" to "routing", "version" to "2.4.0")))
        }
        // Only schema 1 is accepted.
        assertThrows(IllegalArgumentException::class.java) { app.packages.parseCatalogue("""{"schema":2,"packages":[]}""") }
        assertEquals(4, app.packages.catalogue().size)
    }

    /**
     * The magic and the version byte fill bytes 0–7, and eleven longs follow from byte 8. Bytes
     * 99–101 hold the type and the zoom range. Under the PMTiles v3 layout, the defaults place the
     * sections back to back from 127 up to 256, the end of the buffer.
     */
    private fun archive(type: Int = 2, minZoom: Int = 3, maxZoom: Int = 14, tiles: Long = 1, rootOffset: Long = 127, dataLength: Long = 109, magic: String = "PMTiles", version: Int = 3) =
        ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(magic.toByteArray()); put(version.toByte())
            listOf(rootOffset, 10L, 137L, 10L, 147L, 0L, 147L, dataLength, tiles, tiles, tiles).forEach { putLong(it) }
            put(99, type.toByte()); put(100, minZoom.toByte()); put(101, maxZoom.toByte())
        }.array()

    private fun validate(bytes: ByteArray, format: String = "raster", size: Long = bytes.size.toLong(), maxZoom: Int = 14, digest: String? = null): String? {
        val file = File(app.cacheDir, "test.pmtiles").apply { writeBytes(bytes) }
        // By default the digest is computed from the bytes themselves, so only the size and header
        // checks can fail.
        val sum = digest ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val p = PackageDescriptor("riyadh", "map", "1", "https://tiles.example/a", size, sum, "OSM", 3, maxZoom, format)
        return runCatching { app.packages.validate(p, file) }.exceptionOrNull()?.let { it as IllegalArgumentException }?.message
    }

    @Test fun validateChecksSizeChecksumAndHeader() {
        assertEquals(null, validate(archive()))
        assertEquals(null, validate(archive(type = 1), format = "shortbread"))
        assertEquals(null, validate(archive(maxZoom = 200), maxZoom = 200))
        // The descriptor claims 257 bytes but the file holds 256.
        assertEquals("Incomplete package", validate(archive(), size = 257))
        assertEquals("Package checksum mismatch", validate(archive(), digest = sha))
        assertEquals("Invalid map archive", validate(archive(magic = "PMTilez")))
        assertEquals("Invalid map archive", validate(archive(version = 2)))
        assertEquals("Invalid map archive", validate(archive(type = 2), format = "contours"))
        // Type 1 passes only with "shortbread" and type 2 only with "raster". A format or type
        // outside those pairs is refused.
        assertEquals("Invalid map archive", validate(archive(type = 5)))
        assertEquals("Map archive has no tiles", validate(archive(tiles = 0)))
        // An offset of 126 starts inside the 127-byte header, and a data length of 110 would run
        // one byte past the end of the file.
        assertEquals("Invalid map archive structure", validate(archive(rootOffset = 126)))
        assertEquals("Invalid map archive structure", validate(archive(dataLength = 110)))
        // The header zooms are checked against the descriptor: 200 passes when both say 200. A
        // header maximum of 13 against 14, or a minimum of 0 against 3, fails.
        assertEquals("Map zoom coverage mismatch", validate(archive(maxZoom = 13)))
        assertEquals("Map zoom coverage mismatch", validate(archive(minZoom = 0)))
    }

    @Test fun tileCountSumsZoomsUpToOneAboveTheMaximum() {
        val riyadh = app.regions.all.single { it.id == "riyadh" }
        assertEquals(2119L, OfflineDesertMaps.tileCount(riyadh, 10))
        // Zoom 18 and zoom 19 give the same count, so the maximum zoom stops adding tiles beyond
        // 18.
        assertEquals(OfflineDesertMaps.tileCount(riyadh, 18), OfflineDesertMaps.tileCount(riyadh, 19))
        // A one-degree rectangle that touches longitude 180 counts 3 tiles at maximum zoom 0.
        assertEquals(3L, OfflineDesertMaps.tileCount(Region.rectangle("edge", "Edge", "حافة", listOf(179.0, 0.0, 180.0, 1.0)), 0))
    }
}
