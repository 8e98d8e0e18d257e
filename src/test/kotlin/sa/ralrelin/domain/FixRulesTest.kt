/*
 * Tests the rules over location fixes at a fixed instant now. fix() stamps a Fix at here, age
 * milliseconds before now, so a negative age lies in the future. Each assertion moves one or two
 * inputs off favourable defaults to pin a threshold or a priority.
 */
package sa.ralrelin.domain

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fix, ExperienceState, LocationSelection and HeadingReference: the rules over location fixes. */
@RunWith(RobolectricTestRunner::class)
class FixRulesTest {
    private val now = 1_000_000L
    private val here = Coordinate(24.7, 46.7)

    private fun fix(age: Long = 0, accuracy: Float = 10f, course: Float? = 90f, speed: Float = 0f, point: Coordinate = here) =
        Fix(point, accuracy, now - age, course, speed, null)

    @Test fun freshUsesTheMonotonicClockThenReceiptThenFixTime() {
        // Fresh means at most 15 000 ms old by fix time; 15 001 is stale, and a time after now is
        // not fresh.
        assertTrue(fix(age = 15_000).fresh(now))
        assertFalse(fix(age = 15_001).fresh(now))
        assertFalse(fix(age = -1).fresh(now))
        // receivedAt outranks the fix time, so a fix timed 60 s ago but received 1 s ago is fresh.
        assertTrue(fix(age = 60_000).copy(receivedAt = now - 1_000).fresh(now))
        // elapsedRealtime is compared with SystemClock, not with now, and outranks both other
        // times. At 20 s old the fix is stale though its time is now; at 5 s old it is fresh
        // though its time is 60 s back.
        val clock = SystemClock.elapsedRealtime()
        assertFalse(fix().copy(elapsedRealtime = clock - 20_000).fresh(now))
        assertTrue(fix(age = 60_000).copy(elapsedRealtime = clock - 5_000).fresh(now))
    }

    @Test fun locationStateFollowsPriorityOrder() {
        fun state(precise: Boolean = true, coarse: Boolean = true, enabled: Boolean = true, failure: Boolean = false,
                  fix: Fix? = fix(), inside: Boolean = true, running: Boolean = true) =
            ExperienceState.location(precise, coarse, enabled, failure, fix, inside, now, running)
        // Each case pairs two failing inputs to show which state wins. The order is
        // approximate-only, services off, failure, paused, acquiring, outside coverage, stale,
        // then low accuracy.
        assertEquals(LocationState.APPROXIMATE_ONLY, state(precise = false, enabled = false))
        assertEquals(LocationState.PERMISSION_REQUIRED, state(precise = false, coarse = false))
        assertEquals(LocationState.SERVICES_OFF, state(enabled = false, failure = true))
        assertEquals(LocationState.SERVICE_FAILURE, state(failure = true, running = false))
        assertEquals(LocationState.PAUSED, state(running = false, fix = null))
        assertEquals(LocationState.ACQUIRING, state(fix = null, inside = false))
        assertEquals(LocationState.OUTSIDE_COVERAGE, state(inside = false, fix = fix(age = 20_000)))
        assertEquals(LocationState.STALE, state(fix = fix(age = 20_000, accuracy = 80f)))
        // Accuracy 50 is still usable, and 50.5 is low.
        assertEquals(LocationState.LOW_ACCURACY, state(fix = fix(accuracy = 50.5f)))
        assertEquals(LocationState.USABLE, state(fix = fix(accuracy = 50f)))
    }

    @Test fun captureWindowIsInclusiveAndBackwardClockIsAGap() {
        assertEquals(CaptureState.FAILED, ExperienceState.capture(null, now, failed = true, running = false))
        assertEquals(CaptureState.PAUSED, ExperienceState.capture(now, now, running = false))
        assertEquals(CaptureState.WAITING, ExperienceState.capture(null, now))
        // A last point 15 000 ms old still counts as capturing; one more millisecond, or a point
        // timed after now, is a gap.
        assertEquals(CaptureState.CAPTURING, ExperienceState.capture(now - 15_000, now))
        assertEquals(CaptureState.GAP, ExperienceState.capture(now - 15_001, now))
        assertEquals(CaptureState.GAP, ExperienceState.capture(now + 1, now))
    }

