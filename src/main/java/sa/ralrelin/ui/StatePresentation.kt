/*
 * Maps location, road and capture states to display strings by passing the `ar` flag and a string
 * resource id to `localized`, and draws the location status pill. `LocationBanner` turns a
 * `LocationState` into three things: a short tone label, one of three colour tiers (critical,
 * warning or neutral), and a GPS icon. It shows these inside a clickable `Surface` whose merged
 * semantics expose the tone label as the description and the longer `locationText` wording as the
 * state. Tapping the pill, through touch or an accessibility action, calls `onStatus`.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.GpsNotFixed
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalTextStyle
import sa.ralrelin.R
import sa.ralrelin.domain.CaptureState
import sa.ralrelin.domain.LocationState
import sa.ralrelin.domain.RoadState

/**
 * This `when` is an expression over the enum with no `else`, so adding a `LocationState` value
 * stops compilation until it gets a string here. `LocationBanner` uses this longer wording as the
 * pill's state description.
 */
fun locationText(state: LocationState, ar: Boolean): String = when (state) {
    LocationState.PERMISSION_REQUIRED -> localized(ar, R.string.ui_precise_location_required_for_guidance_and_recor_162)
    LocationState.APPROXIMATE_ONLY -> localized(ar, R.string.ui_approximate_location_only_enable_precise_locatio_163)
    LocationState.SERVICES_OFF -> localized(ar, R.string.ui_location_services_are_off_164)
    LocationState.PAUSED -> localized(ar, R.string.location_paused)
    LocationState.ACQUIRING -> localized(ar, R.string.ui_acquiring_gps_guidance_needs_a_usable_fix_165)
    LocationState.USABLE -> localized(ar, R.string.ui_gps_current_166)
    LocationState.LOW_ACCURACY -> localized(ar, R.string.revamp_fix_quality)
    LocationState.STALE -> localized(ar, R.string.ui_last_known_position_guidance_paused_until_gps_re_167)
    LocationState.OUTSIDE_COVERAGE -> localized(ar, R.string.ui_outside_saudi_coverage_guidance_and_capture_unav_168)
    LocationState.SERVICE_FAILURE -> localized(ar, R.string.ui_location_service_failed_retry_location_169)
}

/**
 * This mapping is exhaustive over `RoadState` with no `else`, so a new enum value must be given a
 * string here before the code compiles.
 */
fun roadText(state: RoadState, ar: Boolean): String = when (state) {
    RoadState.SELECTED -> localized(ar, R.string.ui_destination_selected_start_online_road_navigatio_170)
    RoadState.WAITING_FOR_LOCATION -> localized(ar, R.string.ui_waiting_for_usable_gps_before_calculating_171)
    RoadState.CALCULATING -> localized(ar, R.string.ui_calculating_road_route_172)
    RoadState.GUIDING -> localized(ar, R.string.ui_road_guidance_active_173)
    RoadState.REROUTING -> localized(ar, R.string.ui_rerouting_updating_the_online_route_174)
    RoadState.STOPPED_OFFLINE -> localized(ar, R.string.ui_road_guidance_stopped_reconnect_then_restart_175)
    RoadState.FAILED -> localized(ar, R.string.ui_route_failed_retry_online_176)
    RoadState.ARRIVED -> localized(ar, R.string.ui_arrived_road_guidance_ended_177)
}

/**
 * This mapping is exhaustive over `CaptureState`. Each of the five values maps to exactly one
 * resource, chosen by the `ar` flag.
 */
fun captureText(state: CaptureState, ar: Boolean): String = when (state) {
    CaptureState.PAUSED -> localized(ar, R.string.capture_paused)
    CaptureState.FAILED -> localized(ar, R.string.capture_write_failed)
    CaptureState.WAITING -> localized(ar, R.string.ui_waiting_for_gps_no_points_saved_yet_178)
    CaptureState.GAP -> localized(ar, R.string.ui_gps_lost_recording_will_resume_179)
    CaptureState.CAPTURING -> localized(ar, R.string.ui_saving_gps_points_180)
}

/**
 * Tappable location status pill. The whole 48 dp+ pill is the control.
 */
