package ma.solutions99.fieldscan.next.core.imaging

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.geometry.convexHull
import ma.solutions99.fieldscan.next.core.geometry.maxAreaQuad
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * On-device document edge detection. Region masks, line hypotheses and
 * optional learned proposals yield candidate quads, which are refined and
 * scored against gradient, background and colour evidence.
 */
object EdgeDetector {

    /** Longest side of the raster analysed by default. */
    const val ANALYSIS_SIDE = 640

    /** Confidence threshold for accepting a detection. */
    const val MIN_CONFIDENCE = 0.55

    /** Gradient along a side normal that marks a side sample as supported. */
    private const val SUPPORT_SLOPE = 2.5

    /** Luma step across a side that marks a side sample as supported. */
    private const val STEP_MIN = 5.0

    /** Samples taken along one side. */
    private const val SIDE_SAMPLES = 48

    /** Half-range, in pixels, of the refine search along a side normal. */
    private const val REFINE_RANGE = 8

    /** Inward offset, in pixels, applied to a refined side. */
    private const val EDGE_SAFETY_PX = 1.5

    private const val PAPER_REL = 0.93

    /** Background flood fill: gradient above which a cell is a wall. */
    private const val BG_EDGE = 4.0f

    /** Background flood fill: largest luma step between neighbouring cells. */
    private const val BG_STEP = 8.0f

    /** Background flood fill: largest drift from the running background level. */
    private const val BG_REF = 10.0f

    /** Side-support search tolerance for learned quads, as a fraction of the frame diagonal. */
    const val LEARNED_SUPPORT_TOL = 0.01

    /** Largest inward move of a learned quad's side, as a fraction of the frame diagonal. */
    const val LEARNED_MAX_INWARD = 0.002

    /** Learned peak from which the learned rank starts to count. */
    private const val LEARNED_PEAK_MIN = 0.82

    /** Longest frame side for the live-preview detector. */
    const val LIVE_ANALYSIS_SIDE = 640

    /** Diagnostics of the last detection — per-stage timing and candidate counts. */
    @Volatile var lastProfile: String = ""
        private set

    /** Best-scoring detection, with precomputed learned proposals (or none). */
    fun detect(source: Raster, maxSide: Int = ANALYSIS_SIDE,
               proposals: List<Proposal> = emptyList()): Detection? =
        detectAll(source, maxSide) { proposals }.maxByOrNull { it.confidence }

    /** Lazy-proposal variant: [proposals] is only invoked once the deterministic candidates are built. */
    fun detectDeferred(source: Raster, maxSide: Int = ANALYSIS_SIDE,
                       proposals: () -> List<Proposal>): Detection? =
        detectAll(source, maxSide, proposals).maxByOrNull { it.confidence }

    /** All scored candidates, with precomputed learned proposals (or none). */
    fun detectAll(source: Raster, maxSide: Int = ANALYSIS_SIDE,
                  proposals: List<Proposal> = emptyList()): List<Detection> =
        detectAll(source, maxSide) { proposals }

    /** All scored candidates; [proposals] is invoked after the region and line candidates are built. */
    fun detectAll(
        source: Raster,
        maxSide: Int,
        proposals: () -> List<Proposal>,
    ): List<Detection> {
        val raster = source.downscaled(maxSide)
        val w = raster.width
        val h = raster.height
        // Frames under 16 px on a side after downscaling yield no detections.
        if (w < 16 || h < 16) return emptyList()
        val prof = Profile()

        // Two radius-2 box blurs smooth more evenly than one wider box.
        val blurred = raster.luma().boxBlur(w, h, 2).boxBlur(w, h, 2)
        // Max then min (a closing) fills dark marks narrower than the 5 px window, such as text,
        // so the paper reads as one level.
        val closed = blurred.morph(w, h, 2, takeMax = true).morph(w, h, 2, takeMax = false)
        val strong = Gradient(closed, w, h)
        // The background fill uses the unblurred luma; backgroundReach halves and blurs it on its
        // own.
        val background = backgroundReach(raster.luma(), w, h)
        // Gradient of the blurred luma; only the interior orientation check reads it.
        val lumaGrad = Gradient(blurred, w, h)
        prof.mark("blur")

        val dw = maxOf(1, w / 2)
        val dh = maxOf(1, h / 2)
        val lumaLO = blurred.halve(w, h)
        val closedLO = closed.halve(w, h)

        // Otsu partitions and percentile sweeps as binary masks for region candidates.
        val otsu = otsu(lumaLO)
        val otsuBright = otsuWithin(lumaLO, otsu, above = true)
        val otsuDark = otsuWithin(lumaLO, otsu, above = false)
        val candidates = mutableListOf<Candidate>()
        val maskLists = buildList {
            // Both polarities of each split are tried, since the paper may be brighter or darker
            // than its surroundings.
            add(BooleanArray(dw * dh) { lumaLO[it] > otsu })
            add(BooleanArray(dw * dh) { lumaLO[it] <= otsu })
            if (otsuBright != null) add(BooleanArray(dw * dh) { lumaLO[it] > otsuBright })
            if (otsuDark != null) add(BooleanArray(dw * dh) { lumaLO[it] <= otsuDark })
            // Sweep levels start above the bright split when it exists, so they add progressively
            // tighter bright masks.
            for (threshold in sweepLevels(closedLO, otsuBright ?: otsu)) {
                add(BooleanArray(dw * dh) { closedLO[it] > threshold })
            }
        }
        for (maskLO in maskLists) {
            candidate(maskLO, dw, dh)?.let { c ->
                // Lift the quad to full-frame pixel space for the shared scorer.
                candidates.add(
                    Candidate(
                        c.quadPx.map { Pt(it.x * w / dw, it.y * h / dh) },
                        c.fill,
                    ),
                )
            }
        }
        prof.mark("regions")

        // Line hypotheses: keep the ten with the best quick support plus exit fraction.
        val lines = LineCandidates.lines(closed, w, h)
        LineCandidates.quads(lines, w, h).map { q ->
            Pair(q, quickSupport(q, strong, closed, w, h) + exitFraction(q, background, w, h))
        }
            .sortedByDescending { it.second }
            .take(10)
            .forEach { (q, _) -> candidates.add(Candidate(q, brightFill(q, closed, w, h), "lines")) }
        prof.mark("lines")

        // Learned proposals arrive in unit coordinates.
        for (proposal in proposals()) {
            val px = proposal.quad.map {
                Pt(it.x * w, it.y * h)
            }
            // Non-convex proposals are dropped before scoring.
            if (px.isConvex()) candidates.add(
                Candidate(px, 1.0, "learned", proposal.peak),
            )
        }

        val gain = illuminant(raster)

        val detections = mutableListOf<Detection>()
        val learnedCandidates = candidates.filter { it.source == "learned" }
        val deterministicCandidates = candidates.filter { it.source != "learned" }
        // Ranking uses the same quick support plus exit fraction as the line filter, so the sum
        // ranges 0..2.
        val ranked = deterministicCandidates.map { c ->
            c to (quickSupport(c.quadPx, strong, closed, w, h) + exitFraction(c.quadPx, background, w, h))
        }.sortedByDescending { it.second }.take(8).map { it.first }
        // Every learned candidate is scored, but only the eight best deterministic ones are. A
        // null from score drops the candidate.
        for (candidate in learnedCandidates + ranked) score(
            candidate, raster, closed, closed, background,
            strong, lumaGrad, w, h, gain,
        )?.let { detections.add(it) }
        prof.mark("score")
        // Every call overwrites this, so concurrent detections each leave only their own summary.
        lastProfile = prof.summary() +
            " cands=${candidates.size} lines=${lines.size}"

        return detections
    }

