/*
 * Draws all of the map's images in code onto ARGB_8888 bitmaps and registers each one on a
 * MapLibre Style.Builder under a fixed string id. registerDesertSprites clamps the density once
 * and passes it to every builder function, so all geometry is written in units that are multiplied
 * by d. Most POI badges start from badgeCanvas, which returns a bitmap that already holds the disc
 * or rounded square, together with a canvas for drawing the glyph on top. The peak and default
 * markers build their own bitmaps. Nothing is cached, so each call allocates fresh bitmaps.
 */
package sa.ralrelin.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.maplibre.android.maps.Style
import kotlin.math.roundToInt

/**
 * Map iconography generated in code (no raster assets): sand and sabkha
 * pattern tiles for the terrain backdrop, a road shield and the POI badges.
 */

private val SAND_DOT = Color.argb(65, 178, 144, 88)
/**
 * Same RGB as SAND_DOT with a lower alpha, so the ripples read fainter than the stipple dots.
 */
private val SAND_RIPPLE = Color.argb(45, 178, 144, 88)
private val SABKHA_BASE = Color.rgb(222, 226, 214)
private val SABKHA_CRACK = Color.argb(120, 142, 134, 114)
private val CREAM = Color.rgb(250, 245, 236)

/** Registers all sprites on the given style builder. */
fun registerDesertSprites(builder: Style.Builder, density: Float) {
    // Clamping keeps the images between 1x and 3x: a density of 0.75 draws at 1x and a density of
    // 4 at 3x, which caps the sand tile at 144 px.
    val d = density.coerceIn(1f, 3f)
    // These ids are the names that style layers must use to refer to the images.
    builder.withImage("desert-sand-pattern", sandPatternBitmap(d))
    builder.withImage("desert-sabkha-pattern", sabkhaPatternBitmap(d))
    builder.withImage("road-shield", roadShieldBitmap(d))
    builder.withImage("poi-well", poiWellBitmap(d))
    builder.withImage("poi-fuel", poiFuelBitmap(d))
    builder.withImage("poi-peak", poiPeakBitmap(d))
    builder.withImage("poi-camp", poiCampBitmap(d))
    builder.withImage("poi-tower", poiTowerBitmap(d))
    builder.withImage("poi-mosque", poiMosqueBitmap(d))
    builder.withImage("poi-default", poiDefaultBitmap(d))
}

/** Fill-pattern tile: stippled dots plus faint wind ripples. */
private fun sandPatternBitmap(d: Float): Bitmap {
    // The tile edge is 48 units rounded to whole pixels, e.g. 72 px at d=1.5; positions below are
    // fractions of size, so the layout scales with it.
    val size = (48 * d).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SAND_DOT; style = Paint.Style.FILL }
    val ripple = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SAND_RIPPLE
        style = Paint.Style.STROKE
        strokeWidth = 1.1f * d
        strokeCap = Paint.Cap.ROUND
    }
    // Each triple is (x fraction, y fraction, radius in units); the largest radius is 1 unit and
    // the nearest dot is 0.12 of the tile from an edge, so no circle is cut where tiles meet.
    listOf(
        Triple(0.18f, 0.22f, 1.0f), Triple(0.68f, 0.16f, 0.8f),
        Triple(0.42f, 0.62f, 1.0f), Triple(0.84f, 0.72f, 0.9f),
        Triple(0.12f, 0.82f, 0.8f),
    ).forEach { (x, y, r) -> c.drawCircle(size * x, size * y, r * d, dot) }
    c.drawPath(
        Path().apply {
            moveTo(size * 0.08f, size * 0.40f)
            quadTo(size * 0.26f, size * 0.34f, size * 0.44f, size * 0.40f)
            // The second moveTo starts a new subpath, so the two ripples are not joined by a
            // straight segment.
            moveTo(size * 0.54f, size * 0.88f)
            quadTo(size * 0.72f, size * 0.82f, size * 0.90f, size * 0.88f)
        }, ripple
    )
    return bmp
}

/** Fill-pattern tile for the sabkha salt flats: light base, diagonal hatch and salt specks. */
private fun sabkhaPatternBitmap(d: Float): Bitmap {
    // The tile is 24 units, half the sand tile, so the hatch repeats twice as densely.
    val size = (24 * d).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(SABKHA_BASE)
    val crack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SABKHA_CRACK; style = Paint.Style.STROKE; strokeWidth = 1.2f * d
    }
    // Offset diagonal lines so the hatch tiles seamlessly.
    c.drawLine(0f, size.toFloat(), size.toFloat(), 0f, crack)
    // The main diagonal lies on x+y=size, while these lie on x+y=0 and x+y=2*size and touch the
    // top-left and bottom-right corners. The stroke width that spills past one tile's corner is
    // therefore also drawn in the matching corner, keeping the seams continuous.
    c.drawLine(-size * 0.5f, size * 0.5f, size * 0.5f, -size * 0.5f, crack)
    c.drawLine(size * 0.5f, size * 1.5f, size * 1.5f, size * 0.5f, crack)
    val salt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(130, 250, 248, 240); style = Paint.Style.FILL }
    c.drawCircle(size * 0.30f, size * 0.30f, 1.0f * d, salt)
    c.drawCircle(size * 0.78f, size * 0.72f, 1.0f * d, salt)
    return bmp
}

