package ma.solutions99.fieldscan.next.core.model

import ma.solutions99.fieldscan.next.core.geometry.Pt

/**
 * A normalized handwritten signature. Coordinates are unit-square within [0,1].
 *
 * [aspect] = placement-box width / height. Ink carries no color.
 */
data class Ink(val strokes: List<List<Pt>>, val aspect: Double) {
    /**
     * Strokes of zero or one point draw nothing, so ink made only of those counts as empty.
     */
    val isEmpty: Boolean get() = strokes.isEmpty() || strokes.all { it.size <= 1 }
}
