/*
 * Runs Enhancer.apply on a synthetic page and checks each Enhancement look and each Adjustments
 * slider by sampling fixed points. The page's lighting falls off from left to right, so every
 * sample is taken on both the bright left and the dim right side: a look that flattens the shadow
 * shows only a small gap between them. One-pixel and eight-pixel rasters isolate the sliders from
 * the looks.
 */
package ma.solutions99.fieldscan.next.core.imaging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The looks and adjustments of the enhance panel. */
class EnhancerTest {

    /**
     * 200×200 paper lit unevenly (230 on the left down to 140 on the right), with dark text rows
     * and a red mark on each side.
     */
    private val page = Raster(200, 200).also { r ->
        for (y in 0 until 200) for (x in 0 until 200) {
            // The shade factor runs from 1.0 at x=0 to (230-90)/230 ≈ 0.61 at x=199, so plain
            // paper goes from 230 down to 140, and ink and marks dim in the same proportion.
            val shade = (230 - 90 * x / 199.0) / 230
            // Text fills rows 20..23 of every 40 (20–23, 60–63, …, 180–183), inset 10 px from each
            // side; the marks at rows 150..165 fall between two text bands, so the regions never
            // overlap.
            val text = y % 40 in 20..23 && x in 10..189
            val mark = y in 150..165 && (x in 20..35 || x in 160..175)
            val (cr, cg, cb) = when { text -> Triple(40, 40, 40); mark -> Triple(200, 60, 60); else -> Triple(230, 230, 230) }
            r[x, y] = Raster.argb((cr * shade).toInt(), (cg * shade).toInt(), (cb * shade).toInt())
        }
    }
    /**
     * Copied when the test instance is built, before any apply, so
     * cleanFlattensTheShadowAndKeepsColour can prove apply does not write into its input.
     */
    private val pageCopy = page.pixels.copyOf()
    /**
     * Paper is sampled at y=5, above all text; text on row 21; marks at their centres. Each pair
     * has one point near the bright edge and one near the dim edge.
     */
    private val paperL = 10 to 5; private val paperR = 190 to 5
    private val textL = 15 to 21; private val textR = 185 to 21
    private val markL = 28 to 158; private val markR = 168 to 158

    /**
     * These unpack a packed ARGB int: red from bits 16–23, green from 8–15, blue from 0–7.
     */
    private fun Raster.r(p: Pair<Int, Int>) = (this[p.first, p.second] shr 16) and 0xFF
    private fun Raster.g(p: Pair<Int, Int>) = (this[p.first, p.second] shr 8) and 0xFF
    private fun Raster.b(p: Pair<Int, Int>) = this[p.first, p.second] and 0xFF
    private fun Raster.l(p: Pair<Int, Int>) = Raster.lumaOf(this[p.first, p.second])

    @Test fun originalKeepsThePixels() {
        assertTrue(page.pixels.contentEquals(Enhancer.apply(page, Enhancement.ORIGINAL).pixels))
    }

    @Test fun cleanFlattensTheShadowAndKeepsColour() {
        val out = Enhancer.apply(page, Enhancement.CLEAN)
        assertTrue(out.l(paperL) > 235 && out.l(paperR) > 230)
        // In the input these two paper points differ by about 80 per channel (about 225 on the
        // left, about 144 on the right), so this needs real flattening.
        assertTrue(kotlin.math.abs(out.l(paperL) - out.l(paperR)) < 12)
        assertTrue(out.l(textL) < 80 && out.l(textR) < 80)
        // The right mark enters at about 133 red to 40 green, a gap of 93. Red over green by more
        // than 100 therefore forces the look to widen colour while it lifts the dim side.
        for (m in listOf(markL, markR)) assertTrue(out.r(m) > out.g(m) + 100)
        // The input is left as it was.
        assertTrue(page.pixels.contentEquals(pageCopy))
    }