/** Dark-green shield with cream rim for route numbers. */
private fun roadShieldBitmap(d: Float): Bitmap {
    // At d=1 the shield is 28 x 20 px; the 1.5-unit inset keeps the 1.6-unit rim, which is centred
    // on the rect edge, inside the bitmap.
    val w = (28 * d).roundToInt()
    val h = (20 * d).roundToInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val rect = RectF(1.5f * d, 1.5f * d, w - 1.5f * d, h - 1.5f * d)
    c.drawRoundRect(rect, 4.5f * d, 4.5f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(22, 62, 53); style = Paint.Style.FILL
    })
    // The stroke is drawn after the fill with the same rect and radii, so the cream rim covers the
    // fill's antialiased edge.
    c.drawRoundRect(rect, 4.5f * d, 4.5f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CREAM; style = Paint.Style.STROKE; strokeWidth = 1.6f * d
    })
    return bmp
}

/**
 * Sets the colour, stroke style, width and round caps and joins on the receiver, then returns that
 * same Paint so it can be chained after construction.
 */
private fun Paint.stroke(color: Int, width: Float): Paint =
    apply { this.color = color; style = Paint.Style.STROKE; strokeWidth = width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

/** Badge base: colored disc or rounded square with cream rim; the glyph is drawn in white. */
private fun badgeCanvas(d: Float, discColor: Int, roundedRect: Boolean = false): Pair<Bitmap, Canvas> {
    val size = (22 * d).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = discColor; style = Paint.Style.FILL }
    val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CREAM; style = Paint.Style.STROKE; strokeWidth = 1.8f * d }
    if (roundedRect) {
        val r = RectF(2f * d, 2f * d, size - 2f * d, size - 2f * d)
        c.drawRoundRect(r, 4.5f * d, 4.5f * d, disc)
        c.drawRoundRect(r, 4.5f * d, 4.5f * d, rim)
    } else {
        val cx = size / 2f
        // The radius subtracts the whole rim width; at d=1 the circle is 9.2 px and the stroke
        // reaches 10.1 px, inside the 11 px half-size.
        val radius = size / 2f - 1.8f * d
        c.drawCircle(cx, cx, radius, disc)
        c.drawCircle(cx, cx, radius, rim)
    }
    // The canvas still draws into bmp, so the caller's glyph lands on the badge.
    return bmp to c
}

/**
 * Returns a new Paint on each call, so no glyph shares mutable paint state with another.
 */
private fun whiteFill(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }

/** Water well — white drop on a teal disc. */
private fun poiWellBitmap(d: Float): Bitmap {
    val (bmp, c) = badgeCanvas(d, Color.rgb(21, 101, 130))
    val cx = bmp.width / 2f; val cy = bmp.height / 2f
    // Two mirrored cubics run from the top point at cy-5.2 down to cy+5.0 and back, making the
    // drop symmetric about cx.
    val drop = Path().apply {
        moveTo(cx, cy - 5.2f * d)
        cubicTo(cx + 4.2f * d, cy - 0.5f * d, cx + 4.4f * d, cy + 4.6f * d, cx, cy + 5.0f * d)
        cubicTo(cx - 4.4f * d, cy + 4.6f * d, cx - 4.2f * d, cy - 0.5f * d, cx, cy - 5.2f * d)
        close()
    }
    c.drawPath(drop, whiteFill())
    return bmp
}

/** Fuel — pump body with nozzle arm on a clay-red rounded square. */
private fun poiFuelBitmap(d: Float): Bitmap {
    val (bmp, c) = badgeCanvas(d, Color.rgb(184, 66, 27), true)
    val cx = bmp.width / 2f; val cy = bmp.height / 2f
    // The pump body sits left of centre, from cx-4.2 to cx+1.8, which leaves room for the nozzle
    // arm that starts at its right edge.
    c.drawRoundRect(RectF(cx - 4.2f * d, cy - 4.5f * d, cx + 1.8f * d, cy + 4.8f * d), 1.2f * d, 1.2f * d, whiteFill())
    // This open path runs out from the body's right edge, down, and back; it is stroked, not
    // filled.
    c.drawPath(Path().apply {
        moveTo(cx + 1.8f * d, cy - 2.2f * d)
        lineTo(cx + 4.4f * d, cy - 0.8f * d)
        lineTo(cx + 4.4f * d, cy + 3.6f * d)
        lineTo(cx + 1.8f * d, cy + 3.6f * d)
    }, Paint(Paint.ANTI_ALIAS_FLAG).stroke(Color.WHITE, 1.6f * d))
    return bmp
}