@Composable
fun LocationBanner(state: LocationState, ar: Boolean, age: Long?, command: (String) -> Unit, onStatus: () -> Unit) {
    // The short label shown in the pill. It also becomes the spoken content description. PAUSED,
    // ACQUIRING and OUTSIDE_COVERAGE fall through to the waiting label. Because of the `else`, a
    // new enum value would also get the waiting label silently instead of failing to compile.
    val tone = when (state) {
        LocationState.SERVICES_OFF -> localized(ar, R.string.ui_location_services_are_off_164)
        LocationState.PERMISSION_REQUIRED,
        LocationState.APPROXIMATE_ONLY -> localized(ar, R.string.ui_enable_precise_location_182)
        LocationState.USABLE -> localized(ar, R.string.revamp_gps_good)
        LocationState.LOW_ACCURACY -> localized(ar, R.string.revamp_gps_weak)
        LocationState.STALE -> localized(ar, R.string.revamp_gps_stale)
        LocationState.SERVICE_FAILURE -> localized(ar, R.string.ui_retry_location_184)
        else -> localized(ar, R.string.revamp_gps_wait)
    }
    // The critical and warning lists do not overlap. ACQUIRING and USABLE are in neither list, so
    // they take the neutral paper/forest colours. For example, STALE is in `warn` only, which
    // gives an amber background and brown text with the stale label.
    val critical = state in listOf(
        LocationState.SERVICES_OFF, LocationState.PERMISSION_REQUIRED,
        LocationState.APPROXIMATE_ONLY, LocationState.SERVICE_FAILURE)
    val warn = state in listOf(
        LocationState.LOW_ACCURACY, LocationState.STALE,
        LocationState.OUTSIDE_COVERAGE, LocationState.PAUSED)
    // Each of the three colour `when`s checks `critical` before `warn`. Background, border and
    // foreground therefore always come from the same tier.
    val bg = when {
        critical -> Color(0xFFFEE2E2)
        warn -> Color(0xFFFEF3C7)
        else -> paper
    }
    val border = when {
        critical -> Color(0xFFFCA5A5)
        warn -> Color(0xFFF59E0B).copy(alpha = 0.55f)
        else -> forest.copy(alpha = 0.14f)
    }
    val fg = when {
        critical -> Color(0xFF991B1B)
        warn -> Color(0xFF92400E)
        else -> forest
    }
    // The chevron points forward: right in LTR, left in RTL.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // When `state` or `ar` changes, the keyed block is composed as a new group rather than updated
    // in place. Anything remembered inside it is dropped.
    key(state, ar) {
        Surface(
            onClick = onStatus,
            modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription = tone
                stateDescription = locationText(state, ar)
                role = Role.Button
                // Polite live-region mode asks accessibility services to announce changes to this
                // node without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
                onClick(label = localized(ar, R.string.ui_location_details_185)) {
                    onStatus()
                    true
                }
            },
            shape = RoundedCornerShape(14.dp), color = bg,
            border = BorderStroke(1.dp, border), shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only USABLE shows the fixed-GPS icon; every other state, LOW_ACCURACY included,
                // shows the not-fixed icon. The description is null because the merged semantics
                // already carry the text.
                Icon(
                    imageVector = if (state == LocationState.USABLE) Icons.Outlined.GpsFixed else Icons.Outlined.GpsNotFixed,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = fg,
                )
                // Text direction follows the `ar` flag, not the layout direction. Arabic labels
                // therefore render right-to-left even inside a left-to-right layout.
                Text(
                    text = tone,
                    color = fg,
                    fontSize = UiType.status,
                    fontWeight = FontWeight.Medium,
                    style = LocalTextStyle.current.copy(
                        textDirection = if (ar) TextDirection.Rtl else TextDirection.Ltr),
                )
                // The chevron is chosen from the `rtl` layout direction, not from `ar`. The arrow
                // can therefore point a different way from the text direction when the two
                // disagree.
                Icon(
                    imageVector = if (rtl) Icons.Outlined.ChevronLeft else Icons.Outlined.ChevronRight,
                    contentDescription = null, modifier = Modifier.size(16.dp),
                    tint = fg.copy(alpha = 0.65f),
                )
            }
        }
    }
}
