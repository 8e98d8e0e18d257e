/*
 * Holds a parsed point and the format it was read in.
 */
package sa.ralrelin.domain

data class ParsedCoordinate(val point: Coordinate, val format: CoordinateFormat)
