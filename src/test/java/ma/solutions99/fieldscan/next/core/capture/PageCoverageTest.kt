package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When auto capture judges a page large enough in the still. */
class PageCoverageTest {
    /** A page whose short side is [w] of a 480×640 analysis frame's width. */
    private fun page(w: Double) = Quad(Pt(0.1, 0.1), Pt(0.1 + w, 0.1), Pt(0.1 + w, 0.9), Pt(0.1, 0.9))

    @Test fun holdsTheTargetWhereTheStillReachesItAndRelaxesItOnlyBelow() {
        // 0.575 × 480 px predicts 1725 px in a 3000 px still: short of the 1800 px target.
        assertFalse(PageCoverage.enough(page(0.575), 480, 640, 3000))
        assertTrue(PageCoverage.enough(page(0.625), 480, 640, 3000))
        // A 1000 px still cannot reach the target, so 55 % of it (550 px) is enough.
        assertTrue(PageCoverage.enough(page(0.575), 480, 640, 1000))
        assertFalse(PageCoverage.enough(page(0.5), 480, 640, 1000))
    }
}