/** Peak — brown triangle with a cream outline. */
private fun poiPeakBitmap(d: Float): Bitmap {
    // There is no badgeCanvas background here, but the bitmap has the same 22-unit size.
    val size = (22 * d).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = size / 2f; val cy = size / 2f
    // The triangle reaches 7 units sideways and 6.5 up from centre; with half the 1.6 stroke
    // added, it stays inside the 11-unit half-size.
    val tri = Path().apply { moveTo(cx, cy - 6.5f * d); lineTo(cx + 7f * d, cy + 6f * d); lineTo(cx - 7f * d, cy + 6f * d); close() }
    c.drawPath(tri, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(107, 68, 35); style = Paint.Style.FILL })
    c.drawPath(tri, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CREAM; style = Paint.Style.STROKE; strokeWidth = 1.6f * d; strokeJoin = Paint.Join.ROUND })
    return bmp
}

/** Camp — forest-green disc with a tent triangle. */
private fun poiCampBitmap(d: Float): Bitmap {
    val (bmp, c) = badgeCanvas(d, Color.rgb(31, 110, 67))
    val cx = bmp.width / 2f; val cy = bmp.height / 2f
    // The tent is a smaller triangle filled white over the badge.
    c.drawPath(Path().apply { moveTo(cx, cy - 4.6f * d); lineTo(cx + 5.2f * d, cy + 4.2f * d); lineTo(cx - 5.2f * d, cy + 4.2f * d); close() }, whiteFill())
    return bmp
}

/** Transmission tower — mast glyph, graphite disc. */
private fun poiTowerBitmap(d: Float): Bitmap {
    val (bmp, c) = badgeCanvas(d, Color.rgb(75, 62, 51))
    val cx = bmp.width / 2f; val cy = bmp.height / 2f
    val mast = Path().apply {
        // Three subpaths make two legs from a shared apex and a crossbar at cy+1; the round caps
        // from stroke() soften their ends.
        moveTo(cx, cy - 5.2f * d); lineTo(cx - 3.4f * d, cy + 5f * d)
        moveTo(cx, cy - 5.2f * d); lineTo(cx + 3.4f * d, cy + 5f * d)
        moveTo(cx - 2.2f * d, cy + 1f * d); lineTo(cx + 2.2f * d, cy + 1f * d)
    }
    c.drawPath(mast, Paint(Paint.ANTI_ALIAS_FLAG).stroke(Color.WHITE, 1.6f * d))
    return bmp
}

/** Mosque — dome and spire on a dark-green disc. */
private fun poiMosqueBitmap(d: Float): Bitmap {
    val (bmp, c) = badgeCanvas(d, Color.rgb(22, 62, 53))
    val cx = bmp.width / 2f; val cy = bmp.height / 2f
    val dome = Path().apply {
        // The arc sweeps from 180 through 270 to 360 degrees, tracing the upper half of an ellipse
        // centred at cy+0.5; the lines then drop it to a flat base at cy+4.5.
        addArc(RectF(cx - 4.5f * d, cy - 3.5f * d, cx + 4.5f * d, cy + 4.5f * d), 180f, 180f)
        lineTo(cx + 4.5f * d, cy + 4.5f * d)
        lineTo(cx - 4.5f * d, cy + 4.5f * d)
        close()
    }
    c.drawPath(dome, whiteFill())
    // The spire ends at cy-3.4, just below the dome's top at cy-3.5, so the two overlap and no gap
    // shows.
    c.drawLine(cx, cy - 5.6f * d, cx, cy - 3.4f * d, Paint(Paint.ANTI_ALIAS_FLAG).stroke(Color.WHITE, 1.6f * d))
    return bmp
}

/** Fallback marker for unmapped POI classes: small dark dot with a cream rim. */
private fun poiDefaultBitmap(d: Float): Bitmap {
    // The radius of 4.2 plus half of the 1.5 stroke reaches 4.95 units, inside the 7-unit
    // half-size.
    val size = (14 * d).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = size / 2f
    c.drawCircle(cx, cx, 4.2f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(54, 67, 59); style = Paint.Style.FILL })
    c.drawCircle(cx, cx, 4.2f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CREAM; style = Paint.Style.STROKE; strokeWidth = 1.5f * d })
    return bmp
}
