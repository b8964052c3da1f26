/*
 * Draws the enhance screen's keys with Compose. Look keys map an Enhancement to a Glyph through
 * glyphFor, and GlyphView shows either drawable artwork from glyphArt or, when that returns null,
 * vector art painted by drawGlyph using the page and star helpers. Adjust keys stack a faint track
 * ring, a copper progress arc and a glyph. They turn drags, taps and double-taps into onChange,
 * onActive, onCommit and onTap calls, and expose the value to accessibility through progress
 * semantics.
 */
package ma.solutions99.fieldscan.next.ui.enhance

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.theme.Copper
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Enhance studio keys: look keys drawn as pictograms of the treatment they
 * apply, and circular adjust keys with a copper progress ring.
 */

// ── Pictogram look keys ───────────────────────────────────────────────────────

private val Ink = Color(0xFF2A241E)
/**
 * The first and last entries are equal, so the sweep gradient in the HUE glyph meets itself
 * without a seam; the VIVID rays index only the first five.
 */
private val Wheel = listOf(
    Color(0xFFE53935), Color(0xFFFDD835), Color(0xFF43A047), Color(0xFF1E88E5),
    Color(0xFF8E24AA), Color(0xFFE53935)
)
/**
 * Same closed-loop layout as Wheel; CLEAN uses its first three entries as the page's colour
 * blocks.
 */
private val Pastel = listOf(
    Color(0xFFF2A3A0), Color(0xFFF7E7A1), Color(0xFFA9D8AC),
    Color(0xFFA2C8F0), Color(0xFFD1A9DE), Color(0xFFF2A3A0)
)

/**
 * Drawable artwork for a glyph, or null where the drawn pictogram below is
 * used instead.
 */
fun glyphArt(g: Glyph): Int? = when (g) {
    Glyph.ORIGINAL -> R.drawable.en_look_original
    Glyph.CLEAN -> R.drawable.en_look_clean
    Glyph.GRAY -> R.drawable.en_look_grayscale
    Glyph.BW -> R.drawable.en_look_bw
    Glyph.VIVID -> R.drawable.en_look_vivid
    Glyph.BRIGHTNESS -> R.drawable.en_adj_brightness
    Glyph.CONTRAST -> R.drawable.en_adj_contrast
    Glyph.HUE -> R.drawable.en_adj_hue
    Glyph.SATURATION -> R.drawable.en_adj_saturation
    Glyph.SHARPNESS -> R.drawable.en_adj_sharpness
    // RESET is the only glyph without artwork, so it is the only one GlyphView paints through
    // drawGlyph.
    Glyph.RESET -> null
}

@Composable
private fun GlyphView(glyph: Glyph, size: Dp) {
    val artId = glyphArt(glyph)
    if (artId != null) {
        Image(
            painter = painterResource(artId),
            contentDescription = null,
            modifier = Modifier.size(size),
        )
    } else {
        // Reached only for glyphs that glyphArt maps to null; the canvas takes the same size the
        // image would.
        Canvas(Modifier.size(size)) { drawGlyph(glyph) }
    }
}

/**
 * The when has no else branch, so adding an Enhancement constant fails to compile until it is
 * given a glyph.
 */
fun glyphFor(e: Enhancement): Glyph = when (e) {
    Enhancement.ORIGINAL -> Glyph.ORIGINAL
    Enhancement.CLEAN -> Glyph.CLEAN
    Enhancement.GRAYSCALE -> Glyph.GRAY
    Enhancement.BLACK_WHITE -> Glyph.BW
    Enhancement.VIVID -> Glyph.VIVID
}

