/*
 * Three-way coverage classification: full, partial or absent.
 */
package sa.ralrelin.domain

enum class AreaCoverage {
    FULL,
    PARTIAL,
    ABSENT,
}
