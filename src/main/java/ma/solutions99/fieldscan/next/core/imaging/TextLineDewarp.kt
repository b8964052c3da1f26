package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Straightens curved text: fits a smooth 2-D polynomial field
 * `dy(x, y)` (vertical displacement, px) from the page's own text lines,
 * then resamples the page by that field. Because it follows the text
 * lines themselves, it works for any gently curved line.
 *
 * [flatten] additionally evens out the horizontal spacing: with a page
 * quad it maps the unit square through a homography to get the
 * per-column foreshortening, combines it with the field's vertical
 * stretch, and resamples columns by the page's arc length. When the
 * field is too weak or incoherent the input is returned unchanged.
 */
object TextLineDewarp {
    /**
     * Text-line field fitted in a width×height frame. coef must hold 15 entries, indexed u-power ×
     * 3 + v-power as in fit. maxShiftPx is the peak |dy| found on a 17×17 grid, and coverage is
     * the share of strip steps that tracked.
     */
    class Field(
        /** dy coefficients in normalized coords, row-major 5(u)×3(v). */
        val coef: DoubleArray,
        val width: Int,
        val height: Int,
        val maxShiftPx: Double,
        val coverage: Double,
    ) {
        fun dy(x: Double, y: Double): Double {
            val u = x / width - 0.5
            val v = y / height - 0.5
            var s = 0.0
            var pu = 1.0
            var k = 0
            repeat(5) {
                var pv = 1.0
                repeat(3) { s += coef[k] * pu * pv; pv *= v; k++ }
                pu *= u
            }
            // The fit targets dy / height, so scaling by height gives pixels. u and v run over
            // −0.5..0.5 across the frame.
            return s * height
        }

        /** ∂dy/∂y — the vertical stretch term. */
        fun dyDy(x: Double, y: Double): Double {
            val u = x / width - 0.5
            val v = y / height - 0.5
            var s = 0.0
            var pu = 1.0
            var k = 0
            repeat(5) {
                var pv = 1.0
                repeat(3) {
                    // Derivative in y. The height factor cancels against dv/dy = 1/height, so the
                    // result is dimensionless. pv holds v^(it−1) here.
                    if (it > 0) {
                        s += coef[k] * pu * it * pv
                        pv *= v
                    }
                    k++
                }
                pu *= u
            }
            return s
        }
    }

    private const val ANALYSIS_SIDE = 1200
    private const val BANDS = 14
    private const val STRIPS = 20
    private const val DEG_U = 4
    private const val DEG_V = 2

