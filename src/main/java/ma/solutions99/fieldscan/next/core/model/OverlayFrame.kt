package ma.solutions99.fieldscan.next.core.model

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import ma.solutions99.fieldscan.next.core.geometry.Pt

/**
 * Drawing frame: its normalized center lives on the *page*, its width is a fraction of the
 * page width, its aspect is width/height, and its rotation pivots about that center in degrees.
 */
data class OverlayFrame(
    val cx: Double,
    val cy: Double,
    val width: Double,
    val aspect: Double,
    val rotation: Double,
) {
    /** Page pixel for a local fraction (u,v) of the unrotated frame (0,0 = top-left, 1,1 = bottom-right). */
    fun toPage(u: Double, v: Double, pw: Double, ph: Double): Pt {
        // Width and center are page fractions; multiplying by pw and ph gives pixels.
        val fw = width * pw
        val fh = fw / aspect
        val du = (u - 0.5) * fw
        val dv = (v - 0.5) * fh
        val r = Math.toRadians(rotation)
        val c = cos(r)
        val s = sin(r)
        // Rotates the offset about the center; with y growing downward, a positive rotation turns
        // clockwise on screen.
        return Pt(
            cx * pw + du * c - dv * s,
            cy * ph + du * s + dv * c,
        )
    }

    /** The four rotated corners, winding TL→TR→BR→BL. */
    fun corners(pw: Double, ph: Double): List<Pt> = listOf(
        toPage(0.0, 0.0, pw, ph),
        toPage(1.0, 0.0, pw, ph),
        toPage(1.0, 1.0, pw, ph),
        toPage(0.0, 1.0, pw, ph),
    )

    /** True iff the page pixel sits inside the rotated frame, optionally [pad] pixels looser. */
    fun contains(px: Double, py: Double, pw: Double, ph: Double, pad: Double = 0.0): Boolean {
        val fw = width * pw
        val fh = fw / aspect
        // The inverse rotation puts the point on the frame's unrotated axes so an axis-aligned
        // bounds test is enough.
        val r = Math.toRadians(-rotation)
        val ddx = px - cx * pw
        val ddy = py - cy * ph
        val lx = ddx * cos(r) - ddy * sin(r)
        val ly = ddx * sin(r) + ddy * cos(r)
        return abs(lx) <= fw / 2 + pad && abs(ly) <= fh / 2 + pad
    }

    /**
     * Keep the rotated frame's bounding box on its page: width limited to 0.03..0.95 of the page,
     * rotation folded into [−180,180), the frame shrunk if its bounding box exceeds the page,
     * and the center clamped so the bounding half-extents lie inside.
     */
    fun clamped(pw: Double, ph: Double): OverlayFrame {
        val w = width.coerceIn(0.03, 0.95)
        // Handles negative angles too, e.g. 190 → −170 and −190 → 170.
        var r = ((rotation % 360) + 540) % 360 - 180
        var f = copy(width = w, rotation = r)
        // Shrink until the rotated bounding box fits the page, in two passes.
        repeat(2) {
            val cs = f.corners(pw, ph)
            val bw = cs.maxOf { it.x } - cs.minOf { it.x }
            val bh = cs.maxOf { it.y } - cs.minOf { it.y }
            // The factor that fits both axes at once; 1.0 means the box already fits.
            val sc = minOf(1.0, pw / bw, ph / bh)
            // The 0.999 margin keeps rounding from leaving the box a hair over the page.
            if (sc < 1.0) f = f.copy(width = f.width * sc * 0.999)
        }
        val cs = f.corners(pw, ph)
        // After shrinking, the half-extents are at most 0.5, so the coerceIn bounds below never
        // cross.
        val nx = ((cs.maxOf { it.x } - cs.minOf { it.x }) / 2) / pw
        val ny = ((cs.maxOf { it.y } - cs.minOf { it.y }) / 2) / ph
        return f.copy(
            cx = f.cx.coerceIn(nx, 1 - nx),
            cy = f.cy.coerceIn(ny, 1 - ny),
        )
    }
}
