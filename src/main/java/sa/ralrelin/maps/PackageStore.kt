/*
 * Manages downloadable offline map and terrain packages kept in an app-private directory. It reads
 * a package catalogue, taking the cached copy when present and the bundled asset otherwise, and
 * can replace that cache with a validated copy fetched over HTTPS. Downloads are queued as
 * WorkManager jobs, and a package counts as installed when a per-key ".active.json" marker holds
 * its descriptor. Archive names carry the key and checksum, so the constructor can delete any
 * archive no marker points to, after purging routing packages. activate writes a marker, and
 * activating the combined riyadh-eastern map drops the separate riyadh and eastern map markers.
 */
package sa.ralrelin.maps

import android.content.Context
import android.util.AtomicFile
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sa.ralrelin.data.Regions
import sa.ralrelin.data.readBounded

class PackageStore(
    val context: Context,
    val regions: Regions,
) {
    /**
     * Package archives, partial downloads, markers and the cached catalogue all live in this
     * directory.
     */
    private val root = File(context.filesDir, "packages").apply { mkdirs() }
    /**
     * Redirects are not followed, so a redirecting catalogue URL returns a 3xx response, which is
     * not successful, and refresh fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * AtomicFile lets readers see either the old or the new catalogue, never a partly written one.
     */
    private val catalogueFile = AtomicFile(File(root, "catalogue.json"))
    init {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // One-time migration: drop any download jobs queued by earlier versions.
        if (settings.getBoolean("nativeDesertDownloadsV1", false).not()) {
            WorkManager.getInstance(context).cancelAllWorkByTag("map-packages")
            settings.edit().putBoolean("nativeDesertDownloadsV1", true).apply()
        }
        // A cached catalogue that cannot be read or lacks the combined region is discarded.
        if (catalogueFile.baseFile.exists() && runCatching {
                // getOrDefault(true) makes a read or parse failure count the same as a missing
                // combined region, so catalogue() falls back to the bundled asset.
                parseCatalogue(catalogueFile.openRead().bufferedReader().use { it.readText() }).none { it.region == "riyadh-eastern" }
            }.getOrDefault(true)) catalogueFile.delete()
        // remove only cancels work and deletes the marker. The routing archive itself goes in the
        // orphan sweep below, because it is no longer active.
        installed().filter { it.kind == "routing" }.forEach(::remove)
        root.listFiles()?.filter {
            it.name.contains("-routing-") && it.extension == "part"
        }?.forEach { it.delete() }
        File(context.filesDir, "routing-union").deleteRecursively()
        // Computed after the routing markers are gone. Names include the checksum, so an older
        // archive with the same key but a different hash is deleted too.
        val active = installed().map { file(it).name }.toSet()
        root.listFiles()?.filter {
            (it.extension == "pmtiles" || it.extension == "tar") && it.name !in active
        }?.forEach { it.delete() }
    }

    fun catalogue(): List<PackageDescriptor> {
        val text = if (catalogueFile.baseFile.exists()) catalogueFile.openRead().bufferedReader().use { it.readText() }
        else context.assets.open("catalogue.json").bufferedReader().use { it.readText() }
        return parseCatalogue(text)
    }

    /**
     * Throws on a schema other than 1, on more than 100 entries, or on duplicate keys. Keys a, b,
     * a give 2 distinct of 3 and fail. Uniqueness is checked across all kinds before the list is
     * filtered to map and terrain.
     */
    fun parseCatalogue(text: String): List<PackageDescriptor> {
        val json = JSONObject(text)
        require(json.getInt("schema") == 1)
        val items = json.getJSONArray("packages")
        require(items.length() <= 100)
        val all = List(items.length()) { PackageDescriptor.parse(items.getJSONObject(it), regions) }
        require(all.map { it.key }.distinct().size == all.size)
        return all.filter { it.kind == "map" || it.kind == "terrain" }
    }

    suspend fun refresh(url: String) = withContext(Dispatchers.IO) {
        require(url.startsWith("https://")) { "Catalogue requires HTTPS" }
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("Catalogue unavailable (${response.code})")
            val source = response.body ?: error("Empty catalogue")
            // contentLength is -1 when the length is unknown, which passes this check.
            require(source.contentLength() <= 1_048_576)
            val bytes = source.byteStream().readBounded(1_048_576)
            // The result is discarded. Parsing runs only so that an invalid catalogue throws
            // before it can overwrite the cache.
            parseCatalogue(bytes.decodeToString())
            writeAtomic(catalogueFile, bytes)
        }
    }

    /**
     * Markers that cannot be read or parsed are skipped. The result includes every kind, in
     * listFiles order.
     */
    fun installed(): List<PackageDescriptor> = root.listFiles().orEmpty().filter { it.name.endsWith(".active.json") }.mapNotNull {
        runCatching { PackageDescriptor.parse(JSONObject(AtomicFile(it).openRead().bufferedReader().use { stream -> stream.readText() }), regions) }.getOrNull()
    }

    /**
     * If only a riyadh-eastern map exists, "riyadh" and "eastern" both resolve to it. Other ids
     * get no fallback. The default argument reads the catalogue on each call.
     */
    fun forRegion(regionId: String, packages: List<PackageDescriptor> = catalogue()): PackageDescriptor? {
        return packages.firstOrNull { it.region == regionId && it.kind == "map" }
            ?: if (regionId in listOf("riyadh", "eastern")) packages.firstOrNull { it.region == "riyadh-eastern" && it.kind == "map" } else null
    }

    fun terrainForRegion(regionId: String): PackageDescriptor? {
        val packages = catalogue()
        return packages.firstOrNull { it.region == regionId && it.kind == "terrain" }
            ?: if (regionId in listOf("riyadh", "eastern")) packages.firstOrNull { it.region == "riyadh-eastern" && it.kind == "terrain" } else null
    }

    fun installedForRegion(regionId: String): PackageDescriptor? {
        // Only markers whose archive file is actually present count.
        val packages = installed().filter { it.kind == "map" && file(it).exists() }
        return packages.firstOrNull { it.region == regionId }
            ?: if (regionId in listOf("riyadh", "eastern")) packages.firstOrNull { it.region == "riyadh-eastern" } else null
    }

    /**
     * For key riyadh, checksum ab12 and kind map, this gives riyadh-ab12.pmtiles. Every other kind
     * gets .tar.
     */
    fun file(p: PackageDescriptor) =
        File(root, "${p.key}-${p.sha256}.${if (p.kind == "map" || p.kind == "terrain") "pmtiles" else "tar"}")

    fun part(p: PackageDescriptor) = File(root, "${p.key}-${p.sha256}.part")

    fun install(p: PackageDescriptor) {
        require(p.kind in listOf("map", "terrain")) { "Only offline map or terrain downloads are supported" }
        // The descriptor travels as JSON input data. The "map-packages" tag is what the
        // constructor cancels by, and the job runs only with a connected network.
        val request = OneTimeWorkRequestBuilder<PackageWorker>()
            .setInputData(workDataOf("descriptor" to p.json().toString()))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("map-packages").addTag(p.key).addTag(p.sha256).build()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("package-job-${p.key}", request.id.toString()).apply()
        // With KEEP, an install of a key whose unique work is still queued or running is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(p.key, ExistingWorkPolicy.KEEP, request)
    }

    fun pause(p: PackageDescriptor) {
        // Only the work is cancelled. The part file and any marker are left in place.
        WorkManager.getInstance(context).cancelUniqueWork(p.key)
    }

    /**
     * Synchronized with activate on the same instance. The archive stays on disk until a later
     * construction sweeps it.
     */
    @Synchronized fun remove(p: PackageDescriptor) {
        WorkManager.getInstance(context).cancelUniqueWork(p.key)
        AtomicFile(File(root, "${p.key}.active.json")).delete()
    }

    @Synchronized
    fun activate(p: PackageDescriptor) {
        // The new marker is written before the superseded markers are removed.
        writeAtomic(AtomicFile(File(root, "${p.key}.active.json")), p.json().toString().encodeToByteArray())
        // The combined package replaces the separate regional map packages.
        if (p.kind == "map" && p.region == "riyadh-eastern") {
            installed().filter {
                it.kind == "map" && it.region in listOf("riyadh", "eastern")
            }.forEach(::remove)
        }
    }

    fun validate(p: PackageDescriptor, file: File) {
        // The length is checked first, so a wrong-size file is rejected without hashing it.
        require(file.length() == p.bytes) { "Incomplete package" }
        val sha = sha256(file)
        require(sha == p.sha256) { "Package checksum mismatch" }
        RandomAccessFile(file, "r").use { archive ->
            if (p.kind == "map" || p.kind == "terrain") {
                // PMTiles v3 header: tile type at byte 99, min/max zoom at bytes 100 and 101.
                val h = ByteArray(127); archive.readFully(h)
                val vectorTiles = p.format in listOf("shortbread", "contours")
                // Byte 7 must be 3. The vector formats need tile type 1, and the other formats
                // need 2 through 4.
                require(h.copyOfRange(0, 7).decodeToString() == "PMTiles" && h[7].toInt() == 3 && if (vectorTiles) h[99].toInt() == 1 else h[99].toInt() in 2..4) { "Invalid map archive" }
                val number = { offset: Int ->
                    ByteBuffer.wrap(h, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long
                }
                // The fields at 72, 80 and 88 are read as little-endian longs and must each be
                // positive.
                require(number(72) > 0 && number(80) > 0 && number(88) > 0) { "Map archive has no tiles" }
                for ((offsetField, lengthField) in listOf(8 to 16, 24 to 32, 40 to 48, 56 to 64)) {
                    val offset = number(offsetField)
                    val length = number(lengthField)
                    // Each of the four offset and length pairs must start after the 127-byte
                    // header and end inside the file.
                    require(offset >= 127 && length >= 0 && offset <= file.length() && length <= file.length() - offset) { "Invalid map archive structure" }
                }
                // "and 0xFF" turns a signed byte into 0 to 255, so byte -1 compares as 255.
                require((h[100].toInt() and 0xFF) == p.minZoom && (h[101].toInt() and 0xFF) == p.maxZoom) { "Map zoom coverage mismatch" }
            } else {
                require(file.length() >= 1024); val h = ByteArray(512); archive.readFully(h)
                // In a POSIX tar, the first 512-byte header holds the magic "ustar" at offset 257.
                require(h.copyOfRange(257, 262).decodeToString() == "ustar") { "Routing package must be an uncompressed Valhalla tile tar" }
            }
        }
    }

    private fun writeAtomic(file: AtomicFile, bytes: ByteArray) {
        val stream = file.startWrite()
        // failWrite discards the temporary copy, so the previous file survives, and the error is
        // rethrown.
        try { stream.write(bytes); file.finishWrite(stream) } catch (throwable: Throwable) { file.failWrite(stream); throw throwable }
    }
}

/** The file's SHA-256 in lowercase hex, read in 64 KiB chunks. */
internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { source -> val buffer = ByteArray(65536); while (true) { val read = source.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
