/*
 * Judges one location reading usable when its accuracy is within 0 to 50 and its age is 0 to 15
 * seconds.
 */
package sa.ralrelin.domain

import android.os.SystemClock

/** A location fix. Its age uses the monotonic clock when [elapsedRealtime] is known. */
data class Fix(
  val point: Coordinate, val accuracy: Float, val time: Long, val course: Float?, val speed: Float,
  val altitude: Double?, val receivedAt: Long? = null, val elapsedRealtime: Long? = null
) {
  /**
   * With elapsedRealtime set, now is ignored; otherwise age counts from receivedAt, else time.
   */
  fun age(now: Long = System.currentTimeMillis()): Long = elapsedRealtime?.let {
    SystemClock.elapsedRealtime() - it
  } ?: (now - (receivedAt ?: time))

  fun fresh(now: Long = System.currentTimeMillis()): Boolean {
    // A negative age fails.
    val age = age(now); return age in 0..15_000
  }

  fun accurate(): Boolean = accuracy.isFinite() && accuracy in 0f..50f
  fun usable(now: Long = System.currentTimeMillis()): Boolean = accurate() && fresh(now)
}
