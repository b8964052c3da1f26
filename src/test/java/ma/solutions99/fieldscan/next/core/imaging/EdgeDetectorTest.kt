package ma.solutions99.fieldscan.next.core.imaging

import ma.solutions99.fieldscan.next.core.geometry.Homography
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.learned.Hybrid
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Page edges (import, crop editor, capture) and the warp to an upright page. */
class EdgeDetectorTest {

    /** A [w]×[h] frame of [bg] with [paint] giving the colour at each unit position (u, v) inside [quad]. */
    private fun page(w: Int, h: Int, quad: Quad, bg: Int, paint: (Double, Double) -> Int): Raster {
        val toUnit = Homography.fromPoints(quad.points.map { Pt(it.x * w, it.y * h) }, Quad.FULL.points)
        val r = Raster(w, h)
        for (y in 0 until h) for (x in 0 until w) {
            val p = toUnit.apply(x + 0.5, y + 0.5)
            r[x, y] = if (p.x in 0.0..1.0 && p.y in 0.0..1.0) paint(p.x, p.y) else bg
        }
        return r
    }

    private val drawn = Quad(Pt(0.22, 0.14), Pt(0.80, 0.19), Pt(0.84, 0.86), Pt(0.17, 0.81))

    @Test fun findsTheFourCornersOfADrawnPage() {
        val r = page(640, 480, drawn, Raster.gray(70)) { u, v ->
            // A few dark text lines on white paper.
            if (u in 0.15..0.85 && ((v * 20).toInt() % 3 == 1) && v in 0.2..0.8) Raster.gray(40) else Raster.gray(235)
        }
        val d = Hybrid.detect(r, null)
        assertNotNull(d)
        assertTrue("confidence ${d!!.confidence}", d.confidence >= EdgeDetector.MIN_CONFIDENCE)
        d.quad.points.zip(drawn.points).forEach { (got, want) ->
            assertTrue("$got vs $want", got.dist(want) < 0.02)
        }
    }

    @Test fun findsNoConfidentPageOnAFlatFrame() {
        val d = EdgeDetector.detect(Raster(320, 240, IntArray(320 * 240) { Raster.gray(128) }))
        assertTrue(d == null || d.confidence < EdgeDetector.MIN_CONFIDENCE)
    }

    @Test fun warpMapsTheQuadToAnUprightRectangle() {
        // Left half red, right half blue, a black band along the top edge.
        val r = page(400, 300, drawn, Raster.gray(0)) { u, v ->
            when {
                v < 0.05 -> Raster.gray(0)
                u < 0.5 -> Raster.argb(220, 30, 30)
                else -> Raster.argb(30, 30, 220)
            }
        }
        val out = PerspectiveWarp.warp(r, drawn, maxSide = 300)
        val w = out.width; val h = out.height
        assertTrue("$w×$h", w > 150 && h > 150)
        fun red(x: Int, y: Int) = (out[x, y] shr 16) and 0xFF
        fun blue(x: Int, y: Int) = out[x, y] and 0xFF
        for (y in listOf(h / 5, h / 2, h - 3)) {
            assertTrue(red(3, y) > 180 && blue(3, y) < 60)
            assertTrue(red(w / 2 - 4, y) > 180)
            assertTrue(blue(w / 2 + 4, y) > 180 && red(w / 2 + 4, y) < 60)
            assertTrue(blue(w - 4, y) > 180)
        }
        // The band is a straight top row whatever the perspective.
        for (x in listOf(3, w / 2, w - 4)) {
            assertTrue(red(x, 2) < 40 && blue(x, 2) < 40)
            assertTrue(red(x, (h * 0.1).toInt()) > 100 || blue(x, (h * 0.1).toInt()) > 100)
        }
    }

    @Test fun curvedEdgesStraightenABowedTop() {
        // Page square at 0.2..0.8 whose top bows up by 0.1 of its height; a dark band follows it.
        val q = Quad(Pt(0.2, 0.2), Pt(0.8, 0.2), Pt(0.8, 0.8), Pt(0.2, 0.8))
        val curves = EdgeCurves(Pt(0.0, -0.1), Pt(0.0, 0.0), Pt(0.0, 0.0), Pt(0.0, 0.0))
        assertTrue(EdgeCurves.validFor(q, curves))
        // Too deep a bow, or one leaving the frame, is refused.
        assertTrue(!EdgeCurves.validFor(q, curves.copy(top = Pt(0.0, -0.3))))
        assertTrue(!EdgeCurves.validFor(Quad.inset(0.02), curves))
        val r = Raster(400, 400, IntArray(400 * 400) { Raster.gray(255) })
        for (x in 80 until 320) {
            val u = (x + 0.5 - 80) / 240
            val top = 80 - 96 * u * (1 - u)
            for (y in top.toInt() until top.toInt() + 8) r[x, y] = Raster.gray(0)
        }
        val bent = PerspectiveWarp.warp(r, q, maxSide = 240, curves = curves)
        val flat = PerspectiveWarp.warp(r, q, maxSide = 240)
        for (x in listOf(2, bent.width / 4, bent.width / 2, bent.width - 3)) {
            assertTrue("x=$x", Raster.lumaOf(bent[x, 2]) < 60)
        }
        assertTrue(Raster.lumaOf(flat[flat.width / 2, 2]) > 200)
        // Straight curves warp exactly as no curves.
        assertTrue(flat.pixels.contentEquals(PerspectiveWarp.warp(r, q, maxSide = 240, curves = EdgeCurves.STRAIGHT).pixels))
    }
}