    /** Estimate the shared text-line displacement field, or null when the
     *  page is too small, the lines are (confidently) straight or the
     *  measurement is incoherent.*/
    fun estimate(page: Raster): Field? {
        val small = page.downscaled(ANALYSIS_SIDE)
        val w = small.width
        val h = small.height
        if (w < 200 || h < 200) return null
        val ink = inkMap(small)
        // Column-averaged ink profile per vertical strip, smooth along y.
        val stripW = w / STRIPS
        val profiles = Array(STRIPS) { s ->
            smooth(FloatArray(h) { y ->
                var sum = 0f
                // Columns past STRIPS × stripW (the w % STRIPS remainder) are never read.
                for (x in s * stripW until (s + 1) * stripW) sum += ink[y * w + x]
                sum / stripW
            }, 2)
        }
        // For h = 1200: half = 48, maxShift = 7 per strip step, and win = 75, so each correlation
        // window spans 151 rows.
        val half = (h * 0.04).roundToInt().coerceAtLeast(4)
        val maxShift = (h * 0.006).roundToInt().coerceAtLeast(3)
        val win = h / 16

        // Samples (u, v, dy / h): each band starts at the middle strip and
        // follows its lines outward strip by strip, accumulating the shift.
        val us = ArrayList<Double>()
        val vs = ArrayList<Double>()
        val ds = ArrayList<Double>()
        var tracked = 0
        var attempts = 0
        for (k in 0 until BANDS) {
            val y0 = (h * (k + 1.0) / (BANDS + 1)).roundToInt()
            // Each band makes at most 10 steps leftward and 9 rightward, so 19 per band and 266
            // over all bands.
            val s0 = STRIPS / 2
            val vAt = y0.toDouble() / h - 0.5
            // Anchor sample with zero shift at the middle strip pins the field's reference level.
            us += (s0 + 0.5) / STRIPS - 0.5
            vs += vAt
            ds += 0.0
            for (dir in intArrayOf(-1, 1)) {
                var d = 0.0
                var a = s0
                while (true) {
                    val b = a + dir
                    if (b !in 0 until STRIPS) break
                    // Counted before the attempt, so a walk's failing step lowers coverage.
                    attempts++
                    val r = shift(profiles[a], profiles[b], (y0 + d).roundToInt(), win, maxShift) ?: break
                    d += r
                    // A walk stops once its accumulated drift exceeds 2 × half, i.e. about 8 % of
                    // h.
                    if (abs(d) > half * 2) break
                    tracked++
                    us += (b + 0.5) / STRIPS - 0.5
                    vs += vAt
                    ds += d / h
                    a = b
                }
            }
        }
        val coverage = if (attempts == 0) 0.0 else tracked.toDouble() / attempts
        if (coverage < 0.55) return null
        val coef = fit(us, vs, ds) ?: return null
        // maxShiftPx is still 0 here. This field is only used to find the peak and is then rebuilt
        // with it.
        val field = Field(coef, page.width, page.height, 0.0, coverage)
        // Peak shift across the page, in page pixels.
        var peak = 0.0
        for (gy in 0..16) for (gx in 0..16) {
            peak = maxOf(peak, abs(field.dy(page.width * gx / 16.0, page.height * gy / 16.0)))
        }
        // Below half an analysis pixel, measured in page pixels, the page counts as straight.
        if (peak < page.height * 0.5 / h.coerceAtLeast(1)) return null // straight
        if (peak > page.height * 0.06) return null  // incoherent measurement
        return Field(coef, page.width, page.height, peak, coverage)
    }

    /** Resample the page by the field's vertical displacement. */
    fun apply(page: Raster, field: Field): Raster {
        val w = page.width
        val h = page.height
        val out = Raster(w, h)
        val scaleX = w.toDouble() / field.width
        val scaleY = h.toDouble() / field.height
        for (y in 0 until h) for (x in 0 until w) {
            // Backward map: output row y reads the source at y + dy. dy is in field pixels, so it
            // is rescaled when the page size differs from the field's frame.
            val yy = y + field.dy(x / scaleX, y / scaleY) * scaleY
            out.pixels[y * w + x] = PerspectiveWarp.sampleCubic(page.pixels, w, h, x.toDouble(), yy)
        }
        return out
    }