    @Test fun grayscaleIsEvenGray() {
        val out = Enhancer.apply(page, Enhancement.GRAYSCALE)
        assertTrue(out.pixels.all { c -> ((c shr 16) and 0xFF) == (c and 0xFF) && ((c shr 8) and 0xFF) == (c and 0xFF) })
        // Grayscale must flatten the shading as clean does, not just drop colour.
        assertTrue(kotlin.math.abs(out.l(paperL) - out.l(paperR)) < 12 && out.l(paperR) > 230)
    }

    @Test fun blackWhiteKeepsOnlyInkAndPaper() {
        val out = Enhancer.apply(page, Enhancement.BLACK_WHITE)
        // Even on the dim right, where text is near 25 and paper near 144, the threshold must send
        // each pixel to exactly 0 or 255.
        assertTrue(out.pixels.all { it == Raster.gray(0) || it == Raster.gray(255) })
        assertEquals(255f, out.l(paperR))
        assertEquals(0f, out.l(textR))
        assertEquals(0f, out.l(textL))
    }

    @Test fun vividIsRicherThanCleanWithWhitePaper() {
        val clean = Enhancer.apply(page, Enhancement.CLEAN)
        val vivid = Enhancer.apply(page, Enhancement.VIVID)
        assertEquals(255f, vivid.l(paperL))
        for (m in listOf(markL, markR)) assertTrue(vivid.r(m) - vivid.g(m) > clean.r(m) - clean.g(m))
    }

    @Test fun adjustmentsActInTheirRanges() {
        // Single pixels make each slider's effect one sample; the red pixel (200, 60, 60) exposes
        // colour shifts.
        val gray = Raster(1, 1, intArrayOf(Raster.argb(100, 100, 100)))
        val red = Raster(1, 1, intArrayOf(Raster.argb(200, 60, 60)))
        fun one(r: Raster, a: Adjustments) = Enhancer.apply(r, Enhancement.ORIGINAL, a)
        val p = 0 to 0
        assertTrue(one(gray, Adjustments(brightness = 0.5)).l(p) > 150)
        // Brightness saturates: 7.0 gives exactly the same pixels as 1.0.
        assertTrue(one(gray, Adjustments(brightness = 1.0)).pixels.contentEquals(one(gray, Adjustments(brightness = 7.0)).pixels))
        assertTrue(one(gray, Adjustments(contrast = 0.5)).l(p) < 90)
        // Full negative contrast collapses red and green to 128, mid-grey.
        one(red, Adjustments(contrast = -1.0)).let { assertTrue(it.r(p) == 128 && it.g(p) == 128) }
        one(red, Adjustments(saturation = -1.0)).let { assertTrue(kotlin.math.abs(it.r(p) - it.g(p)) <= 1 && kotlin.math.abs(it.g(p) - it.b(p)) <= 1) }
        // The input gap is 200 - 60 = 140, so full saturation must push it wider.
        one(red, Adjustments(saturation = 1.0)).let { assertTrue(it.r(p) - it.g(p) > 140) }
        // Turning the hue by 180 degrees swings red towards cyan, so green and blue both end up
        // above red.
        one(red, Adjustments(hue = 180.0)).let { assertTrue(it.g(p) > it.r(p) && it.b(p) > it.r(p)) }
        // Sharpness raises the light side of an edge (the black-and-white look has none).
        val edge = Raster(8, 1, IntArray(8) { Raster.gray(if (it < 4) 60 else 180) })
        val sharp = Enhancer.apply(edge, Enhancement.ORIGINAL, Adjustments(sharpness = 1.0))
        // Sharpening overshoots on both sides of the 60/180 step: column 4 rises past 190 and
        // column 3 falls below 50.
        assertTrue(sharp.l(4 to 0) > 190 && sharp.l(3 to 0) < 50)
        // Under BLACK_WHITE, sharpness leaves the output identical to the look without it.
        assertTrue(Enhancer.apply(edge, Enhancement.BLACK_WHITE, Adjustments(sharpness = 1.0)).pixels
            .contentEquals(Enhancer.apply(edge, Enhancement.BLACK_WHITE).pixels))
    }
}
