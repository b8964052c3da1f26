package ma.solutions99.fieldscan.next.core.model

import ma.solutions99.fieldscan.next.core.geometry.Pt

/** Pure ink-geometry helpers (platform-neutral). */
object InkOps {

    /** One Chaikin corner-cutting pass × `passes` → a smooth, rendered stroke. */
    fun smooth(stroke: List<Pt>, passes: Int = 2): List<Pt> {
        var pts = stroke
        repeat(passes) {
            // Strokes under three points stay as they are, since cutting a single segment leaves
            // its shape unchanged.
            if (pts.size < 3) return@repeat
            val out = ArrayList<Pt>(pts.size * 2)
            // Endpoints are kept so the smoothed stroke starts and ends where it was drawn; each
            // pass turns n points into 2n, e.g. 5 → 10.
            out.add(pts.first())
            for (i in 0 until pts.size - 1) {
                val a = pts[i]; val b = pts[i + 1]
                out.add(Pt(0.75 * a.x + 0.25 * b.x, 0.75 * a.y + 0.25 * b.y))
                out.add(Pt(0.25 * a.x + 0.75 * b.x, 0.25 * a.y + 0.75 * b.y))
            }
            out.add(pts.last())
            pts = out
        }
        return pts
    }

    /**
     * Shrink-wrap [raw] to a unit square with a [padFraction] margin. Single-point strokes are
     * dropped; returns null when nothing drawable remains.
     */
    fun normalize(raw: List<List<Pt>>, padFraction: Double = 0.06): Ink? {
        val live = raw.filter { it.size > 1 }
        val pts = live.flatten()
        if (pts.isEmpty()) return null
        val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
        val w = maxX - minX; val h = maxY - minY
        // Marks under 4 units in both directions count as no ink.
        if (w < 4 && h < 4) return null
        // The pad follows the larger side so both axes get the same margin in input units, e.g.
        // w=200, h=50 → pad 12, vw 224, vh 74.
        val pad = maxOf(w, h) * padFraction
        val vw = w + 2 * pad; val vh = h + 2 * pad
        // Each axis is divided by its own padded extent so both span [0,1]; the true proportion is
        // kept in the aspect.
        val u = live.map { s -> s.map { p -> Pt((p.x - (minX - pad)) / vw, (p.y - (minY - pad)) / vh) } }
        return Ink(u, vw / vh)
    }

    /**
     * Keep [s] fully on its page: the width is limited, and the center is held so the
     * half-extents lie inside the page (capped at half the page, so an oversized signature
     * centres instead of pinning to a corner).
     */
    fun clamp(s: PlacedSignature, pageAspect: Double): PlacedSignature {
        val width = s.width.coerceIn(0.05, 0.95)
        val halfW = width / 2
        // Converts the signature height from page-width units to a fraction of page height, e.g.
        // width 0.4, ink aspect 2, pageAspect 0.75 → halfH 0.075.
        val halfH = (width / s.ink.aspect) * pageAspect / 2
        return s.copy(
            cx = s.cx.coerceIn(halfW, 1 - halfW),
            cy = s.cy.coerceIn(minOf(halfH, 0.5), maxOf(1 - halfH, 0.5)),
            width = width,
        )
    }
}
