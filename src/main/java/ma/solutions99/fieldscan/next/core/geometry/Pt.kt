package ma.solutions99.fieldscan.next.core.geometry

import kotlin.math.hypot

/** A point in pixel or unit coordinates. */
data class Pt(val x: Double, val y: Double) {
    fun dist(other: Pt): Double = hypot(x - other.x, y - other.y)
}
