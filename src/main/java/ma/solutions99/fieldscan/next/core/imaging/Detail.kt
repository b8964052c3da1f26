/*
 * Holds the diagnostics of one document detection: numeric scores, a plausibility flag, per-side
 * support values, optional candidate and refined quads, and source and partial markers. Its
 * toString renders all of them as a single line of key=value fields.
 */
package ma.solutions99.fieldscan.next.core.imaging

import java.util.Locale

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad

/** Detection diagnostics. */
data class Detail(
    val minSideSupport: Double,
    val fill: Double,
    val saturation: Double,
    val contrast: Double,
    val plausible: Boolean,
    val sideSupport: List<Double> = emptyList(),
    val candidate: Quad? = null,
    val refined: Quad? = null,
    val source: String = "",
    val partial: Boolean = false,
    /** Orientation factor; 1.0 by default. */
    val textFactor: Double = 1.0,
    /** 0 when not set. */
    val exit: Double = 0.0,
    /** 0 when not set. */
    val peak: Double = 0.0,
) {
    override fun toString(): String {
        // Uses Locale.ROOT, so 0.5 always prints as "0.50" with a dot.
        fun n(it: Double) = "%.2f".format(Locale.ROOT, it)
        // A null quad prints as "-"; otherwise its corners print in TL, TR, BR, BL order.
        fun q(quad: Quad?): String =
            quad?.points?.joinToString(" ") { p -> "(${n(p.x)},${n(p.y)})" } ?: "-"
        // An empty sideSupport prints as "sides=[]".
        val sides = sideSupport.joinToString(",") { n(it) }
        // textFactor appears under the key "orient".
        return "minSide=${n(minSideSupport)} sides=[$sides] fill=${n(fill)} " +
            "sat=${n(saturation)} contrast=${n(contrast)} plausible=$plausible " +
            "exit=${n(exit)} peak=${n(peak)} src=$source partial=$partial " +
            "orient=${n(textFactor)} cand=${q(candidate)} refined=${q(refined)}"
    }
}
