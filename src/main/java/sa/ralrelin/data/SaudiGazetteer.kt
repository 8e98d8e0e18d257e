package sa.ralrelin.data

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
