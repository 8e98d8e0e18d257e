package sa.ralrelin.domain

/** Coordinate display/input formats.
 * parts = the axis field count (1 DD, 2 DDM, 3 DMS). */
enum class CoordinateFormat(val parts: Int) { DD(1), DDM(2), DMS(3) }