    /**
     * Full-frame map of the closed half-resolution luma relative to its local
     * maximum; 0 where the closed luma is below half its 95th percentile.
     */
    internal fun paperMap(blurred: FloatArray, w: Int, h: Int): FloatArray {
        val dw = maxOf(1, w / 2)
        val dh = maxOf(1, h / 2)
        val closed = blurred.halve(w, h).morph(dw, dh, 5, takeMax = true)
            .morph(dw, dh, 5, takeMax = false)
        val top = closed.morph(dw, dh, 20, takeMax = true)
        val sorted = closed.copyOf().also { it.sort() }
        // The index is clamped for small arrays, and the level is floored at 1 so the floor and
        // the division stay positive.
        val ref = sorted[(sorted.size * 0.95).toInt().coerceAtMost(sorted.size - 1)].coerceAtLeast(1f)
        val floor = 0.5f * ref
        val lo = FloatArray(dw * dh) { i ->
            val v = closed[i]
            if (v < floor) 0f else v / top[i].coerceAtLeast(1f)
        }
        return FloatArray(w * h) { i ->
            val px = (i % w / 2).coerceAtMost(dw - 1)
            val py = (i / w / 2).coerceAtMost(dh - 1)
            lo[py * dw + px]
        }
    }

    /** Half-resolution map: each cell averages a 2×2 block, clamped at the borders. */
    private fun FloatArray.halve(w: Int, h: Int): FloatArray {
        val dw = maxOf(1, w / 2)
        val dh = maxOf(1, h / 2)
        // With an odd width or height, the last column or row is never read. With a side of 1, the
        // clamp repeats the single sample.
        return FloatArray(dw * dh) { index ->
            val x = (index % dw) * 2
            val y = (index / dw) * 2
            val x1 = minOf(x + 1, w - 1)
            val y1 = minOf(y + 1, h - 1)
            (this[y * w + x] + this[y * w + x1] + this[y1 * w + x] + this[y1 * w + x1]) / 4f
        }
    }

    /** Fraction of interior samples at least 85% as bright as the 80th-percentile sample. */
    private fun brightFill(q: Quad, closed: FloatArray, w: Int, h: Int): Double {
        val samples = ArrayList<Float>(300)
        for (i in 1..16) for (j in 1..16) {
            // Samples cover 6–94% in u and v, keeping off the sides themselves.
            val p = bilerp(q, 0.06 + 0.88 * i / 17.0, 0.06 + 0.88 * j / 17.0)
            samples.add(closed[p.y.toInt().coerceIn(0, h - 1) * w + p.x.toInt().coerceIn(0, w - 1)])
        }
        samples.sort()
        // With 256 samples, this is index 204.
        val bright = samples[(samples.size * 0.80).toInt()]
        return samples.count { it >= 0.85f * bright }.toDouble() / samples.size
    }

    private fun bilerp(q: Quad, u: Double, v: Double): Pt {
        // u runs from the left side toward the right along the top and bottom edges, and v from
        // top to bottom.
        val top = Pt(q.tl.x + (q.tr.x - q.tl.x) * u, q.tl.y + (q.tr.y - q.tl.y) * u)
        val bot = Pt(q.bl.x + (q.br.x - q.bl.x) * u, q.bl.y + (q.br.y - q.bl.y) * u)
        return Pt(top.x + (bot.x - top.x) * v, top.y + (bot.y - top.y) * v)
    }

    /** Weakest-side support with 16 samples per side — no refinement, cheap. */
    private fun quickSupport(q: Quad, g: Gradient, luma: FloatArray, w: Int, h: Int): Double {
        var s = sideSupport(q.points[0], q.points[1], q, g, luma, w, h, samples = 16)
        for (i in 1..3) s = minOf(s, sideSupport(q.points[i], q.points[(i + 1) % 4], q, g, luma, w, h, samples = 16))
        return s
    }

    // -- regions (candidate source) ------------------------------------------

    /** Quad around the largest connected component of a half-resolution mask. */
    private fun candidate(mask0: BooleanArray, w: Int, h: Int): Candidate? {
        val mask = largestComponent(mask0, w, h) ?: return null
        val total = (w * h).toDouble()
        val pts = ArrayList<Pt>(h * 4)
        var fill = 0.0
        for (y in 0 until h) {
            var x0 = -1
            var x1 = -1
            for (x in 0 until w) if (mask[y * w + x]) {
                if (x0 < 0) x0 = x
                x1 = x
            }
            if (x0 >= 0) {
                // Cell corners are used instead of cell centres, so a one-cell row still has
                // width.
                pts.add(Pt(x0.toDouble(), y.toDouble())); pts.add(Pt(x1 + 1.0, y.toDouble()))
                pts.add(Pt(x0.toDouble(), y + 1.0)); pts.add(Pt(x1 + 1.0, y + 1.0))
                // Fill counts each row's full span, holes included.
                fill += (x1 - x0 + 1)
            }
        }
        // The component's row spans must cover at least 8% of the half-resolution frame.
        if (fill < total * 0.08) return null
        val hull = convexHull(pts)
        // The largest-area quad is taken from the hull of the cell corners, then its corners are
        // put in tl, tr, br, bl order.
        val quad = maxAreaQuad(hull)?.let { Quad.ordered(it) } ?: return null
        if (!quad.isConvex()) return null
        return Candidate(quad, (fill / quad.area()).coerceAtMost(1.0))
    }