private fun DrawScope.star(c: Offset, r: Float, color: Color) {
    val path = Path()
    // Eight vertices 45° apart, starting at the top. Even ones lie on radius r and odd ones on
    // 0.32r, giving a four-pointed star whose tips point up, right, down and left.
    repeat(8) { i ->
        val ang = -PI / 2 + i * PI / 4
        val rr = if (i % 2 == 0) r else r * 0.32f
        val x = c.x + (cos(ang) * rr).toFloat()
        val y = c.y + (sin(ang) * rr).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/** A detailed document page; call inside a Canvas. */
private fun DrawScope.page(
    c: Offset, r: Float, s: Float,
    paper: Color, ink: Color, blocks: List<Color>, heavy: Boolean = false,
) {
    // The page is 1.5r wide and 2r tall around c, so with r = 10 it spans 15 by 20; fold is the
    // size of the corner cut from the top right of the outline.
    val w = r * 1.5f
    val h = r * 2f
    val left = c.x - w / 2
    val top = c.y - h / 2
    val fold = w * 0.28f
    val outline = Path().apply {
        moveTo(left, top)
        lineTo(left + w - fold, top)
        lineTo(left + w, top + fold)
        lineTo(left + w, top + h)
        lineTo(left, top + h)
        close()
    }
    drawPath(outline, paper)
    // Outline stroke and line thickness scale with s, the smaller canvas side, not with r.
    drawPath(outline, Ink.copy(alpha = 0.55f), style = Stroke(width = s * 0.035f))
    val flap = Path().apply {
        moveTo(left + w - fold, top)
        lineTo(left + w - fold, top + fold)
        lineTo(left + w, top + fold)
        close()
    }
    // The shaded triangle under the cut corner reads as the folded-over flap.
    drawPath(flap, Ink.copy(alpha = 0.2f))
    // Three column widths fill 72% of the page. Starting 14% in, each block covers 90% of its
    // column, so three blocks end near 84% of the width, inside the 86% right edge of the text
    // lines.
    val colW = w * 0.72f / 3
    blocks.forEachIndexed { i, color ->
        drawRect(
            color = color,
            topLeft = Offset(left + w * 0.14f + i * colW, top + h * 0.22f),
            size = Size(colW * 0.9f, h * 0.16f),
        )
    }
    // Three text lines sit below the blocks at 52%, 65% and 78% of the height. The last stops at
    // 60% width like a paragraph end, and heavy raises the stroke from 4% to 6% of s.
    repeat(3) { i ->
        val y = top + h * (0.52f + i * 0.13f)
        drawLine(
            color = ink,
            start = Offset(left + w * 0.14f, y),
            end = Offset(left + w * (if (i == 2) 0.6f else 0.86f), y),
            strokeWidth = s * (if (heavy) 0.06f else 0.04f),
        )
    }
}

fun DrawScope.drawGlyph(g: Glyph) {
    // s is the smaller canvas side and r is 36% of it, so every glyph stays centred and square
    // even on a non-square canvas.
    val s = minOf(size.width, size.height)
    val c = Offset(size.width / 2, size.height / 2)
    val r = s * 0.36f
    when (g) {
        Glyph.ORIGINAL -> page(c, r, s, Color(0xFFF3EBDD), Color(0xFF5A4E44),
            listOf(Color(0xFF8DB4D8), Color(0xFFC9A26B), Color(0xFF8FB07A)))
        Glyph.CLEAN -> {
            page(c, r, s, Color.White, Color(0xFF222222), Pastel.take(3))
            // A larger white star drawn first, under a smaller coloured one, gives the sparkle a
            // white rim where it overlaps the page corner.
            star(Offset(c.x + r * 0.55f, c.y - r * 0.55f), r * 0.42f, Color.White)
            star(Offset(c.x + r * 0.55f, c.y - r * 0.55f), r * 0.32f, Color(0xFFF9C74F))
        }
        Glyph.GRAY -> page(c, r, s, Color(0xFFEDEDED), Color(0xFF555555),
            listOf(Color(0xFF9E9E9E), Color(0xFFBDBDBD), Color(0xFF757575)))
        Glyph.BW -> page(c, r, s, Color.White, Color.Black,
            listOf(Color.Black, Color.Black, Color.Black), heavy = true)
        Glyph.VIVID -> {
            // Eight rays at 45° steps run from r out to 1.25r. Because of i % 5, rays 5 to 7 reuse
            // Wheel colours 0 to 2.
            repeat(8) { i ->
                val ang = i * PI / 4
                val color = Wheel[i % 5]
                drawLine(
                    color,
                    Offset(c.x + (cos(ang) * r).toFloat(), c.y + (sin(ang) * r).toFloat()),
                    Offset(c.x + (cos(ang) * (r * 1.25f)).toFloat(), c.y + (sin(ang) * (r * 1.25f)).toFloat()),
                    strokeWidth = s * 0.045f,
                )
            }
            // The page is drawn after the rays and shrunk to 0.9r so the rays stay outside it.
            page(c, r * 0.9f, s, Color.White, Color(0xFF222222),
                listOf(Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047)))
        }
        Glyph.BRIGHTNESS -> {
            val sun = Color(0xFFF4A300)
            // Rays run from 0.72r to 1.05r, leaving a gap around the 0.52r disc drawn after them.
            repeat(8) { i ->
                val ang = i * PI / 4
                drawLine(
                    sun,
                    Offset(c.x + (cos(ang) * (r * 0.72f)).toFloat(), c.y + (sin(ang) * (r * 0.72f)).toFloat()),
                    Offset(c.x + (cos(ang) * (r * 1.05f)).toFloat(), c.y + (sin(ang) * (r * 1.05f)).toFloat()),
                    strokeWidth = s * 0.07f,
                )
            }
            drawCircle(Color(0xFFF9C74F), r * 0.52f, c)
        }
        Glyph.CONTRAST -> {
            drawCircle(Color.White, r, c)
            // Compose measures angles clockwise from three o'clock, so starting at -90° and
            // sweeping 180° with useCenter fills the right half; the rim stroke then outlines both
            // halves.
            drawArc(Ink, -90f, 180f, true, Offset(c.x - r, c.y - r), Size(r * 2, r * 2))
            drawCircle(Ink, r, c, style = Stroke(width = s * 0.06f))
        }
        // A thick ring rather than a disc; the sweep gradient runs once around c through the Wheel
        // colours.
        Glyph.HUE ->
            drawCircle(brush = Brush.sweepGradient(Wheel, c), radius = r, center = c,
                style = Stroke(width = s * 0.16f))
        Glyph.SATURATION -> {
            // Two mirrored cubic curves run from the top point, 1.05r above c, down to the rounded
            // bottom 0.95r below c, forming a drop shape.
            val drop = Path().apply {
                moveTo(c.x, c.y - r * 1.05f)
                cubicTo(c.x + r * 0.95f, c.y - r * 0.05f, c.x + r * 0.85f, c.y + r * 0.95f, c.x, c.y + r * 0.95f)
                cubicTo(c.x - r * 0.85f, c.y + r * 0.95f, c.x - r * 0.95f, c.y - r * 0.05f, c.x, c.y - r * 1.05f)
                close()
            }
            drawPath(drop, brush = Brush.verticalGradient(
                listOf(Color(0xFFD9D9D9), Color(0xFFE53935)),
                startY = c.y - r, endY = c.y + r))
        }
        Glyph.SHARPNESS -> {
            // A diamond with its corners on radius r, crossed by a plus sign of half-length 0.45r.
            val mark = Path().apply {
                moveTo(c.x, c.y - r); lineTo(c.x + r, c.y); lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
            }
            drawPath(mark, Ink, style = Stroke(width = s * 0.07f))
            drawLine(Ink, Offset(c.x - r * 0.45f, c.y), Offset(c.x + r * 0.45f, c.y), strokeWidth = s * 0.05f)
            drawLine(Ink, Offset(c.x, c.y - r * 0.45f), Offset(c.x, c.y + r * 0.45f), strokeWidth = s * 0.05f)
        }
        Glyph.RESET -> {
            // The arc starts at 40° and sweeps 290° clockwise, leaving a 70° gap on the right
            // between 330° and 40°.
            drawArc(Ink, 40f, 290f, false, Offset(c.x - r * 0.8f, c.y - r * 0.8f),
                Size(r * 1.6f, r * 1.6f), style = Stroke(width = s * 0.08f))
            // Arrow head sits where the arc starts (40°).
            val ang = 40 * PI / 180
            val end = Offset(c.x + (cos(ang) * (r * 0.8f)).toFloat(), c.y + (sin(ang) * (r * 0.8f)).toFloat())
            val head = Path().apply {
                // Head offsets are fractions of s, not r, so the arrow keeps its size relative to
                // the canvas.
                moveTo(end.x + s * 0.12f, end.y - s * 0.02f)
                lineTo(end.x - s * 0.04f, end.y - s * 0.12f)
                lineTo(end.x - s * 0.02f, end.y + s * 0.08f)
                close()
            }
            drawPath(head, Ink)
        }
    }
}

/** One look key: its pictogram on a rounded key, bordered in copper when selected. */
@Composable
fun LookKey(e: Enhancement, label: String, selected: Boolean, size: Dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .border(if (selected) 3.dp else 1.dp, if (selected) Copper else Ink.copy(alpha = 0.25f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(TestTags.look(e.name))
            .semantics { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.Center,
    ) { GlyphView(glyphFor(e), size * 0.82f) }
}

// ── Adjust keys ───────────────────────────────────────────────────────────────

/**
 * A circular adjust key with a copper progress ring and no value text. The
 * glyph tells what the key does; the live value goes to accessibility only.
 * Gestures: drag to change, double-tap to reset, single tap calls [onTap].
 */
@Composable
fun AdjustKey(
    glyph: Glyph,
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    size: Dp,
    onChange: (Float) -> Unit,
    onActive: (Boolean) -> Unit,
    onCommit: () -> Unit,
    display: String,
    selected: Boolean = false,
    onTap: () -> Unit = {},
) {
    val span = range.endInclusive - range.start
    // The pointer coroutine below is keyed only on range, so it would otherwise keep the value
    // captured at launch; this state lets a drag start from the current value without restarting
    // the gesture loop.
    val liveValue by rememberUpdatedState(value)
    val base = Modifier
        .size(size)
        .alpha(if (enabled) 1f else 0.35f)
        .then(if (selected) Modifier.border(3.dp, Copper, CircleShape) else Modifier)
    // Assistive services get the label, the display text as state, and the numeric value with its
    // range.
    val accessible = base.semantics {
        contentDescription = label
        stateDescription = display
        role = Role.Button
        progressBarRangeInfo = ProgressBarRangeInfo(value, range)
        // Only enabled keys accept progress from accessibility. The requested value is clamped and
        // committed straight away, and returning true reports the action as handled.
        if (enabled) setProgress { v ->
            onChange(v.coerceIn(range.start, range.endInclusive))
            onCommit()
            true
        }
    }
    val gestures = if (!enabled) Modifier else Modifier.pointerInput(range) {
        // Declared outside awaitEachGesture, so it survives from one gesture to the next; it
        // resets only when range changes and the block restarts.
        var lastTap = 0L
        awaitEachGesture {
            val down = awaitFirstDown()
            var acc = Offset.Zero
            var dragging = false
            var value = liveValue
            while (true) {
                val event = awaitPointerEvent()
                // The gesture ends once the first pointer is missing from the event or lifted.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val move = change.positionChange()
                acc += move
                // Movement below touch slop counts as a tap. Once the slop is exceeded, value is
                // re-read so the drag starts from the latest value, and onActive(true) marks the
                // drag.
                if (!dragging && acc.getDistance() > viewConfiguration.touchSlop) {
                    dragging = true
                    value = liveValue
                    onActive(true)
                }
                if (dragging) {
                    // Consuming only while dragging leaves plain taps unconsumed.
                    change.consume()
                    // Drag right/up = increase; three key widths sweep the range.
                    value = (value + (move.x - move.y) / (this.size.width * 3f) * span)
                        .coerceIn(range.start, range.endInclusive)
                    // With a 100 px wide key and a span of 200, a 30 px move right adds 30 / 300 ×
                    // 200 = 20. Moving up gives a negative y, so subtracting it also increases the
                    // value.
                    onChange(value)
                }
            }
            // A drag ends with onActive(false) and then onCommit, so listeners see the drag end
            // before the commit.
            if (dragging) {
                onActive(false)
                onCommit()
            } else {
                val now = System.currentTimeMillis()
                // A second tap within 300 ms resets the value: to 0 when the range goes below
                // zero, else to range.start, so -1..1 gives 0 and 0.5..2 gives 0.5. The first tap
                // of the pair has already called onTap, and lastTap is cleared so a third quick
                // tap starts a new pair.
                if (now - lastTap < 300L) {
                    onChange(if (range.start < 0f) 0f else range.start)
                    onCommit()
                    lastTap = 0L
                } else {
                    lastTap = now
                    onTap()
                }
            }
        }
    }
    Box(
        modifier = accessible.then(gestures),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            val stroke = this.size.minDimension * 0.07f
            // Half the stroke plus one pixel keeps the outer edge of the ring inside the canvas.
            val inset = stroke / 2 + 1f
            drawCircle(Ink.copy(alpha = 0.15f), this.size.minDimension / 2 - inset, style = Stroke(stroke))
            // Reads the parameter value, so the ring follows onChange only after recomposition.
            // For a range below zero, with -100..100, a value of -50 gives -0.5, a 180°
            // counter-clockwise arc; otherwise the fraction counts from start, so 0.5..2 at 1.25
            // gives 0.5.
            val fraction = if (range.start < 0f) value / range.endInclusive
            else (value - range.start) / span
            // Near-zero fractions draw no arc, leaving only the faint track.
            if (fraction.absoluteValue > 0.001f) {
                val sweep = 360f * fraction
                drawArc(
                    Copper, -90f, sweep, false,
                    Offset(inset, inset),
                    Size(this.size.width - inset * 2, this.size.height - inset * 2),
                    style = Stroke(stroke),
                )
            }
        }
        // Drawn after the ring so it sits on top, at 66% of the key so it clears the ring.
        GlyphView(glyph, size * 0.66f)
    }
}
