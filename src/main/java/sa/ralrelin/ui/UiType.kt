/*
 * Four fixed sp text sizes for the UI, from 14 for status text up to 28 for distances.
 */
package sa.ralrelin.ui

import androidx.compose.ui.unit.sp

private const val STATUS_SP = 14
private const val BODY_SP = 16
private const val HEADING_SP = 20
private const val DISTANCE_SP = 28

/** مقياس الخطوط الدلالي، 14–28sp. */
internal object UiType {
    val status = STATUS_SP.sp
    val body = BODY_SP.sp
    val Heading = HEADING_SP.sp
    val Distance = DISTANCE_SP.sp
}