    /**
     * Refines a candidate and scores it from side support, interior
     * brightness and colour, background leak and exit, shape plausibility and
     * interior orientation. Learned candidates may also rank on their peak.
     */
    private fun score(
        c: Candidate,
        img: Raster,
        gray: FloatArray,
        closed: FloatArray,
        background: BooleanArray,
        g: Gradient,
        textGrad: Gradient,
        w: Int,
        h: Int,
        gain: DoubleArray?,
    ): Detection? {
        // When refining fails, the unrefined candidate quad is scored instead.
        val refined = refine(c.quadPx, g, w, h) ?: c.quadPx
        if (!refined.isConvex()) return null
        val supports = (0..3).map { i -> sideSupport(refined.points[i], refined.points[(i + 1) % 4], refined, g, gray, w, h) }
        // A weak side triggers a wider search; keep it only if it improves the weakest side.
        val quad = if (supports.any { it < 0.5 }) {
            val wide = refineWide(refined, supports, g, gray, w, h)
            if (wide != null && wide.isConvex()) {
                val wideSupports = (0..3).map { i -> sideSupport(wide.points[i], wide.points[(i + 1) % 4], wide, g, gray, w, h) }
                // The wide result must strictly raise the weakest side, or the narrow refinement
                // stays.
                if (wideSupports.min() > supports.min()) wide else refined
            } else refined
        } else refined

        // Learned quads may only move inward a bounded distance from the proposal.
        var scored = quad
        if (c.source == "learned") {
            // For example, a 640×480 frame has an 800 px diagonal, so a learned side may move at
            // most 1.6 px inward.
            val cap = hypot(w.toDouble(), h.toDouble()) * LEARNED_MAX_INWARD
            val bounded = clampInward(quad, c.quadPx, cap)
            if (bounded != null && bounded.isConvex() && bounded != quad) {
                scored = bounded
            }
        }
        val level = interiorLevel(scored, gray, w, h)
        val edgeScores = (0..3).map { i ->
            sideSupport(scored.points[i], scored.points[(i + 1) % 4], scored, g, gray, w, h, paperLevel = level)
        }
        val edge = edgeScores.min()
        // Each side is floored at 1e-3 so one zero side does not zero the mean. For example, sides
        // 0.9, 0.9, 0.8 and 0.7 give 0.82, so richness is about 0.68.
        val geoMean = edgeScores.fold(1.0) { acc, s -> acc * s.coerceAtLeast(1e-3) }.pow(0.25)
        val richness =
            if (edge < 0.65) 0.0
            else ((geoMean - 0.65) / 0.25).coerceIn(0.0, 1.0)
        // Corners more than 1 px outside the frame, or a side lying along a border, mark the
        // detection as partial and so implausible.
        val partial = scored.points.any { it.x < -1.0 || it.y < -1.0 || it.x > w + 1 || it.y > h + 1 } ||
            isPartial(scored, w, h)

        val interiorSat = interiorStats(scored, img, gain).first
        val brightLift = level - ringMean(scored, gray, w, h)
        val liftRel = brightLift / level.coerceAtLeast(1.0)
        val outside = 1.0 - leakFraction(scored, background, w, h)
        val edgeExit = exitFraction(scored, background, w, h)
        val areaFraction = scored.area() / (w * h)
        val shapePlausible = if (c.source == "learned") projectivePlausible(scored) else anglesPlausible(scored)
        val plausible = shapePlausible &&
            (0.08 <= areaFraction && areaFraction <= 0.98) &&
            !partial

        // Median saturation of 0.25 or less passes fully, 0.35 gives 0.5, and 0.45 or more gives
        // 0.
        val csGate = if (interiorSat <= 0.25) 1.0 else ((0.45 - interiorSat) / 0.20).coerceIn(0.0, 1.0)
        val topGate = ((liftRel - 0.02) / 0.04).coerceIn(0.0, 1.0)
        val membGate = ((outside - 0.75) / 0.20).coerceIn(0.0, 1.0)
        val exitGate = ((edgeExit - 0.60) / 0.30).coerceIn(0.0, 1.0)
        val orientation = orientationConsistency(scored, textGrad, w, h)
        // The gates multiply, so any single gate at 0 makes the confidence 0.
        val confidence = richness * membGate * exitGate * csGate * topGate * orientation
        // Implausible shapes stay in the list but are scaled to a fifth.
        var rank = if (!plausible) confidence * 0.2 else confidence

        // Learned candidates may also rank on their peak and a tolerant side support.
        if (c.source == "learned") {
            // A peak of 0.86 gives 0.5, and 0.90 or more gives 1.
            val peakGate = ((c.peak - LEARNED_PEAK_MIN) / 0.08).coerceIn(0.0, 1.0)
            // For example, an 800 px diagonal gives an 8 px tolerance; it is never below 1 px.
            val tol = (hypot(w.toDouble(), h.toDouble()) * LEARNED_SUPPORT_TOL).toInt().coerceAtLeast(1)
            val wideEdge = run {
                var m = sideSupport(scored.points[0], scored.points[1], scored, g, gray, w, h, paperLevel = level, tolPx = tol)
                for (i in 1..3) m = minOf(m, sideSupport(scored.points[i], scored.points[(i + 1) % 4], scored, g, gray, w, h, paperLevel = level, tolPx = tol))
                maxOf(edge, m)
            }
            val wideGate = if (wideEdge < 0.5) 0.0 else ((wideEdge - 0.5) / 0.30).coerceIn(0.0, 1.0)
            // An implausible learned quad gets nothing from this path and keeps at most confidence
            // × 0.2.
            rank = maxOf(rank, peakGate * wideGate * csGate * (if (!plausible) 0.0 else 1.0))
        }

        // Corners are clamped to the unit square here; the stored proposal is not clamped.
        val normalized = scored.map { Pt((it.x / w).coerceIn(0.0, 1.0), (it.y / h).coerceIn(0.0, 1.0)) }
        val proposal = c.quadPx.map { Pt(it.x / w, it.y / h) }
        return Detection(
            normalized,
            rank,
            Detail(
                edge, outside, interiorSat, brightLift, plausible, edgeScores,
                proposal, normalized, c.source, partial, orientation, edgeExit, c.peak,
            ),
        )
    }

    /**
     * Half-resolution map of the cells a flood fill reaches from the frame
     * border without crossing strong edges or large luma steps.
     */
    internal fun backgroundReach(rawLuma: FloatArray, w: Int, h: Int): BooleanArray {
        val dw = maxOf(1, w / 2)
        val dh = maxOf(1, h / 2)
        val smooth = rawLuma.halve(w, h).boxBlur(dw, dh, 1)
        val grad = FloatArray(dw * dh)
        // Only interior cells get a gradient, so border cells stay 0 and are never walls. Every
        // non-wall border cell can seed the fill.
        for (y in 1 until dh - 1) for (x in 1 until dw - 1) {
            val i = y * dw + x
            val gx = (smooth[i + 1] - smooth[i - 1]) / 2f
            val gy = (smooth[i + dw] - smooth[i - dw]) / 2f
            grad[i] = sqrt(gx * gx + gy * gy)
        }
        val localGrad = grad.boxBlur(dw, dh, 6)
        // Walls: strong gradients that also stand out from their neighbourhood.
        val wall = BooleanArray(dw * dh) { grad[it] > BG_EDGE && grad[it] > localGrad[it] * 2f }
        val bg = BooleanArray(dw * dh)
        val level = FloatArray(dw * dh)
        // Each cell is enqueued at most once because bg is set before it is queued, so dw × dh
        // slots always suffice.
        val queue = IntArray(dw * dh)
        var count = 0
        fun seed(i: Int) {
            if (!bg[i] && !wall[i]) {
                bg[i] = true
                level[i] = smooth[i]
                queue[count++] = i
            }
        }
        fun grow(here: Float, ref: Float, i: Int) {
            if (!bg[i] && !wall[i]) {
                val v = smooth[i]
                // Two limits apply: the step from the current cell bounds local change, and the
                // drift from the carried level bounds slow ramps.
                if (abs(v - here) <= BG_STEP) {
                    val drift = v - ref
                    if (abs(drift) <= BG_REF) {
                        bg[i] = true
                        // The background level follows the fill slowly.
                        level[i] = ref + drift * 0.05f
                        queue[count++] = i
                    }
                }
            }
        }
        // Corner cells are seeded twice; the bg check ignores the repeat.
        for (x in 0 until dw) { seed(x); seed((dh - 1) * dw + x) }
        for (y in 0 until dh) { seed(y * dw); seed(y * dw + dw - 1) }
        var head = 0
        while (head < count) {
            val i = queue[head++]
            val x = i % dw
            val y = i / dw
            val here = smooth[i]
            val ref = level[i]
            if (x > 0) grow(here, ref, i - 1)
            if (x < dw - 1) grow(here, ref, i + 1)
            if (y > 0) grow(here, ref, i - dw)
            if (y < dh - 1) grow(here, ref, i + dw)
        }
        return bg
    }

