package sa.ralrelin.data

import android.content.Context
import android.util.Log
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.CoordinateInput

// Lower rank = more preferred: curated entries first, then cities, towns, natural
// features, and everything else last.
internal fun kindRank(kind: String): Int = when (kind) {
    "curated" -> 0
    "city" -> 1
    "town" -> 2
    "dune", "water_well", "spring" -> 3
    else -> 4
}

// Sets one bit per non-space character, indexed by the low 6 bits of its code.
fun charBitMask(s: String): Long {
    var mask = 0L
    for (c in s) {
        if (c == ' ') continue
        // Codes 64 apart share a bit: 'a' (97) sets bit 33, the same bit as '!' (33).
        mask = mask or (1L shl (c.code and 63))
    }
    return mask
}

/**
 * The offline Saudi places gazetteer: loads `assets/saudi-gazetteer.json` and backs the
 * distance-ranked fuzzy Places search ([search]). When no gazetteer is bundled (or it
 * fails to parse), the legacy `places.json` curated spots are used instead.
 */
class SaudiGazetteer(
    private val context: Context,
    private val regions: Regions,
) {
    /**
     * Read without the lock on the fast path and written only under [loadMutex].
     */
    @Volatile private var cached: List<GazetteerPlace>? = null
    private val loadMutex = Mutex()

    /** Already loaded, or null if [load] hasn't been awaited yet. */
    fun cachedOrNull(): List<GazetteerPlace>? = cached

    suspend fun load(): List<GazetteerPlace> {
        cached?.let { return it }
        return withContext(Dispatchers.IO) {
            loadMutex.withLock {
                // Re-checked under the lock: another caller may have finished loading while this
                // one waited.
                cached?.let { return@withContext it }
                val t0 = System.nanoTime()
                var list = readAsset("saudi-gazetteer.json")
                if (list.isEmpty()) list = readLegacyPlaces()   // fallback if no gazetteer ships
                val t1 = System.nanoTime()
                // Same 256 threshold as search, and the same list instance becomes [cached], so
                // search on that list finds this index by identity instead of building it on the
                // caller's thread.
                if (list.size >= 256) indexFor(list)            // pre-build the fuzzy index off-UI
                val t2 = System.nanoTime()
                cached = list
                Log.i(
                    "SaudiGazetteer",
                    "load count=${list.size} parseMs=${"%.1f".format((t1 - t0) / 1e6)} indexMs=${"%.1f".format((t2 - t1) / 1e6)}",
                )
                list
            }
        }
    }

    /**
     * Any failure, such as a missing asset, malformed JSON or a row without lat, lon or id, yields
     * an empty list so [load] falls back to the legacy places.
     */
    private fun readAsset(name: String): List<GazetteerPlace> = runCatching {
        context.assets.open(name).bufferedReader().use { parseJson(it.readText(), regions) }
    }.getOrDefault(emptyList())

    /** Fallback for installs that don't bundle the gazetteer: the legacy curated places,
     * filtered to [regions]. Empty on any read or parse failure. */
    private fun readLegacyPlaces(): List<GazetteerPlace> = runCatching {
        context.assets.open("places.json").bufferedReader().use { parseLegacyJson(it.readText(), regions) }
    }.getOrDefault(emptyList())

    companion object {
        /**
         * Parse gazetteer JSON into places, dropping anything outside [regions]
         * (by the place's region bounds when known, otherwise by [Regions.contains]).
         */
        fun parseJson(raw: String, regions: Regions? = null): List<GazetteerPlace> {
            val rows = JSONArray(raw)
            // Null regions means no filtering at all.
            val bb = regions?.all?.associate { it.id to it.bounds }
            val out = ArrayList<GazetteerPlace>(rows.length())
            for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i)
                val lat = o.getDouble("lat")
                val lon = o.getDouble("lon")
                val region = o.optString("region")
                if (bb != null) {
                    val b = bb[region]
                    if (b != null) {
                        // Bounds are read as [lon min, lat min, lon max, lat max], inclusive at
                        // both ends. A missing region is "", which is not found, so it falls back
                        // to [Regions.contains].
                        if (!(lon in b[0]..b[2] && lat in b[1]..b[3])) continue
                    } else if (regions?.contains(Coordinate(lat, lon)) != true) continue
                }
                val ar = o.optString("ar")
                val en = o.optString("en")
                val cat = o.optString("cat", "desert")
                val kind = o.optString("kind", "landmark")
                val arN = CoordinateInput.search(ar)
                val enN = CoordinateInput.search(en)
                out.add(GazetteerPlace(
                    id = o.getString("id"), ar = ar, en = en, cat = cat, kind = kind, region = region,
                    lat = lat, lon = lon,
                    normalized = "$arN $enN ${kind.lowercase()}",
                    arNorm = arN, enNorm = enN, defaultRank = kindRank(kind),
                ))
            }
            // Most useful first so the empty-query / no-origin ordering is already ranked.
            out.sortBy { it.defaultRank }
            return out
        }

        /** Legacy `places.json` shape (id + Arabic name) -> [GazetteerPlace]. */
        fun parseLegacyJson(raw: String, regions: Regions? = null): List<GazetteerPlace> {
            val rows = JSONArray(raw)
            val out = ArrayList<GazetteerPlace>(rows.length())
            for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i)
                val lat = o.getDouble("lat")
                val lon = o.getDouble("lon")
                if (regions != null && !regions.contains(Coordinate(lat, lon))) continue
                val id = o.getString("id")
                val ar = o.getString("name")
                // The English name comes from the id, e.g. "bir_x" becomes "bir x". Any id
                // containing "bir_" is classed as water_fuel.
                val en = id.replace('_', ' ')
                val cat = if (id.contains("bir_")) "water_fuel" else "desert"
                val arN = CoordinateInput.search(ar)
                val enN = CoordinateInput.search(en)
                out.add(GazetteerPlace(
                    id = id, ar = ar, en = en, cat = cat, kind = "curated", region = "",
                    lat = lat, lon = lon, normalized = "$arN $enN",
                    arNorm = arN, enNorm = enN,
                ))
            }
            return out
        }

        /**
         *  Fuzzy search:
         *  - Tokenised AND-match on a normalised haystack (so "sakaka mosque" =
         *    "mosque sakaka"); Arabic/diacritic-tolerant via [CoordinateInput].
         *  - Ranked by text-match strength (exact, prefix, curated, major, other), then
         *    nearness to [origin], then Arabic name; with no text query, by kind rank
         *    and then nearness.
         *  - Distance uses a precomputed cos(origin.lat) equirectangular approximation,
         *    and a bounded max-heap keeps only the best [limit] without sorting the
         *    full candidate list.
         */
        fun search(
            entries: List<GazetteerPlace>,
            query: String,
            category: String = "all",      // "all" | "desert" | "water_fuel" | "town"
            origin: Coordinate? = null,
            limit: Int = 60,
        ): List<GazetteerPlace> {
            if (limit <= 0) return emptyList()
            if (entries.isEmpty()) return emptyList()

            val q = CoordinateInput.search(query)
            // This fast path trusts the caller's order; entries are returned in list order with no
            // ranking.
            if (q.isEmpty() && origin == null) {
                // No query, no origin: first [limit] category hits in kind-rank order
                // (entries are kind-rank-sorted) -- stop scanning as soon as it's filled.
                val out = ArrayList<GazetteerPlace>(limit)
                for (e in entries) {
                    if (category != "all" && e.cat != category) continue
                    out.add(e)
                    if (out.size >= limit) break
                }
                return out
            }

            // Empty pieces from repeated spaces are dropped.
            val tokens = if (q.isEmpty()) emptyList() else q.split(' ').filter { it.isNotEmpty() }
            // The "al" prefix is dropped only when more than one character remains, e.g. a
            // 5-character token gives a 3-character alternative.
            val noAl: Array<String?> = if (q.isEmpty()) emptyArray() else Array(tokens.size) { t ->
                val tk = tokens[t]; if (tk.startsWith("\u0627\u0644") && tk.length > 3) tk.substring(2) else null
            }
            // Mask of (post-"al"-drop) token characters: any place whose own mask
            // can't cover this is dropped via a single AND before matchesToken runs.
            var reqMask = 0L
            // The mask is built from the stripped form, which is a subset of the full token's
            // characters, so the prefilter never rejects a place that matches either form.
            for (t in tokens.indices) reqMask = reqMask or charBitMask(noAl[t] ?: tokens[t])

            val hasOrigin = origin != null
            val oLat = origin?.lat ?: 0.0
            val oLon = origin?.lon ?: 0.0
            // Scales longitude differences to latitude degrees. At 24° N, cos is about 0.914, so
            // 1° of longitude counts as about 0.914°. dist2 is in squared degrees and is only used
            // for ordering.
            val cosO = if (hasOrigin) cos(Math.toRadians(oLat)) else 1.0

            // Index-narrowed search: seed the candidates from the smallest trigram or
            // bigram bucket over all tokens instead of a full scan. Only for a non-empty
            // query over at least 256 entries.
            var candidates: IntArray? = null
            var unindexed: IntArray? = null
            var idx: SearchIndex? = null
            // Set when the only token (with no "al" alternative) is exactly the seed
            // gram: every id in its bucket then already matches, so the per-candidate
            // match check can be skipped.
            var eligibleSeedToken = -1
            if (!q.isEmpty() && entries.size >= 256) {
                val i = indexFor(entries)
                idx = i
                unindexed = i.unindexed
                var seedBucket: IntArray? = null
                var bestEstimate = Int.MAX_VALUE
                outer@ for (t in tokens.indices) {
                    // Seeding uses the "al"-stripped form because any place matching either the
                    // full token or its alternative contains the stripped text, so its grams bound
                    // both.
                    val tk = noAl[t] ?: tokens[t]
                    when {
                        tk.length >= 3 -> {
                            for (g in 0 until tk.length - 2) {
                                // Each char takes 16 bits, so the three fields never overlap and
                                // every trigram gets a distinct key.
                                val k = (tk[g].code.toLong() shl 32) or
                                        (tk[g + 1].code.toLong() shl 16) or tk[g + 2].code.toLong()
                                val triList = i.triBuckets[k]
                                if (triList == null) {
                                    // A trigram absent from the index proves no indexed place
                                    // can match this token; only the unindexed places (no
                                    // normalized text) can still match.
                                    if (i.unindexed.isEmpty()) return emptyList()
                                    seedBucket = IntArray(0)
                                    eligibleSeedToken = -1
                                    break@outer
                                }
                                if (triList.size < bestEstimate) {
                                    bestEstimate = triList.size
                                    seedBucket = triList
                                    // Only a lone 3-character token equal to the gram is proven by
                                    // bucket membership; any other shape still needs the full
                                    // match check.
                                    eligibleSeedToken = if (tokens.size == 1 && noAl[0] == null && tk.length == 3) t else -1
                                }
                            }
                        }
                        tk.length == 2 -> {
                            val bi = (tk[0].code shl 16) or tk[1].code
                            val biList = i.buckets[bi]
                            if (biList == null) {
                                if (i.unindexed.isEmpty()) return emptyList()
                                seedBucket = IntArray(0)
                                eligibleSeedToken = -1
                                break@outer
                            }
                            if (biList.size < bestEstimate) {
                                bestEstimate = biList.size
                                seedBucket = biList
                                eligibleSeedToken = if (tokens.size == 1 && noAl[0] == null) t else -1
                            }
                        }
                    }
                    // Nothing can be smaller than a bucket that is already empty.
                    if (seedBucket != null && seedBucket.isEmpty()) break@outer
                }
                // Stays null when every token is a single character, since those never seed a
                // bucket; the search then falls back to a full scan.
                candidates = seedBucket
            }

            // Initial capacity is capped at 256 so a large limit doesn't preallocate.
            val hits = ArrayList<Hit>(limit.coerceAtLeast(1).coerceAtMost(256))

            // Max-heap on rank (score, then dist2, then ar as the final tiebreak): the
            // top is the worst hit kept so far, mirrored in worstScore/worstDist2/worstAr
            // whenever the heap is built or its top is replaced.
            var worstScore = Int.MAX_VALUE
            var worstDist2 = Double.MAX_VALUE
            var worstAr = ""

            /**
             * Parallel views from the index for the bucket scan: places by index
             * position plus one category byte per place (see [catByte]), so most
             * category mismatches are rejected by a byte compare.
             */
            val flatEntries = if (candidates != null) idx!!.flatEntries else null
            val flatCats = if (candidates != null) idx!!.cats else null
            val catFilterByte = catByte(category)

            fun isWorse(a: Hit, b: Hit): Boolean =
                a.score > b.score || (a.score == b.score &&
                    (a.dist2 > b.dist2 || (a.dist2 == b.dist2 && a.place.ar.compareTo(b.place.ar) > 0)))

            fun syncWorst() {
                val top = hits[0]; worstScore = top.score; worstDist2 = top.dist2; worstAr = top.place.ar
            }

            // This moves a hole down instead of swapping: the worse child moves up until x is no
            // better than it.
            fun siftDown(start: Int) {
                var i = start
                val n = hits.size
                val half = n ushr 1
                val x = hits[i]
                while (i < half) {
                    var c = (i shl 1) + 1
                    var cv = hits[c]
                    val r = c + 1
                    if (r < n && isWorse(hits[r], cv)) { c = r; cv = hits[r] }
                    if (!isWorse(cv, x)) break
                    hits[i] = cv; i = c
                }
                hits[i] = x
            }

            fun buildHeap() {
                // Heapify starts at the last parent, (n/2)-1, and works back to the root.
                var i = (hits.size ushr 1) - 1
                while (i >= 0) { siftDown(i); i-- }
                syncWorst()
            }

            fun consider(e: GazetteerPlace, skipMatch: Boolean = false) {
                if (category != "all" && e.cat != category) return
                // [skipMatch] is set when bucket membership already proves the match.
                if (!skipMatch && !q.isEmpty()) {
                    // Character-set prefilter: the place's mask must contain every
                    // requested character bit (a zero mask means unknown).
                    if (e.charMask != 0L && (reqMask and e.charMask) != reqMask) return
                    if (!matchesToken(e, q, tokens, noAl)) return
                }
                val s = if (q.isEmpty()) e.defaultRank else {
                    // Normalise on the fly only when the precomputed field is empty.
                    val arN = if (e.arNorm.isEmpty() && e.ar.isNotEmpty()) CoordinateInput.search(e.ar) else e.arNorm
                    val enN = if (e.enNorm.isEmpty() && e.en.isNotEmpty()) CoordinateInput.search(e.en) else e.enNorm
                    when {
                        arN == q || enN == q -> 0
                        arN.startsWith(q) || enN.startsWith(q) -> 1
                        e.kind == "curated" -> 2   // curated anchor
                        e.isMajor -> 3
                        else -> 4
                    }
                }
                // A full heap can't take a worse text score; skip the distance work.
                if (hits.size >= limit && s > worstScore) return
                val dist2 = if (hasOrigin) {
                    val dLat = e.lat - oLat
                    val dLon = (e.lon - oLon) * cosO
                    dLat * dLat + dLon * dLon
                } else 0.0
                when {
                    hits.size < limit -> {
                        hits.add(Hit(s, dist2, e))
                        // Until the heap is full, hits are unordered and the worst* fields are
                        // unused; they are valid only after buildHeap.
                        if (hits.size == limit) buildHeap()
                    }
                    // Beats the current worst: overwrite the heap top and restore the heap.
                    s < worstScore || (s == worstScore &&
                        (dist2 < worstDist2 || (dist2 == worstDist2 && e.ar.compareTo(worstAr) < 0)))
                    -> {
                        // Rewrites the existing slot so replacing the top needs no allocation.
                        val slot = hits[0]; slot.score = s; slot.dist2 = dist2; slot.place = e
                        siftDown(0); syncWorst()
                    }
                    else -> {}   // not better than the current worst
                }
            }

            /**
             * The bucket-scan loop: rejects category mismatches by byte before
             * [consider], which still repeats the String check.
             */
            fun bucketScanPhase(ids: IntArray, skipMatch: Boolean) {
                val fe = flatEntries!!
                val fc = flatCats!!
                for (pos in ids) {
                    // A target of -1 ("all") disables the byte check.
                    if (catFilterByte >= 0 && fc[pos] != catFilterByte) continue
                    consider(fe[pos], skipMatch)
                }
            }

            if (candidates != null) {
                bucketScanPhase(candidates, skipMatch = eligibleSeedToken >= 0)
                // Places without normalized text aren't in the index; always check them.
                unindexed?.let { arr -> for (pos in arr) consider(flatEntries!![pos]) }
            } else {
                for (e in entries) {
                    // Empty-query early exit: entries are kind-rank ascending and the
                    // score is exactly that rank, so once the heap is full nothing
                    // ranked above the current worst can enter it.
                    if (q.isEmpty() && hits.size >= limit && e.defaultRank > worstScore) break
                    consider(e)
                }
            }

            // The heap is only partially ordered, so a final sort is needed. It uses the same
            // order as isWorse.
            hits.sortWith { a, b ->
                val c = a.score.compareTo(b.score)
                when {
                    c != 0 -> c
                    else -> {
                        val d = a.dist2.compareTo(b.dist2)
                        if (d != 0) d else a.place.ar.compareTo(b.place.ar)
                    }
                }
            }
            val out = ArrayList<GazetteerPlace>(hits.size)
            for (h in hits) out.add(h.place)
            return out
        }

        /** Mutable (score, dist2, place) triple: heap slots are rewritten in place in
         * the bounded top-k search above (no per-candidate allocation). */
        private class Hit(var score: Int, var dist2: Double, var place: GazetteerPlace)

        /**
         * Tokenised haystack check: the whole query, or else every token (or its
         * "al"-stripped alternative), must appear as a substring of [e]'s normalized
         * text.
         */
        private fun matchesToken(e: GazetteerPlace, q: String, tokens: List<String>, noAl: Array<String?>): Boolean {
            if (q.isEmpty()) return true
            val hay = e.normalized
                .ifEmpty { CoordinateInput.search("${e.ar} ${e.en} ${e.kind}") }
            if (hay.contains(q)) return true
            /**
             * With one token, q is effectively that token and was already tried, so only its
             * "al"-stripped alternative is left.
             */
            if (tokens.size <= 1) return (if (tokens.size == 1) noAl[0] else null)?.let { hay.contains(it) } ?: false
            /**
             * Every token must match on its own; a token with no alternative fails as soon as it
             * is absent.
             */
            return tokens.indices.all { t -> hay.contains(tokens[t]) || (noAl[t] ?: return@all false).let { s -> hay.contains(s) } }
        }

        /** Simple append buffer of ints, avoiding boxing. */
        private class IntBuf(cap: Int = 8) {
            var a = IntArray(cap); var n = 0
            fun add(v: Int) {
                // Ids are added in ascending order, so a gram repeated within one place lands next
                // to itself and is stored once; buckets stay sorted and duplicate-free.
                if (n > 0 && a[n - 1] == v) return   // a gram may repeat; ids arrive in insertion order
                if (n == a.size) a = a.copyOf(a.size * 2)
                a[n++] = v
            }
            /**
             * This may return the internal buffer itself when it is exactly full.
             */
            fun toArray(): IntArray = if (n == a.size) a else a.copyOf(n)
        }

        private class SearchIndex(
            val entriesRef: List<GazetteerPlace>,
            /** [entriesRef] as an array, so bucket ids can be resolved by position. */
            val flatEntries: Array<GazetteerPlace>,
            /** Category byte per [flatEntries] position, encoded by [catByte]. */
            val cats: ByteArray,
            val buckets: Map<Int, IntArray>,
            /** Trigram -> ids, keyed (c1<<32)|(c2<<16)|c3, the same packing as the lookup. */
            val triBuckets: Map<Long, IntArray>,
            /** Ids of places with no normalized text, which can't be bucketed. */
            val unindexed: IntArray,
        )

        /**
         * The current index, a @Volatile reference swap so the hot path stays lock-free;
         * only the build itself is serialised.
         */
        @Volatile
        private var cachedIndex: SearchIndex? = null

        // All unrecognised categories share byte 3, so a byte match alone doesn't prove the
        // category.
        private fun catByte(cat: String): Byte = when (cat) {
            "desert" -> 0; "town" -> 1; "water_fuel" -> 2; "all" -> -1; else -> 3
        }

        @Synchronized
        private fun indexFor(entries: List<GazetteerPlace>): SearchIndex {
            // The cache is keyed by list identity, not content: an equal but different list
            // rebuilds the index, and alternating between two lists rebuilds it on every call.
            cachedIndex?.let { if (it.entriesRef === entries) return it }
            val buckets = HashMap<Int, IntBuf>(2048)
            val triBuckets = HashMap<Long, IntBuf>(12288)
            val unindexed = IntBuf()
            val flat = entries.toTypedArray()
            val cats = ByteArray(flat.size)
            for (id in flat.indices) {
                val e = flat[id]
                cats[id] = catByte(e.cat)
                val s = e.normalized
                // These ids go to [SearchIndex.unindexed] and are checked on every indexed search.
                if (s.isEmpty()) { unindexed.add(id); continue }   // no normalized text: unindexed fallback
                for (i in 0 until s.length - 1) {
                    val c1 = s[i]; val c2 = s[i + 1]
                    // Grams that span a space are never indexed; query tokens contain no spaces,
                    // so every gram the lookup builds can still be found.
                    if (c1 != ' ' && c2 != ' ') {
                        buckets.getOrPut((c1.code shl 16) or c2.code) { IntBuf() }.add(id)
                        // Same packing path the lookup uses: see triBuckets' KDoc.
                        if (i + 2 < s.length) {
                            val c3 = s[i + 2]
                            if (c3 != ' ') {
                                val tk = (c1.code.toLong() shl 32) or (c2.code.toLong() shl 16) or c3.code.toLong()
                                triBuckets.getOrPut(tk) { IntBuf() }.add(id)
                            }
                        }
                    }
                }
            }
            val map = HashMap<Int, IntArray>(buckets.size * 2)
            for ((k, v) in buckets) map[k] = v.toArray()
            val triMap = HashMap<Long, IntArray>(triBuckets.size * 2)
            for ((k, v) in triBuckets) triMap[k] = v.toArray()
            return SearchIndex(entries, flat, cats, map, triMap, unindexed.toArray()).also { cachedIndex = it }
        }
    }
}
