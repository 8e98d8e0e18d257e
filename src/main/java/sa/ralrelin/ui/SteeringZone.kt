package sa.ralrelin.ui

/** Coarse steering zones. */
enum class SteeringZone { WAITING, ON_TARGET, MILD_STEER, SHARP_STEER, TURN_AROUND }