    private fun bgAt(bg: BooleanArray, w: Int, h: Int, x: Double, y: Double): Boolean? {
        val dw = maxOf(1, w / 2)
        val dh = maxOf(1, h / 2)
        // Full-frame coordinates map to half-resolution cells. Points outside the frame give null
        // and are skipped by callers.
        val cx = (x / 2).toInt()
        val cy = (y / 2).toInt()
        if (cx !in 0 until dw || cy !in 0 until dh) return null
        return bg[cy * dw + cx]
    }

    /** Fraction of interior samples the background flood fill reaches. */
    private fun leakFraction(q: Quad, bg: BooleanArray, w: Int, h: Int): Double {
        var leaked = 0
        var seen = 0
        for (i in 1..16) for (j in 1..16) {
            val u = 0.05 + 0.9 * i / 17.0
            val v = 0.05 + 0.9 * j / 17.0
            val top = Pt(q.tl.x + (q.tr.x - q.tl.x) * u, q.tl.y + (q.tr.y - q.tl.y) * u)
            val bot = Pt(q.bl.x + (q.br.x - q.bl.x) * u, q.bl.y + (q.br.y - q.bl.y) * u)
            val p = Pt(top.x + (bot.x - top.x) * v, top.y + (bot.y - top.y) * v)
            val onBg = bgAt(bg, w, h, p.x, p.y) ?: continue
            seen++
            if (onBg) leaked++
        }
        // With no in-frame sample, the whole interior counts as leaked, so the outside gate falls
        // to 0.
        return if (seen == 0) 1.0 else leaked.toDouble() / seen
    }

