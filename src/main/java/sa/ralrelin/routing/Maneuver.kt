package sa.ralrelin.routing

/** One turn-by-turn step; English and Arabic text default to [instruction]. */
data class Maneuver(
    val instruction: String,
    val index: Int,
    val english: String = instruction,
    val arabic: String = instruction
) {
    /**
     * Unset translations fall back to instruction through the constructor defaults.
     */
    fun text(ar: Boolean) = if (ar) arabic else english
}
