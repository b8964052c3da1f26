package ma.solutions99.fieldscan.next.core.learned

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Corner proposal from the heatmap model: ordered quad in normalized
 * coordinates plus per-corner blob statistics.
 */
data class LearnedProposal(
    val quad: Quad,
    val peaks: List<Double>, // per-corner max heat
    val blobAreas: List<Int>,
) {
    /** Lowest of the per-corner peaks. */
    val minPeak: Double get() = peaks.min()
}
