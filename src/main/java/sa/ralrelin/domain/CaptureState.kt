/*
 * Enumerates the five states a capture can be reported in.
 */
package sa.ralrelin.domain

enum class CaptureState {
    WAITING,
    CAPTURING,
    GAP,
    FAILED,
    PAUSED,
}