    /**
     * Page flatten: removes the text-line displacement and re-spaces the
     * columns by the page's arc length. With a [quad] (in a [srcW]×[srcH]
     * source frame) the per-column foreshortening comes from the
     * homography through it; [focalPx] defaults to 0.7 × the source
     * diagonal. Returns [page] unchanged when no field is found.
     */
    fun flatten(
        page: Raster,
        focalPx: Double? = null,
        quad: Quad? = null,
        srcW: Int = 0,
        srcH: Int = 0,
    ): Raster {
        val field = estimate(page) ?: return page
        val w = page.width
        val h = page.height
        // Vertical stretch per column: 1 + mean ∂dy/∂y over the middle rows.
        val n = 96
        val dc = DoubleArray(n + 1) { col ->
            val x = w * col.toDouble() / n
            // Averages nine rows from 0.18 h to 0.82 h.
            (1.0 + (1..9).sumOf { field.dyDy(x, h * (0.1 + 0.08 * it)) } / 9.0)
                .coerceIn(0.5, 2.0)
        }
        // Source x position and scale per column, along the quad's middle row.
        val sw = if (quad != null && srcW > 0) srcW.toDouble() else w.toDouble()
        val sh = if (quad != null && srcH > 0) srcH.toDouble() else h.toDouble()
        val fwd = quad?.let { EdgeCurves.unitToSource(
            it.map { c -> Pt(c.x * sw, c.y * sh) }) }
        val backF = focalPx ?: (hypot(sw, sh) * 0.7)
        val srcX = DoubleArray(n + 1)
        val ksc = DoubleArray(n + 1)
        for (col in 0..n) {
            val t = col.toDouble() / n
            if (fwd != null) {
                val a = fwd.apply(t, 0.45); val b = fwd.apply(t, 0.55)
                srcX[col] = fwd.apply(t, 0.5).x - sw / 2
                // Quad height across 0.45–0.55 of its rows, divided by 0.1, gives the local page
                // height in source px. Dividing by h gives source px per output px at this column.
                ksc[col] = dc[col] * hypot(b.x - a.x, b.y - a.y) / 0.1 / h
            } else { srcX[col] = w * t - w / 2.0; ksc[col] = dc[col] }
        }
        // Cumulative arc length across the columns (lateral and depth steps).
        val cOut = DoubleArray(n + 1)
        for (i in 1..n) {
            // Column scale is treated as inverse depth: lateral step in scaled units, and depth
            // change as backF times the change in 1/ksc.
            val dx = srcX[i] / ksc[i] - srcX[i - 1] / ksc[i - 1]
            val dz = backF * (1.0 / ksc[i - 1] - 1.0 / ksc[i])
            cOut[i] = cOut[i - 1] + sqrt(dx * dx + dz * dz)
        }
        val total = cOut[n]
        // The negated test also catches NaN.
        if (!(total > 0)) return apply(page, field)
        val u = DoubleArray(w)
        var ci = 0
        for (x in 0 until w) {
            val c = (x + 0.5) / w * total
            // c grows with x, so ci only moves forward. It stops at n − 1 so that ci + 1 stays
            // within cOut.
            while (ci < n - 1 && cOut[ci + 1] < c) ci++
            val f = ((c - cOut[ci]) / (cOut[ci + 1] - cOut[ci]).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
            // Example: w = 960, n = 96, ci = 10, f = 0.5 gives source column 105.
            u[x] = w * (ci + f) / n  // source column
        }
        val out = Raster(w, h)
        for (y in 0 until h) for (x in 0 until w) {
            out.pixels[y * w + x] = PerspectiveWarp.sampleCubic(
                page.pixels, w, h, u[x], y + field.dy(u[x], y.toDouble()))
        }
        return out
    }

    /** Routing for one page: a rotated page is rotated and then
     * [straighten]ed; otherwise the warped page is [flatten]ed through
     * [quad] and then rotated. A plausible 35 mm-equivalent [focal35mm]
     * (10–200 mm) sets the focal length in source pixels. */
    fun forPage(
        warped: Raster,
        rotation: Int,
        quad: Quad,
        srcW: Int,
        srcH: Int,
        focal35mm: Double?,
        rotate: (Raster) -> Raster,
    ): Raster {
        if (rotation != 0) {
            return straighten(rotate(warped))
        }
        // 43.27 mm: diagonal of the 35 mm frame.
        val px = focal35mm?.takeIf { it in 10.0..200.0 }
            ?.let {
                // Example: 26 mm on a 4000×3000 source (diagonal 5000) gives about 3004 px.
                it / 43.27 *
                    hypot(srcW.toDouble(), srcH.toDouble())
            }
        return rotate(flatten(warped, px, quad, srcW, srcH))
    }

    /** Single-page convenience: estimate → apply, or no-op. */
    fun straighten(page: Raster): Raster =
        estimate(page)?.let { apply(page, it) } ?: page

    /** 1 where the luma is darker than 82 % of a wide local mean. */
    internal fun inkMap(r: Raster): FloatArray {
        val luma = r.luma()
        // Box radius is width / 60, at least 8 px.
        val local = boxBlur(luma, r.width, r.height, (r.width / 60).coerceAtLeast(8))
        return FloatArray(luma.size) { i ->
            if (luma[i] < local[i] * 0.82f) 1f else 0f
        }
    }

    private fun smooth(p: FloatArray, r: Int): FloatArray {
        val out = FloatArray(p.size)
        for (i in p.indices) {
            var s = 0f
            var n = 0
            for (j in (i - r).coerceAtLeast(0)..(i + r).coerceAtMost(p.size - 1)) {
                s += p[j]; n++
            }
            out[i] = s / n
        }
        return out
    }

    /** Windowed-pearson shift of strip b against strip a, or null on
     *  low confidence. Positive result: b's content sits BELOW a's. */
    internal fun shift(a: FloatArray, b: FloatArray, yc: Int, win: Int, maxShift: Int): Double? {
        val y0 = yc - win
        val y1 = yc + win
        // The window shifted by ±maxShift must stay inside the profile.
        if (y0 - maxShift < 0 || y1 + maxShift >= a.size) return null
        var ma = 0.0
        for (y in y0..y1) ma += a[y]
        ma /= (y1 - y0 + 1)
        var va = 0.0
        for (y in y0..y1) va += (a[y] - ma) * (a[y] - ma)
        // A near-flat window on a holds no lines to match.
        if (va / (y1 - y0 + 1) < 1e-3) return null
        val corr = DoubleArray(2 * maxShift + 1)
        for (m in -maxShift..maxShift) {
            var mb = 0.0
            for (y in y0..y1) mb += b[y + m]
            mb /= (y1 - y0 + 1)
            var vb = 0.0
            var cov = 0.0
            for (y in y0..y1) {
                vb += (b[y + m] - mb) * (b[y + m] - mb)
                cov += (a[y] - ma) * (b[y + m] - mb)
            }
            // A flat window on b scores −1, so it never wins.
            corr[m + maxShift] = if (vb <= 1e-9) -1.0 else cov / sqrt(vb * va)
        }
        var best = 0
        for (i in corr.indices) if (corr[i] > corr[best]) best = i
        if (corr[best] < 0.5) return null
        // Parabolic vertex refinement around the discrete peak.
        val m = best - maxShift
        // Needs both neighbours. Example: 0.6, 0.9, 0.8 gives den = −0.4 and an offset of +0.25.
        // The offset is clamped to half a step.
        if (best in 1 until 2 * maxShift) {
            val left = corr[best - 1]; val right = corr[best + 1]; val mid = corr[best]
            val den = left - 2 * mid + right
            if (abs(den) > 1e-9) return m + (0.5 * (left - right) / den).coerceIn(-0.5, 0.5)
        }
        return m.toDouble()
    }

    /** Least squares over the 15 polynomial features + a tiny ridge, via Gaussian elimination.*/
    private fun fit(us: List<Double>, vs: List<Double>, ds: List<Double>): DoubleArray? {
        // At least 3 samples per feature (15 features).
        if (us.size < 45) return null
        val nf = (DEG_U + 1) * (DEG_V + 1)
        val ata = Array(nf) { DoubleArray(nf) }
        val atb = DoubleArray(nf)
        val f = DoubleArray(nf)
        for (i in us.indices) {
            var k = 0
            var pu = 1.0
            for (a in 0..DEG_U) {
                var pv = 1.0
                for (b in 0..DEG_V) { f[k++] = pu * pv; pv *= vs[i] }
                pu *= us[i]
            }
            for (p in 0 until nf) {
                atb[p] += f[p] * ds[i]
                for (q in 0 until nf) ata[p][q] += f[p] * f[q]
            }
        }
        // A small ridge keeps the normal matrix invertible when samples leave a feature
        // unconstrained.
        for (p in 0 until nf) ata[p][p] += 1e-9
        // Gaussian elimination with partial pivoting.
        for (pCol in 0 until nf) {
            var piv = pCol
            for (r in pCol + 1 until nf) if (abs(ata[r][pCol]) > abs(ata[piv][pCol])) piv = r
            // A near-zero pivot means the system is singular, so there is no fit.
            if (abs(ata[piv][pCol]) < 1e-12) return null
            ata[pCol] = ata[piv].also { ata[piv] = ata[pCol] }
            atb[pCol].also { atb[pCol] = atb[piv]; atb[piv] = it }
            for (r in pCol + 1 until nf) {
                val ff = ata[r][pCol] / ata[pCol][pCol]
                if (ff == 0.0) continue
                for (c in pCol until nf) ata[r][c] -= ff * ata[pCol][c]
                atb[r] -= ff * atb[pCol]
            }
        }
        val coef = DoubleArray(nf)
        for (r in nf - 1 downTo 0) {
            var s = atb[r]
            for (c in r + 1 until nf) s -= ata[r][c] * coef[c]
            coef[r] = s / ata[r][r]
        }
        // Any non-finite coefficient rejects the fit.
        return coef.takeIf { v -> v.all { it.isFinite() } }
    }
}
