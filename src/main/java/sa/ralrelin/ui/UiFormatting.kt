package sa.ralrelin.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.core.text.BidiFormatter
import java.util.Locale
import sa.ralrelin.R
import sa.ralrelin.data.Region
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Geo

/**
 * Tabular digits keep changing numbers from shifting width.
 */
internal val tabularTextStyle = TextStyle(fontFeatureSettings = "tnum")

/** أرقام لاتينية مع وحدات عربية مختصرة (س/د/ث) في الواجهة العربية. */
internal fun durationText(millis: Long, ar: Boolean): String {
    // Negatives clamp to 0; 3,725,900 ms gives 1h 2m 5s.
    val seconds = millis.coerceAtLeast(0L) / 1000L
    val h = seconds / 3600L
    val m = (seconds % 3600L) / 60L
    val s = seconds % 60L
    return if (ar) {
        when {
            h > 0L -> "$h س $m د $s ث"
            m > 0L -> "$m د $s ث"
            else -> "$s ث"
        }
    } else {
        when {
            h > 0L -> "${h}h ${m}m ${s}s"
            m > 0L -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }
}

/** عداد تسجيل بأرقام إنجليزية (Locale.US) في الواجهة العربية أيضاً. */
internal fun recordingTimerText(seconds: Long): String {
    val safeSeconds = seconds.coerceAtLeast(0L)
    val hours = safeSeconds / 3600L
    val minutes = (safeSeconds % 3600L) / 60L
    val remainingSeconds = safeSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(Locale.US, hours, minutes, remainingSeconds)
    } else {
        "%02d:%02d".format(Locale.US, minutes, remainingSeconds)
    }
}

internal fun storageSizeText(megabytes: Long, ar: Boolean): String {
    val safe = megabytes.coerceAtLeast(0L)
    // For example, 1536 MB shows as 1.5 GB; Locale.US keeps a dot decimal.
    return if (safe >= 1024L) {
        "${"%.1f".format(Locale.US, safe / 1024.0)} ${localized(ar, R.string.ui_unit_gb)}"
    } else {
        "$safe ${localized(ar, R.string.ui_unit_mb)}"
    }
}

/**
 * يُراكم الفرق الأقصر من [Geo.angle] فوق الزاوية المتصلة السابقة، فلا يقفز السهم عند عبور الشمال.
 */
internal fun unwrapAngle(previousContinuous: Float?, targetDeg: Double): Float =
    when {
        // A non-finite target keeps the last angle, or 0 when there is none.
        !targetDeg.isFinite() -> previousContinuous ?: 0f
        previousContinuous == null || !previousContinuous.isFinite() -> targetDeg.toFloat()
        else -> (previousContinuous + Geo.angle(targetDeg, previousContinuous.toDouble())).toFloat()
    }

@Composable
internal fun rememberShortestAngle(
    targetDeg: Double,
    label: String,
): Float {
    // Kept across recompositions; NaN fields mean no target has been seen yet.
    val tracker = remember { ShortestAngleState() }
    // Only a new target moves the continuous angle, so recomposition does not reapply the delta;
    // the initial NaN never matches.
    if (tracker.lastTarget != targetDeg) {
        tracker.continuous =
            if (tracker.continuous.isNaN()) unwrapAngle(null, targetDeg) else unwrapAngle(tracker.continuous, targetDeg)
        tracker.lastTarget = targetDeg
    }
    val animated by animateFloatAsState(
        targetValue = tracker.continuous,
        animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
        label = label,
    )
    return animated
}

private class ShortestAngleState {
    var continuous: Float = Float.NaN
    var lastTarget: Double = Double.NaN
}

/** "850 m" below a kilometre, else "12.4 km"; Western digits in both languages. */
internal fun distanceText(metres: Double, ar: Boolean): String =
    if (metres < 1000.0) "${"%.0f".format(Locale.US, metres)} ${localized(ar, R.string.unit_m)}"
    else "${"%.1f".format(Locale.US, metres / 1000.0)} ${localized(ar, R.string.unit_km)}"

/** "24.713600, 46.675300": latitude first, six decimals. */
internal fun coordinates(point: Coordinate): String = "%.6f, %.6f".format(Locale.US, point.lat, point.lon)

internal fun regionName(region: Region, ar: Boolean): String = if (ar) region.arabic else region.name

/** The region's bounds as one line, e.g. "22.1–26.9° N · 42.9–49.2° E". */
internal fun regionCoverage(region: Region, ar: Boolean): String = region.bounds.let { (w, s, e, n) ->
    "%.1f–%.1f° %s · %.1f–%.1f° %s".format(
        Locale.US, s, n, localized(ar, R.string.cardinal_n), w, e, localized(ar, R.string.cardinal_e),
    ).asDirectional(ar)
}

/** Isolates the text so mixed names and numbers keep their order inside the other language. */
internal fun String.asDirectional(ar: Boolean): String = BidiFormatter.getInstance(ar).unicodeWrap(this)

/** Estimated map size when the catalogue has none: about 8 MiB per square degree of bounds. */
internal val Region.bytes: Long
    get() = bounds.let { (w, s, e, n) -> ((e - w) * (n - s) * (8L shl 20)).toLong().coerceAtLeast(0L) }
