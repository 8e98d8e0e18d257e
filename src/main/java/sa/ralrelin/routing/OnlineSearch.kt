/*
 * Searches for places online, sending the trimmed query to a configurable HTTPS search backend and
 * falling back to Nominatim only when that backend gives no usable answer. search runs on the IO
 * dispatcher and calls queryBackend first, then queryNominatimFallback. Each query helper builds a
 * URL, reads at most 512 KiB of the response and hands the text to the matching parser in the
 * companion object. Both parsers drop rows without usable coordinates or a name, and rows outside
 * the shared Regions instance.
 */
package sa.ralrelin.routing

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import sa.ralrelin.BuildConfig
import sa.ralrelin.data.Regions
import sa.ralrelin.data.readBounded
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.CoordinateInput

/** Online place search: the app's search backend first, Nominatim as fallback. */
class OnlineSearch(private val regions: Regions) {

    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check: the backend query
     * then returns null and the search falls back to Nominatim.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun search(
        query: String,
        origin: Coordinate?,
        searchUrl: String = "https://downloads.search.example/v2/search",
        limit: Int = 12,
    ): List<OnlinePlaceResult> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        // Queries under two characters, or queries that already parse as a coordinate, return an
        // empty list without any network call.
        if (trimmed.length < 2 || CoordinateInput.extractCoordinate(trimmed) != null) return@withContext emptyList()
        // The fallback runs only when the backend returns null; an empty list from a working
        // backend is returned as it is.
        queryBackend(trimmed, origin, searchUrl, limit) ?: queryNominatimFallback(trimmed, limit)
    }

    /** Returns null when the backend is unusable, so the caller can fall back. */
    internal fun queryBackend(query: String, origin: Coordinate?, searchUrl: String, limit: Int): List<OnlinePlaceResult>? {
        // A non-HTTPS search URL counts as an unusable backend.
        if (!searchUrl.startsWith("https://")) return null
        val encoded = URLEncoder.encode(query, "UTF-8")
        // Keeps any query string already in searchUrl: "…/search?key=1" gets "&q=…", while a plain
        // "…/search" gets "?q=…".
        val joiner = if (searchUrl.contains('?')) '&' else '?'
        val url = buildString {
            append(searchUrl); append(joiner); append("q=").append(encoded); append("&limit=").append(limit)
            if (origin != null) append("&lat=").append(origin.lat).append("&lon=").append(origin.lon)
        }
        // Exceptions, including network failures and malformed JSON thrown by parseBackendJson,
        // become null through getOrNull, the same as a non-2xx reply or a missing body.
        return runCatching {
            client.newCall(Request.Builder().url(url).header("User-Agent", USER_AGENT).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // Response bodies are capped at 512 KiB.
                val body = response.body?.byteStream()?.readBounded(524288) ?: return@use null
                parseBackendJson(String(body, Charsets.UTF_8), regions)
            }
        }.getOrNull()
    }

    internal fun queryNominatimFallback(query: String, limit: Int): List<OnlinePlaceResult> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://nominatim.openstreetmap.org/search?q=" + encoded +
            "&countrycodes=sa&bounded=1&viewbox=34.4,32.3,55.8,16.2&format=jsonv2&addressdetails=1&accept-language=ar,en&limit=" +
            limit
        // Failures here give an empty list, which becomes the final search result because no later
        // source is tried.
        return runCatching {
            client.newCall(Request.Builder().url(url).header("User-Agent", USER_AGENT).build()).execute().use { response ->
                if (!response.isSuccessful) return@use emptyList()
                // Response bodies are capped at 512 KiB.
                val body = response.body?.byteStream()?.readBounded(524288) ?: return@use emptyList()
                parseNominatimJson(String(body, Charsets.UTF_8), regions)
            }
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val USER_AGENT = "RalreLin-Android/${BuildConfig.VERSION_NAME} (https://routing.example)"

        fun parseBackendJson(raw: String, regions: Regions? = null): List<OnlinePlaceResult> {
            // A body without a "results" array gives an empty list, which search keeps without
            // falling back; a body that is not a JSON object throws.
            val arr = JSONObject(raw).optJSONArray("results") ?: return emptyList()
            val out = ArrayList<OnlinePlaceResult>(arr.length())
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val lat = item.optDouble("lat", Double.NaN)
                val lon = item.optDouble("lon", Double.NaN)
                // A missing or non-numeric lat or lon comes back as the NaN default and the row is
                // skipped.
                if (!lat.isFinite() || !lon.isFinite()) continue
                if (regions != null && !regions.contains(Coordinate(lat, lon))) continue
                val ar = item.optString("ar")
                val en = item.optString("en")
                // A row needs at least one non-blank name in either language.
                if (ar.isBlank() && en.isBlank()) continue
                out.add(OnlinePlaceResult(
                    id = item.optString("id", "online-$i"),
                    ar = ar,
                    en = en,
                    subtitle = item.optString("subtitle", item.optString("region")),
                    cat = item.optString("cat", "online"),
                    lat = lat,
                    lon = lon,
                ))
            }
            return out
        }

        /**
         * Parse Nominatim `/search` (`jsonv2`) responses. Coordinates arrive as strings; rows outside
         * [regions] are dropped. Category mapping is best-effort for map icons.
         */
        fun parseNominatimJson(raw: String, regions: Regions? = null): List<OnlinePlaceResult> {
            val arr = JSONArray(raw)
            val out = ArrayList<OnlinePlaceResult>(arr.length())
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                // Nominatim sends coordinates as strings, so a row whose lat or lon cannot be
                // parsed is skipped.
                val lat = item.optString("lat").toDoubleOrNull() ?: continue
                val lon = item.optString("lon").toDoubleOrNull() ?: continue
                if (!lat.isFinite() || !lon.isFinite()) continue
                if (regions != null && !regions.contains(Coordinate(lat, lon))) continue
                // With no name, the first comma segment of display_name is used, e.g. "Al Olaya,
                // Riyadh, …" gives "Al Olaya".
                val name = item.optString("name").ifBlank {
                    item.optString("display_name").substringBefore(',').trim()
                }
                if (name.isBlank()) continue
                val address = item.optJSONObject("address")
                // Joins the non-blank state, county and city values with " · " and lists a
                // repeated value once, so identical state and city values appear a single time.
                val region = listOf(
                    address?.optString("state")?.takeIf { it.isNotBlank() },
                    address?.optString("county")?.takeIf { it.isNotBlank() },
                    address?.optString("city")?.takeIf { it.isNotBlank() },
                ).filterNotNull().distinct().joinToString(" · ")
                // The "category" field takes precedence; "class" is read only when "category" is
                // absent.
                val cls = item.optString("category", item.optString("class"))
                val type = item.optString("type")
                // The checks run in order, so type "fuel" wins whatever the class is.
                val cat = when {
                    type == "fuel" -> "water_fuel"
                    cls in listOf("waterway", "natural") -> "desert"
                    cls == "place" -> "town"
                    else -> "online"
                }
                out.add(OnlinePlaceResult(
                    id = "nom:${item.optString("osm_id", i.toString())}",
                    ar = name,
                    en = name,
                    subtitle = region,
                    cat = cat,
                    lat = lat,
                    lon = lon,
                ))
            }
            return out
        }
    }
}