    /**
     * Weakest side's fraction of just-outside samples that lie on background;
     * a side with fewer than 32 in-frame samples counts as 0.
     */
    private fun exitFraction(q: Quad, bg: BooleanArray, w: Int, h: Int): Double {
        val pts = q.points
        var worst = 1.0
        for (i in 0 until 4) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val n = outwardNormal(a, b, q)
            var seen = 0
            var onBackground = 0
            for (s in 0 until 32) {
                val t = s * 0.88 / 31 + 0.06
                for (off in intArrayOf(6, 12)) {
                    val onBg = bgAt(bg, w, h, a.x + (b.x - a.x) * t + n.x * off, a.y + (b.y - a.y) * t + n.y * off) ?: continue
                    seen++
                    if (onBg) onBackground++
                }
            }
            // Each side takes up to 64 samples (32 positions at 6 and 12 px). If fewer than half
            // are in frame, the side scores 0.
            worst = minOf(worst, if (seen < 32) 0.0 else onBackground.toDouble() / seen)
        }
        return worst
    }

    /** Fraction of interior samples whose [map] value reaches [minPaper]. */
    private fun paperFraction(q: Quad, map: FloatArray, w: Int, h: Int, minPaper: Double): Double {
        var paper = 0
        var seen = 0
        for (i in 1..16) for (j in 1..16) {
            val p = bilerp(q, 0.05 + 0.9 * i / 17.0, 0.05 + 0.9 * j / 17.0)
            seen++
            if (map[p.y.toInt().coerceIn(0, h - 1) * w + p.x.toInt().coerceIn(0, w - 1)] >= minPaper) paper++
        }
        return paper.toDouble() / seen
    }

    /** True when a whole side runs along a frame border. */
    private fun isPartial(q: Quad, w: Int, h: Int): Boolean {
        // For example, a 640 px side gives a 9.6 px margin.
        val margin = maxOf(w, h) * 0.015
        val pts = q.points
        for (i in 0 until 4) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val left = a.x < margin && b.x < margin
            val right = a.x > w - margin && b.x > w - margin
            val top = a.y < margin && b.y < margin
            val bottom = a.y > h - margin && b.y > h - margin
            if (left || right || top || bottom) return true
        }
        return false
    }

    /** 80th-percentile interior luma. */
    private fun interiorLevel(q: Quad, closed: FloatArray, w: Int, h: Int): Double {
        val samples = ArrayList<Float>(300)
        for (i in 1..16) for (j in 1..16) {
            val p = bilerp(q, i * 0.88 / 17.0 + 0.06, j * 0.88 / 17.0 + 0.06)
            samples.add(closed[p.y.toInt().coerceIn(0, h - 1) * w + p.x.toInt().coerceIn(0, w - 1)])
        }
        samples.sort()
        return samples[(samples.size * 0.8).toInt()].toDouble()
    }

    /**
     * 1.0 when the interior has no dominant gradient orientation or it lines
     * up with a side; down to 0.7 when it is 35° or more off every side.
     */
    private fun orientationConsistency(q: Quad, g: Gradient, w: Int, h: Int): Double {
        var sxx = 0.0
        val ex = Pt(1.0, 0.0)
        val ey = Pt(0.0, 1.0)
        var syy = 0.0
        var sxy = 0.0
        var n = 0
        for (i in 1..20) for (j in 1..20) {
            val p = bilerp(q, i * 0.8 / 21 + 0.1, j * 0.8 / 21 + 0.1)
            val gx = g.along(p.x, p.y, ex)
            val gy = g.along(p.x, p.y, ey)
            sxx += gx * gx
            syy += gy * gy
            sxy += gx * gy
            n++
        }
        val energy = sxx + syy
        // Mean squared gradient under 4 counts as a flat interior, which is not penalised.
        if (energy / n < 4.0) return 1.0
        val diff = sxx - syy
        // Coherence below 0.35 means no single orientation dominates, so no penalty applies.
        if (sqrt(diff * diff + 4 * sxy * sxy) / energy < 0.35) return 1.0
        // The dominant gradient orientation comes from the structure tensor. It is defined modulo
        // 180°, so gradient polarity does not matter.
        val dominant = atan2(2 * sxy, diff) * 0.5
        fun angDiff(a: Double, b: Double): Double {
            val d = abs(a - b) % PI
            return Math.toDegrees(if (d > PI / 2) PI - d else d)
        }
        val pts = q.points
        val sideAngles = (0 until 4).map { i ->
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            // This is the angle of the side's normal, not of the side. An interior gradient along
            // a normal means strokes parallel to that side.
            atan2(b.x - a.x, -(b.y - a.y))
        }
        val best = sideAngles.minOf { angDiff(it, dominant) }
        if (best <= 20.0) return 1.0
        if (best >= 35.0) return 0.7
        // The penalty is linear between 20° and 35°; for example, 27.5° gives 0.85.
        return 1.0 - (best - 20) * 0.3 / 15
    }

    /** Unit normal of side a→b pointing away from the quad's centroid. */
    private fun outwardNormal(a: Pt, b: Pt, q: Quad): Pt {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = hypot(dx, dy)
        var nx = dy / len
        var ny = -dx / len
        val cx = q.points.sumOf { it.x } / 4
        val cy = q.points.sumOf { it.y }
        // cx is already divided by 4, while cy is divided here. The flip makes the normal point
        // away from the centroid whatever the corner winding.
        if (((a.x + b.x) / 2 - cx) * nx + ((a.y + b.y) / 2 - cy / 4) * ny < 0.0) {
            nx = -nx
            ny = -ny
        }
        return Pt(nx, ny)
    }

    /** Mean absolute normal gradient along a side shifted by [offset]. */
    private fun edgeEnergy(a: Pt, b: Pt, n: Pt, offset: Double, g: Gradient): Double {
        var sum = 0.0
        for (i in 0 until SIDE_SAMPLES) {
            // Samples cover 10–90% of the side so the corners, where two edges meet, do not count.
            val t = i * 0.8 / (SIDE_SAMPLES - 1) + 0.1
            sum += abs(g.along(a.x + (b.x - a.x) * t + n.x * offset, a.y + (b.y - a.y) * t + n.y * offset, n))
        }
        return sum / SIDE_SAMPLES
    }

    /**
     * Snaps each side to the strongest parallel edge, then tilts it by
     * searching each end's offset; null when sides don't meet inside the frame.
     */
    private fun refine(q: Quad, g: Gradient, w: Int, h: Int): Quad? {
        val pts = q.points
        val lines = (0 until 4).map { i ->
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val n = outwardNormal(a, b, q)
            var best = 0.0
            var bestEnergy = -1.0
            var off = -REFINE_RANGE.toDouble()
            while (off <= REFINE_RANGE.toDouble()) {
                val e = edgeEnergy(a, b, n, off, g)
                // A tie keeps the earlier, more inward offset; the search runs from −8 to +8 in
                // 0.5 px steps, 33 offsets in all.
                if (e > bestEnergy + 1e-9) {
                    best = off
                    bestEnergy = e
                }
                off += 0.5
            }
            var start = best
            var end = best
            // Two rounds of alternating search: the start offset is tuned with the end held, then
            // the end is tuned against the new start. This tilts the side within ±3 px of the
            // snapped offset at each end.
            repeat(2) {
                var startEnergy = -1.0
                var nextStart = start
                var t = start - 3.0
                while (t <= start + 3.0) {
                    val e = endEnergy(a, b, n, t, end, g)
                    if (e > startEnergy + 1e-9) {
                        nextStart = t
                        startEnergy = e
                    }
                    t += 0.5
                }
                var endEnergy = -1.0
                var nextEnd = end
                t = end - 3.0
                while (t <= end + 3.0) {
                    val e = endEnergy(a, b, n, nextStart, t, g)
                    if (e > endEnergy + 1e-9) {
                        nextEnd = t
                        endEnergy = e
                    }
                    t += 0.5
                }
                end = nextEnd
                start = nextStart
            }
            // The normal points outward, so subtracting EDGE_SAFETY_PX pulls the side 1.5 px into
            // the quad.
            val s0 = start - EDGE_SAFETY_PX
            val p0 = Pt(a.x + n.x * s0, a.y + n.y * s0)
            val s1 = end - EDGE_SAFETY_PX
            val p1 = Pt(b.x + n.x * s1, b.y + n.y * s1)
            Line(p0, Pt(p1.x - p0.x, p1.y - p0.y))
        }
        // Corner i is where side i−1 meets side i. Parallel neighbours make the whole refine
        // return null.
        val corners = (0 until 4).map { i -> intersect(lines[(i + 3) % 4], lines[i]) ?: return null }
        if (corners.any { it.x < -2.0 || it.y < -2.0 || it.x > w + 2 || it.y > h + 2 }) return null
        return Quad(corners[0], corners[1], corners[2], corners[3])
    }

    /** Mean absolute normal gradient along a side whose offset runs from [d0] to [d1]. */
    private fun endEnergy(a: Pt, b: Pt, n: Pt, d0: Double, d1: Double, g: Gradient): Double {
        var sum = 0.0
        for (i in 0 until SIDE_SAMPLES) {
            val t = i * 0.8 / (SIDE_SAMPLES - 1) + 0.1
            // d0 and d1 are the offsets at a and b; sample points interpolate them.
            val off = d0 + (d1 - d0) * t
            sum += abs(g.along(a.x + (b.x - a.x) * t + n.x * off, a.y + (b.y - a.y) * t + n.y * off, n))
        }
        return sum / SIDE_SAMPLES
    }

    /** Intersection of two lines; null when they are parallel. */
    private fun intersect(l1: Line, l2: Line): Pt? {
        val det = l1.d.x * l2.d.y - l1.d.y * l2.d.x
        if (abs(det) < 1e-9) return null
        // This is Cramer's rule for p1 + t·d1 = p2 + s·d2, solved for t.
        val t = ((l2.p.x - l1.p.x) * l2.d.y - (l2.p.y - l1.p.y) * l2.d.x) / det
        return Pt(l1.p.x + l1.d.x * t, l1.p.y + l1.d.y * t)
    }

    /**
     * Fraction of side samples with edge evidence: a strong normal gradient or
     * a luma step. With [paperLevel], only samples whose outside is darker than
     * the paper count; with [tolPx] > 0, each sample may match within that many
     * pixels along the normal.
     */
    private fun sideSupport(
        a: Pt, b: Pt, q: Quad, g: Gradient, luma: FloatArray, w: Int, h: Int,
        samples: Int = SIDE_SAMPLES, paperLevel: Double? = null, tolPx: Int = 0,
    ): Double {
        val supported: Double
        if (tolPx > 0) {
            val n = outwardNormal(a, b, q)
            var hits = 0
            for (i in 0 until samples) {
                val t = i * 0.84 / (samples - 1) + 0.08
                val x = a.x + (b.x - a.x) * t
                val y = a.y + (b.y - a.y) * t
                for (o in -tolPx..tolPx) {
                    val px = x + n.x * o
                    val py = y + n.y * o
                    // The strongest of three gradient samples at −1, 0 and +1 px along the normal
                    // tolerates sub-pixel misplacement.
                    val slope = maxOf(
                        abs(g.along(px, py, n)),
                        maxOf(abs(g.along(px + n.x, py + n.y, n)), abs(g.along(px - n.x, py - n.y, n))),
                    )
                    // The outside must be darker than the paper by max(6, 5%). At a level of 200
                    // that margin is 10; at 100 it is 6.
                    if ((paperLevel == null || outsideLevel(px, py, n, luma, w, h) < paperLevel - maxOf(6.0, paperLevel * 0.05)) &&
                        (slope >= SUPPORT_SLOPE || step(px, py, n, luma, w, h) >= STEP_MIN)
                    ) {
                        hits++
                        break
                    }
                }
            }
            supported = hits.toDouble()
        } else {
            val n = outwardNormal(a, b, q)
            val steps = DoubleArray(samples)
            var sloped = 0
            for (i in 0 until samples) {
                val t = i * 0.84 / (samples - 1) + 0.08
                val x = a.x + (b.x - a.x) * t
                val y = a.y + (b.y - a.y) * t
                val slope = maxOf(
                    abs(g.along(x, y, n)),
                    maxOf(abs(g.along(x + n.x, y + n.y, n)), abs(g.along(x - n.x, y - n.y, n))),
                )
                val darkOutside = paperLevel == null ||
                    outsideLevel(x, y, n, luma, w, h) < paperLevel - maxOf(6.0, paperLevel * 0.05)
                // The slope count and the step count are kept apart, and the larger one is the
                // support.
                if (slope >= SUPPORT_SLOPE && darkOutside) sloped++
                steps[i] = if (darkOutside) step(x, y, n, luma, w, h) else 0.0
            }
            val sorted = steps.sorted()
            // Without a paper level, the median step decides which polarity counts.
            var sign = 1.0
            // The negated comparison also sends a NaN median to negative polarity. With a paper
            // level, only inside-brighter steps count.
            if (paperLevel == null && !(sorted[samples / 2] >= 0.0)) sign = -1.0
            var stepped = 0
            for (i in 0 until samples) {
                if (steps[i] * sign >= STEP_MIN) stepped++
            }
            supported = maxOf(sloped, stepped).toDouble()
        }
        return supported / samples
    }

    /** Mean luma 3–8 px outside the point along [n]. */
    private fun outsideLevel(x: Double, y: Double, n: Pt, luma: FloatArray, w: Int, h: Int): Double {
        var sum = 0.0
        for (i in 3 until 9) {
            sum += sampleLuma(luma, w, h, x + n.x * i, y + n.y * i)
        }
        return sum / 6
    }

    /** Mean inside luma minus mean outside luma, 2–5 px each side along [n]. */
    private fun step(x: Double, y: Double, n: Pt, luma: FloatArray, w: Int, h: Int): Double {
        var inside = 0.0
        var outside = 0.0
        for (i in 2 until 6) {
            inside += sampleLuma(luma, w, h, x - n.x * i, y - n.y * i)
            outside += sampleLuma(luma, w, h, x + n.x * i, y + n.y * i)
        }
        return (inside - outside) / 4
    }

    private fun sampleLuma(l: FloatArray, w: Int, h: Int, x: Double, y: Double): Double =
        l[y.toInt().coerceIn(0, h - 1) * w + x.toInt().coerceIn(0, w - 1)].toDouble()

    /**
     * Keeps each refined side unless it lies more than [maxIn] inside the
     * matching side of [ref], in which case the reference side is used.
     */
    internal fun clampInward(refined: Quad, ref: Quad, maxIn: Double): Quad? {
        val refPts = ref.points
        val pts = refined.points
        val lines = (0 until 4).map { i ->
            fun off(origin: Pt, n: Pt, p: Pt) = (p.x - origin.x) * n.x + (p.y - origin.y) * n.y
            val a = refPts[i]
            val j = (i + 1) % 4
            val b = refPts[j]
            val n = outwardNormal(a, b, ref)
            val p0 = pts[i]
            val p1 = pts[j]
            // A negative offset along the reference's outward normal means the refined endpoint
            // moved inward. Outward moves are not limited.
            if (off(a, n, p0) < -maxIn || off(a, n, p1) < -maxIn) {
                Line(a, Pt(b.x - a.x, b.y - a.y))
            } else {
                Line(p0, Pt(p1.x - p0.x, p1.y - p0.y))
            }
        }
        val corners = (0 until 4).map { i -> intersect(lines[(i + 3) % 4], lines[i]) ?: return null }
        return Quad(corners[0], corners[1], corners[2], corners[3])
    }

    /**
     * Moves each weakly supported side to the offset with the largest mean
     * luma step within ±6% of the longer frame side (at least 8 px).
     */
    private fun refineWide(q: Quad, support: List<Double>, g: Gradient, luma: FloatArray, w: Int, h: Int): Quad? {
        val pts = q.points
        // For example, on a 640 px side the reach is 38 px, which gives 77 offsets.
        val reach = (maxOf(w, h) * 0.06).toInt().coerceAtLeast(8)
        val lines = (0 until 4).map { i ->
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            if (support[i] >= 0.5) {
                Line(a, Pt(b.x - a.x, b.y - a.y))
            } else {
                val n = outwardNormal(a, b, q)
                var best = 0.0
                var bestStep = -1.0
                for (o in -reach..reach) {
                    val off = o.toDouble()
                    val p0 = Pt(a.x + n.x * off, a.y + n.y * off)
                    val p1 = Pt(b.x + n.x * off, b.y + n.y * off)
                    var sum = 0.0
                    for (k in 0 until SIDE_SAMPLES) {
                        val t = k * 0.8 / (SIDE_SAMPLES - 1) + 0.1
                        sum += step(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t, n, luma, w, h)
                    }
                    val mean = sum / SIDE_SAMPLES
                    // A strict comparison keeps the most inward offset on ties.
                    if (mean > bestStep) {
                        best = off
                        bestStep = mean
                    }
                }
                val shift = best - EDGE_SAFETY_PX
                // The weak side is shifted parallel to itself; it is not tilted.
                Line(Pt(a.x + n.x * shift, a.y + n.y * shift), Pt(b.x - a.x, b.y - a.y))
            }
        }
        val corners = (0 until 4).map { i -> intersect(lines[(i + 3) % 4], lines[i]) ?: return null }
        if (corners.any { it.x < -2.0 || it.y < -2.0 || it.x > w + 2 || it.y > h + 2 }) return null
        return Quad(corners[0], corners[1], corners[2], corners[3])
    }

    /**
     * Per-channel gains that whiten the mean colour of the brightest ~5% of
     * pixels; null when that colour is too dark or too saturated outside the
     * warm and cool hue bands.
     */
    private fun illuminant(img: Raster): DoubleArray? {
        val hist = IntArray(256)
        for (p in img.pixels) hist[Raster.lumaOf(p).toInt().coerceIn(0, 255)]++
        val target = img.pixels.size * 0.05
        var level = 255
        var count = 0
        // Bins are added from 255 down until 5% of the pixels are counted. For example, 640×480
        // gives a target of 15,360 pixels.
        while (level > 0 && count < target) {
            count += hist[level]
            level--
        }
        var r = 0.0
        var n = 0
        var g = 0.0
        var b = 0.0
        for (p in img.pixels) {
            // The test includes the last bin added, so slightly more than 5% may be averaged.
            if (Raster.lumaOf(p) >= level) {
                r += (p shr 16 and 0xff)
                g += (p shr 8 and 0xff)
                b += (p and 0xff)
                n++
            }
        }
        if (n == 0) return null
        val rm = r / n
        val gm = g / n
        val bm = b / n
        val mx = maxOf(rm, maxOf(gm, bm))
        val mn = minOf(rm, minOf(gm, bm))
        // A brightest mean under 60 in every channel gives no reliable illuminant.
        if (mx < 60.0) return null
        val sat = (mx - mn) / mx
        if (sat > 0.1) {
            val hue = hueDegrees(rm, gm, bm)
            // Tinted highlights are accepted only when their hue is in the 15–45° or 190–240° band
            // and saturation is at most 0.5.
            if ((hue !in 15.0..45.0 && hue !in 190.0..240.0) || sat > 0.5) return null
        }
        // For example, a mean of (220, 200, 180) has saturation 0.18 and hue 30°, giving gains 1,
        // 1.1 and 1.22.
        return doubleArrayOf(mx / rm.coerceAtLeast(1.0), mx / gm.coerceAtLeast(1.0), mx / bm.coerceAtLeast(1.0))
    }

    private fun hueDegrees(r: Double, g: Double, b: Double): Double {
        val mx = maxOf(r, maxOf(g, b))
        val d = mx - minOf(r, minOf(g, b))
        if (d <= 0.0) return 0.0
        val hue = if (mx == r) {
            // Kotlin's % keeps the sign, so a negative hue is wrapped at the end.
            60 * ((g - b) / d % 6)
        } else if (mx == g) {
            60 * ((b - r) / d + 2)
        } else {
            ((r - g) / d + 4) * 60
        }
        return if (hue < 0.0) hue + 360 else hue
    }

    /** Median interior saturation (after [gain]) and mean of the brighter half of interior luma. */
    private fun interiorStats(q: Quad, img: Raster, gain: DoubleArray?): Pair<Double, Double> {
        val sats = ArrayList<Double>(400)
        val lumas = ArrayList<Double>(400)
        // The grid holds 19×19 = 361 samples over 14–86% of the quad.
        for (i in 1 until 20) for (j in 1 until 20) {
            val u = i * 0.8 / 20.0 + 0.1
            val v = j * 0.8 / 20.0 + 0.1
            val top = Pt(q.tl.x + (q.tr.x - q.tl.x) * u, q.tl.y + (q.tr.y - q.tl.y) * u)
            val bot = Pt(q.bl.x + (q.br.x - q.bl.x) * u, q.bl.y + (q.br.y - q.bl.y) * u)
            val color = img.get(
                (top.x + (bot.x - top.x) * v).toInt().coerceIn(0, img.width - 1),
                (top.y + (bot.y - top.y) * v).toInt().coerceIn(0, img.height - 1),
            )
            var r = (color shr 16 and 0xff).toDouble()
            var g = (color shr 8 and 0xff).toDouble()
            var b = (color and 0xff).toDouble()
            // Gains change only the saturation; the luma uses the raw colour.
            if (gain != null) {
                r *= gain[0]
                g *= gain[1]
                b *= gain[2]
            }
            val mx = maxOf(r, maxOf(g, b))
            val mn = minOf(r, minOf(g, b))
            sats.add(if (mx <= 0.0) 0.0 else (mx - mn) / mx)
            lumas.add(Raster.lumaOf(color).toDouble())
        }
        sats.sort()
        lumas.sort()
        val upper = lumas.subList(lumas.size / 2, lumas.size)
        return sats[sats.size / 2] to upper.average()
    }

    /** Mean luma 6 and 10 px outside the sides. */
    private fun ringMean(q: Quad, luma: FloatArray, w: Int, h: Int): Double {
        val pts = q.points
        var n = 0
        var sum = 0.0
        for (i in 0 until 4) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val normal = outwardNormal(a, b, q)
            for (s in 0 until 32) {
                val t = s * 0.8 / 31 + 0.1
                for (off in intArrayOf(6, 10)) {
                    val x = (a.x + (b.x - a.x) * t + normal.x * off).toInt()
                    val y = (a.y + (b.y - a.y) * t + normal.y * off).toInt()
                    if (x in 0 until w && y in 0 until h) {
                        sum += luma[y * w + x]
                        n++
                    }
                }
            }
        }
        // With no in-frame ring sample the mean is 0, so the lift equals the whole interior level.
        if (n == 0) return 0.0
        return sum / n
    }

    /** Shape check for a perspective view of a rectangle: sides, corner angles and side ratios. */
    internal fun projectivePlausible(q: Quad): Boolean {
        if (!q.isConvex()) return false
        val pts = q.points
        val diag = maxOf(pts[0].dist(pts[2]), pts[1].dist(pts[3]))
        if (diag <= 0.0) return false
        val sides = DoubleArray(4) { i -> pts[i].dist(pts[(i + 1) % 4]) }
        for (i in 0 until 4) {
            // Each side must be at least 8% of the longer diagonal.
            if (sides[i] < 0.08 * diag) return false
        }
        for (i in 0 until 4) {
            val prev = pts[(i + 3) % 4]
            val cur = pts[i]
            val next = pts[(i + 1) % 4]
            val ax = prev.x - cur.x
            val ay = prev.y - cur.y
            val bx = next.x - cur.x
            val by = next.y - cur.y
            // The cosine is clamped so rounding just past ±1 cannot make acos NaN.
            val angle = Math.toDegrees(acos(((ax * bx + ay * by) / (hypot(ax, ay) * hypot(bx, by))).coerceIn(-1.0, 1.0)))
            if (angle < 20.0 || angle > 165.0) return false
        }
        val r0 = sides[0] / sides[2]
        val r1 = sides[1] / sides[3]
        // Opposite sides may differ at most fourfold.
        if (maxOf(r0, 1 / r0) > 4.0 || maxOf(r1, 1 / r1) > 4.0) return false
        val aspect = (sides[0] + sides[2]) / (sides[1] + sides[3])
        return 0.2 <= aspect && aspect <= 5.0
    }

    /** Corner angles within 35°–145° and an aspect ratio within 0.2–5. */
    private fun anglesPlausible(q: Quad): Boolean {
        val pts = q.points
        for (i in 0 until 4) {
            val prev = pts[(i + 3) % 4]
            val cur = pts[i]
            val next = pts[(i + 1) % 4]
            val ax = prev.x - cur.x
            val ay = prev.y - cur.y
            val bx = next.x - cur.x
            val by = next.y - cur.y
            val angle = Math.toDegrees(acos(((ax * bx + ay * by) / (hypot(ax, ay) * hypot(bx, by))).coerceIn(-1.0, 1.0)))
            if (angle < 35.0 || angle > 145.0) return false
        }
        // The ratio compares the two sides that meet at corner 0.
        val ratio = pts[0].dist(pts[1]) / pts[0].dist(pts[3])
        return 0.2 <= ratio && ratio <= 5.0
    }

    /** Largest 4-connected component of [mask]; null when the mask is empty. */
    private fun largestComponent(mask: BooleanArray, w: Int, h: Int): BooleanArray? {
        val n = w * h
        val labels = IntArray(n)
        val queue = IntArray(n)
        var bestLabel = 0
        var label = 0
        var bestSize = 0
        for (start in mask.indices) {
            if (mask[start] && labels[start] == 0) {
                label++
                queue[0] = start
                labels[start] = label
                var size = 1
                var head = 0
                while (head < size) {
                    val i = queue[head++]
                    val x = i % w
                    val y = i / w
                    if (x > 0) {
                        val j = i - 1
                        if (mask[j] && labels[j] == 0) {
                            labels[j] = label
                            queue[size++] = j
                        }
                    }
                    if (x < w - 1) {
                        val j = i + 1
                        if (mask[j] && labels[j] == 0) {
                            labels[j] = label
                            queue[size++] = j
                        }
                    }
                    if (y > 0) {
                        val j = i - w
                        if (mask[j] && labels[j] == 0) {
                            labels[j] = label
                            queue[size++] = j
                        }
                    }
                    if (y < h - 1) {
                        val j = i + w
                        if (mask[j] && labels[j] == 0) {
                            labels[j] = label
                            queue[size++] = j
                        }
                    }
                }
                // A tie keeps the component found first in scan order.
                if (size > bestSize) {
                    bestLabel = label
                    bestSize = size
                }
            }
        }
        // Label 0 marks unlabelled cells, so bestLabel 0 means the mask had no true cell.
        if (bestLabel == 0) return null
        return BooleanArray(n) { labels[it] == bestLabel }
    }

    private class Gradient(private val luma: FloatArray, private val width: Int, private val height: Int) {
        /**
         * Neighbours past the border repeat the edge value.
         */
        private fun at(x: Int, y: Int): Float = luma[y.coerceIn(0, height - 1) * width + x.coerceIn(0, width - 1)]

        private fun sample(x: Double, y: Double): Float {
            val x0 = x.toInt()
            val y0 = y.toInt()
            val tx = (x - x0).toFloat()
            val ty = (y - y0).toFloat()
            val a = at(x0, y0)
            val b = at(x0 + 1, y0)
            val c = at(x0, y0 + 1)
            val d = at(x0 + 1, y0 + 1)
            return a * (1 - tx) * (1 - ty) + b * tx * (1 - ty) + c * (1 - tx) * ty + d * tx * ty
        }

        fun along(x: Double, y: Double, n: Pt): Double {
            val ahead = sample(x + n.x, y + n.y)
            val behind = sample(x - n.x, y - n.y)
            // n is a unit vector, so half the difference over ±1 px is the slope per pixel.
            return (ahead - behind) / 2.0
        }
    }

    // -- otsu candidate sweep -------------------------------------------------

    /** Percentile levels of [v] above [from] + 2, at least 4 apart, that seed extra region masks. */
    private fun sweepLevels(v: FloatArray, from: Float): List<Float> {
        val hist = IntArray(256)
        for (x in v.indices) hist[v[x].toInt().coerceIn(0, 255)]++
        fun pct(frac: Double): Float {
            val target = v.size * frac
            var cum = 0
            for (t in 0..255) {
                cum += hist[t]
                // Half a bin is added so a level falls between bins and splits them cleanly.
                if (cum >= target) return t + 0.5f
            }
            return 255f
        }
        val found = mutableListOf<Float>()
        for (frac in doubleArrayOf(0.55, 0.65, 0.72, 0.79, 0.85, 0.90, 0.94)) {
            val lvl = pct(frac)
            // Levels at or below from + 2, or within 4 of one already taken, are skipped.
            if (lvl <= 2 + from || found.any { abs(it - lvl) < 4f }) continue
            found.add(lvl)
        }
        return found
    }

    // -- morphology + histogram primitives -----------------------------------

    /** Two-pass (separable) van Herk running max (takeMax) or min over a (2r+1) window on a w×h map. */
    private fun FloatArray.morph(w: Int, h: Int, r: Int, takeMax: Boolean): FloatArray {
        val tmp = FloatArray(size)
        val out = FloatArray(size)
        /** horizontal pass: for each row (ry), scan columns (rx) using van Herk sliding window, results in tmp. */
        morphPass(r, takeMax, this, tmp, w, h) { ry, rx -> ry * w + rx }
        /** vertical pass: for each column (cy), scan rows (cx) using van Herk sliding window, results in out. */
        morphPass(r, takeMax, tmp, out, h, w) { cy, cx -> cx * w + cy }
        return out
    }

    /** Van Herk/Gil-Werman running max (takeMax) or min along [lines] lines of [lineLen] samples each. */
    private fun morphPass(
        r: Int, takeMax: Boolean, src: FloatArray, dst: FloatArray,
        lineLen: Int, lines: Int, idx: (Int, Int) -> Int,
    ) {
        val k = 2 * r + 1
        val left = FloatArray(lineLen)
        val right = FloatArray(lineLen)
        for (row in 0 until lines) {
            for (x in 0 until lineLen) {
                val v = src[idx(row, x)]
                // A block of k samples starts wherever x % k == 0, so the prefix max or min
                // restarts there.
                left[x] = if (x % k == 0) v else if (takeMax) maxOf(left[x - 1], v) else minOf(left[x - 1], v)
            }
            for (x in lineLen - 1 downTo 0) {
                val v = src[idx(row, x)]
                // Suffix runs restart at each block end and at the line end, so a short last block
                // is still closed.
                right[x] = if (x == lineLen - 1 || x % k == k - 1) v else if (takeMax) maxOf(right[x + 1], v) else minOf(right[x + 1], v)
            }
            for (x in 0 until lineLen) {
                val lo = maxOf(0, x - r)
                val hi = minOf(lineLen - 1, x + r)
                // The window [x−r, x+r] spans at most two blocks of k. right[lo] holds the tail of
                // the first block and left[hi] the head of the second. Example with r=2, k=5, x=6:
                // lo=4 and hi=8, so right[4] covers 4 and left[8] covers 5..8.
                dst[idx(row, x)] = if (takeMax) maxOf(right[lo], left[hi]) else minOf(right[lo], left[hi])
            }
        }
    }

    /** Otsu threshold over a 256-bin histogram of [v]; 127.5 when no split exists. */
    fun otsu(v: FloatArray): Float {
        val hist = IntArray(256)
        var n = 0.0
        for (x in v.indices) { hist[v[x].toInt().coerceIn(0, 255)]++; n++ }
        if (n == 0.0) return 127.5f
        var total = 0.0
        for (t in 0..255) total += t.toDouble() * hist[t]
        var bestT = -1
        var bestVar = 0.0
        var w0 = 0.0
        var sum0 = 0.0
        for (t in 0..255) {
            w0 += hist[t]
            if (w0 == 0.0) continue
            val w1 = n - w0
            if (w1 == 0.0) break
            sum0 += t.toDouble() * hist[t]
            val mean0 = sum0 / w0
            val mean1 = (total - sum0) / w1
            val d = mean0 - mean1
            // The between-class variance is left unnormalised; its argmax is the same.
            val varBetween = w1 * w0 * d * d
            if (varBetween > bestVar) { bestVar = varBetween; bestT = t }
        }
        // No split happens when all values fall in one bin.
        return if (bestT < 0) 127.5f else bestT + 0.5f
    }

    /**
     * Otsu over the samples on one side of [threshold] ([above] it or not); null
     * when that side holds under 20% of the samples or has no split.
     */
    private fun otsuWithin(v: FloatArray, threshold: Float, above: Boolean): Float? {
        // The chosen side must hold at least 20% of the samples to be split again.
        if (v.count { if (above) it > threshold else it <= threshold } < v.size * 0.2) return null
        return otsuRange(v) { if (above) it > threshold else it <= threshold }
    }

    /** Otsu over the samples [include] passes; null when no sample passes or no split exists. */
    private fun otsuRange(v: FloatArray, include: (Float) -> Boolean): Float? {
        val hist = IntArray(256)
        var n = 0.0
        for (x in v) if (include(x)) { hist[x.toInt().coerceIn(0, 255)]++; n++ }
        if (n == 0.0) return null
        var total = 0.0
        for (t in 0..255) total += t.toDouble() * hist[t]
        var bestT = -1
        var bestVar = 0.0
        var w0 = 0.0
        var sum0 = 0.0
        for (t in 0..255) {
            w0 += hist[t]
            if (w0 == 0.0) continue
            val w1 = n - w0
            if (w1 == 0.0) break
            sum0 += t.toDouble() * hist[t]
            val d = sum0 / w0 - (total - sum0) / w1
            val varBetween = w1 * w0 * d * d
            if (varBetween > bestVar) { bestVar = varBetween; bestT = t }
        }
        return if (bestT < 0) null else bestT + 0.5f
    }

    // -- result types ----------------------------------------------------------

    private class Candidate(
        val quadPx: Quad,
        val fill: Double,
        /** Where the candidate came from: "region", "lines" or "learned". */
        val source: String = "region",
        /** Learned peak (0 for non-learned candidates). */
        val peak: Double = 0.0,
    )

    /** Line through [p] with direction [d]. */
    private class Line(val p: Pt, val d: Pt)

    /** Per-stage timing, in milliseconds with one decimal. */
    private class Profile {
        private var t = System.nanoTime()
        private val parts = ArrayList<String>()

        fun mark(name: String) {
            val now = System.nanoTime()
            // Nanoseconds are divided by 100,000 to give tenths of a millisecond. For example,
            // 12,345,678 ns reads 12.3.
            parts.add("$name=${(now - t) / 100000 / 10.0}")
            t = now
        }

        fun summary(): String = parts.joinToString(" ")
    }

    /** A learned-proposer contribution to [detectAll]: unit-square quad + certainty peak. */
    data class Proposal(val quad: Quad, val peak: Double)
}
