package ma.solutions99.fieldscan.next.core.imaging

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Single-frame paper-edge refiner.
 *
 * For each side it scans along the quad's OUTWARD normal for the position
 * maximising the contrast between the inside band and the outside band (the
 * paper's brightness cliff divides them). A cliff only counts when the
 * stretch further outside stays darker than the paper level estimated from
 * the quad's interior, so a brighter area beyond it cannot win.
 * Sides with enough consistent cliffs get a least-squares line fit; the
 * others keep the input quad's side exactly.
 * The scan ranges scale with the frame's diagonal.
 */
object StillRefiner {

    data class Result(
        val quad: Quad,                 // refined quad, or the input quad when refinement fails
        val movedPx: List<Double>,      // per-corner displacement in pixels (input quad corner order)
        val sidesRefined: Int,
        val sides: List<String> = emptyList(),  // per side: "med%/o0,o1" refined, "kept<med>%" kept
    )

    private const val FAR_TO_FRAC = 0.012
    private const val FAR_TO_MIN = 16
    private const val FAR_FROM = 4
    private const val BAND = 6
    private const val MIN_STEP = 12.0       // minimum inside/outside contrast for a cliff
    private const val SAFETY_PX = 1.0       // fitted edges are pulled back inward by this much
    private const val SAMPLES = 40

    /** Paper-bright level: the 80th percentile of luma over a 15×15 grid of
     *  samples inside the quad. */
    private fun paperLevel(luma: FloatArray, w: Int, h: Int, q: Quad): Double {
        val vals = ArrayList<Double>()
        val n = 15
        for (i in 1 until n + 1) for (j in 1 until n + 1) {
            val fu = j / (n + 1.0); val fv = i / (n + 1.0)
            val a = Pt(q.tl.x + (q.tr.x - q.tl.x) * fu, q.tl.y + (q.tr.y - q.tl.y) * fu)
            val b = Pt(q.bl.x + (q.br.x - q.bl.x) * fu, q.bl.y + (q.br.y - q.bl.y) * fu)
            vals.add(sample(luma, w, h, a.x + (b.x - a.x) * fv, a.y + (b.y - a.y) * fv))
        }
        vals.sortBy { it }
        // 225 samples give index 180.
        return vals[(vals.size * 0.80).toInt()]
    }

    /** @param outFrac/@param inFrac MAX outward/inward displacement as fractions of the DIAGONAL. */
    fun refine(
        img: Raster, q: Quad,
        outFrac: Double = 0.03,
        inFrac: Double = 0.001,
    ): Result {
        val w = img.width
        val h = img.height
        val luma = boxBlur(img.luma(), w, h, 1)
        val pw = q.map { Pt(it.x * w, it.y * h) }    // work in pixel space
        val diag = hypot(w.toDouble(), h.toDouble())
        // On a 1920×1080 frame the defaults give about 66.1 px outward and 2.2 px inward.
        val outPx = outFrac * diag; val inPx = inFrac * diag
        val cx = pw.points.sumOf { it.x } / 4.0; val cy = pw.points.sumOf { it.y } / 4.0
        // Beyond a cliff, the area from FAR_FROM to farTo px must stay below farThr
        val back = paperLevel(luma, w, h, pw)
        // For example, on a 1920×1080 frame the diagonal is about 2202.9, so farTo is 26; small
        // frames get at least 16.
        val farTo = maxOf(FAR_TO_MIN, (diag * FAR_TO_FRAC).toInt())
        // For example, a paper level of 200 gives a threshold of 184, while 100 gives 88 because
        // the 12 floor wins.
        val farThr = back - maxOf(MIN_STEP, back * 0.08)

        val lines = ArrayList<Pair<Pt, Pt>>()
        val labels = ArrayList<String>()
        var refined = 0
        for (k in 0 until 4) {
            val p0 = pw.points[k]; val p1 = pw.points[(k + 1) % 4]
            val dx = p1.x - p0.x; val dy = p1.y - p0.y
            val len = hypot(dx, dy)
            var nx = dy / len; var ny = -dx / len                       // side normal
            // The dot product of the side midpoint's offset from the quad centroid with the normal
            // is negative when the normal points inward, so the normal is flipped to point
            // outward.
            if (((p0.x + p1.x) / 2 - cx) * nx + ((p0.y + p1.y) / 2 - cy) * ny < 0) { nx = -nx; ny = -ny }  // → outward
            val ts = ArrayList<Double>(); val off = ArrayList<Double>()
            for (i in 0 until SAMPLES) {
                // t runs from 0.08 to 0.92 in 39 equal steps, so the corner regions at both ends
                // of the side are never sampled.
                val t = 0.08 + 0.84 * i / (SAMPLES - 1)
                val ax = p0.x + dx * t; val ay = p0.y + dy * t
                // the best cliff along the normal
                var bo = Double.NaN; var bd = MIN_STEP
                // Candidate cliff positions run from inPx inside to outPx outside the side, in 0.5
                // px steps.
                var delta = -inPx
                while (delta <= outPx) {
                    var ins = 0.0; var outs = 0.0
                    for (j in 1..BAND) {
                        ins += sample(luma, w, h, ax + nx * (delta - j), ay + ny * (delta - j))
                        outs += sample(luma, w, h, ax + nx * (delta + j), ay + ny * (delta + j))
                    }
                    // This is the mean luma of the inside band minus the outside band, so it is
                    // positive only when the inside is brighter.
                    val diff = (ins - outs) / BAND
                    if (diff > bd) {
                        var far = 0.0
                        // The brightest sample in this stretch must stay below farThr, so one
                        // bright pixel is enough to veto the cliff.
                        for (d in FAR_FROM..farTo) far = maxOf(far, sample(luma, w, h,
                            ax + nx * (delta + d), ay + ny * (delta + d)))
                        if (far < farThr) { bd = diff; bo = delta }     // darker than paper beyond the cliff
                    }
                    delta += 0.5
                }
                if (!bo.isNaN()) { ts.add(t); off.add(bo) }
            }
            val res = fitOffsets(ts, off)    // (o0, o1) or null when the side is kept
            // Diagnostic: share of samples near the median offset, in percent of SAMPLES
            val med = if (off.isEmpty()) 0 else {
                val m = off.sorted()[off.size / 2]
                (100 * off.count { abs(it - m) <= (SAFETY_PX * 2) } / SAMPLES)
            }
            // Refined sides are pulled back inward by SAFETY_PX; kept sides stay unmoved
            val o0 = if (res != null) res.first - SAFETY_PX else 0.0
            val o1 = if (res != null) res.second - SAFETY_PX else 0.0
            labels.add(if (res != null) "%d%%/%.1f,%.1f".format(Locale.ROOT, med, res.first, res.second) else "kept$med%")
            val a = Pt(p0.x + nx * o0, p0.y + ny * o0)
            val b = Pt(p1.x + nx * o1, p1.y + ny * o1)
            lines.add(a to b); refined += if (res != null) 1 else 0
        }
        // Rebuild corners by intersecting adjacent side lines
        val corners = ArrayList<Pt>()
        // Corner k lies where side k-1 meets side k; if any pair is parallel, the input quad is
        // returned unchanged with no labels.
        for (k in 0 until 4) corners.add(intersect(lines[(k + 3) % 4], lines[k])
            ?: return Result(q, List(4) { 0.0 }, 0))
        val nq = Quad(corners[0], corners[1], corners[2], corners[3])
        // Reject a crossed quad or one reaching more than eps px outside the frame
        val eps = 2.0
        val sane = nq.isConvex() && corners.all {
            !(it.x < -eps || it.y < -eps || it.x > w + eps || it.y > h + eps) }
        if (!sane) return Result(q, List(4) { 0.0 }, 0)
        val moved = (0 until 4).map { nq.points[it].dist(pw.points[it]) }
        // Pixel corners are converted back to 0..1 and clamped, which absorbs the eps tolerance.
        val back01 = nq.map { Pt((it.x / w).coerceIn(0.0, 1.0), (it.y / h).coerceIn(0.0, 1.0)) }
        return Result(back01, moved, refined, labels)
    }

    /**
     * Gated per-side line fit: offsets within 2 px of the median are kept,
     * then ONE least-squares fit of offset against t runs on the survivors.
     * Returns (o0, o1) — the fitted displacement at the side's two ends — or
     * null when there are too few samples or inliers.
     */
    private fun fitOffsets(ts: List<Double>, off: List<Double>): Pair<Double, Double>? {
        // SAMPLES * 3 / 5 is 24 in integer arithmetic, and the same minimum is required again
        // after gating.
        if (off.size < SAMPLES * 3 / 5) return null                   // enough evidence?
        val sorted = off.sorted(); val med = sorted[sorted.size / 2]
        val tw = SAFETY_PX * 2
        val inl = (off.indices).filter { abs(off[it] - med) <= tw }
        if (inl.size < SAMPLES * 3 / 5) return null
        val m = inl.size.toDouble()
        val tm = inl.sumOf { ts[it] } / m; val om = inl.sumOf { off[it] } / m
        val st = inl.sumOf { (ts[it] - tm) * (ts[it] - tm) }
        val so = inl.sumOf { (ts[it] - tm) * (off[it] - om) }
        val slope = if (st > 1e-12) so / st else 0.0
        val inter = om - slope * tm
        // Offsets at t = 0 and t = 1 belong to p0 and p1, not to the first and last scanned
        // samples.
        return Pair(inter, inter + slope)                              // offsets at t = 0 and t = 1
    }

    private fun sample(f: FloatArray, w: Int, h: Int, x: Double, y: Double): Double {
        // toInt truncates toward zero and then clamps, so points outside the frame read the
        // nearest edge pixel.
        val xi = x.toInt().coerceIn(0, w - 1); val yi = y.toInt().coerceIn(0, h - 1)
        return f[yi * w + xi].toDouble()
    }

    private fun intersect(l1: Pair<Pt, Pt>, l2: Pair<Pt, Pt>): Pt? {
        val (p, r) = l1; val (q, s) = l2
        val rx = r.x - p.x; val ry = r.y - p.y; val sx = s.x - q.x; val sy = s.y - q.y
        val den = rx * sy - ry * sx; if (abs(den) < 1e-9) return null
        val t = ((q.x - p.x) * sy - (q.y - p.y) * sx) / den
        return Pt(p.x + t * rx, p.y + t * ry)
    }
}