    @Test fun arrivalNeedsAUsableFixWithin25Metres() {
        // Dividing by 111 195.08 turns 24 and 26 metres into degrees of latitude, placing near and
        // far either side of 25 m north of here.
        val near = Coordinate(here.lat + 24.0 / 111_195.08, here.lon)
        val far = Coordinate(here.lat + 26.0 / 111_195.08, here.lon)
        assertTrue(ExperienceState.arrivalCandidate(fix(accuracy = 25f), near, now))
        // Accuracy must be at most 25, and a 16 s old fix is refused even when near.
        assertFalse(ExperienceState.arrivalCandidate(fix(accuracy = 25.5f), near, now))
        assertFalse(ExperienceState.arrivalCandidate(fix(), far, now))
        assertFalse(ExperienceState.arrivalCandidate(fix(age = 16_000), near, now))
    }

    @Test fun resolvedLayerFallsBackOffline() {
        assertEquals("satellite", ExperienceState.resolvedLayer("satellite", online = true, hasOfflinePackages = true))
        // Offline, satellite falls back to offline packages when there are any, else to desert. An
        // explicit offline choice is kept even online without packages, and an unknown layer
        // becomes desert.
        assertEquals("desert", ExperienceState.resolvedLayer("satellite", online = false, hasOfflinePackages = false))
        assertEquals("offline", ExperienceState.resolvedLayer("satellite", online = false, hasOfflinePackages = true))
        assertEquals("desert", ExperienceState.resolvedLayer("desert", online = true, hasOfflinePackages = true))
        assertEquals("offline", ExperienceState.resolvedLayer("offline", online = true, hasOfflinePackages = false))
        assertEquals("desert", ExperienceState.resolvedLayer("terrain", online = true, hasOfflinePackages = false))
    }

    @Test fun selectionKeepsTheNewerUsableFix() {
        val previous = fix(age = 5_000)
        val newer = fix(age = 1_000)
        // assertSame requires the very instance back. A newer usable fix replaces the previous
        // one; an older, future or accuracy-80 fix does not, unless the previous fix is 20 s old.
        assertSame(newer, LocationSelection.accept(null, newer, now))
        assertSame(newer, LocationSelection.accept(previous, newer, now))
        assertSame(previous, LocationSelection.accept(previous, fix(age = 6_000), now))
        assertSame(previous, LocationSelection.accept(previous, fix(age = -1), now))
        assertSame(previous, LocationSelection.accept(previous, fix(age = 1_000, accuracy = 80f), now))
        val inaccurate = fix(age = 1_000, accuracy = 80f)
        assertSame(inaccurate, LocationSelection.accept(fix(age = 20_000), inaccurate, now))
    }

    @Test fun headingSwitchesWithHysteresis() {
        val heading = HeadingReference()
        // Speed 3 with a course picks course 90 over compass 10. GPS holds at 1.5, drops below it,
        // and 2.9 does not bring it back.
        assertEquals(90.0, heading.select(fix(speed = 3f), 10.0, now)!!, 0.0)
        assertTrue(heading.isGpsHeading)
        assertEquals(90.0, heading.select(fix(speed = 1.5f), 10.0, now)!!, 0.0)
        assertEquals(10.0, heading.select(fix(speed = 1.49f), 10.0, now)!!, 0.0)
        assertEquals(10.0, heading.select(fix(speed = 2.9f), 10.0, now)!!, 0.0)
        assertFalse(heading.isGpsHeading)
        // A speed-5 select with a course precedes each fallback case. A missing course or a 16 s
        // old fix gives the compass, and no fix with no compass gives null.
        heading.select(fix(speed = 5f), 10.0, now)
        assertEquals(10.0, heading.select(fix(speed = 5f, course = null), 10.0, now)!!, 0.0)
        heading.select(fix(speed = 5f), 10.0, now)
        assertEquals(10.0, heading.select(fix(speed = 5f, age = 16_000), 10.0, now)!!, 0.0)
        heading.select(fix(speed = 5f), 10.0, now)
        assertNull(heading.select(null, null, now))
    }
}
