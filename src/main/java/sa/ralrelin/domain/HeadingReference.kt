/*
 * Uses the fix course from speed 3 until speed falls under 1.5 or the fix turns unusable, else the
 * compass.
 */
package sa.ralrelin.domain

class HeadingReference {
  private var driving = false
  val isGpsHeading get() = driving

  fun select(fix: Fix?, compass: Double?, now: Long): Double? {
    if (fix == null || !fix.usable(now) || fix.course == null) driving = false
    else if (fix.speed >= 3.0f) driving = true
    else if (fix.speed < 1.5f) driving = false
    return if (driving) fix?.course?.toDouble() else compass
  }
}
