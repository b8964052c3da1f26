package ma.solutions99.fieldscan.next.core.model

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.imaging.Enhancement

/**
 * Une page de l'échantillon.
 *
 * [rotation] en quarts de tour (0..3, sens horaire). [signatures] et [stamps] vivent sur la page.
 *
 * Pour un document importé, [origin] = chemin de la source et [originPage] la page d'origine
 * (0-indexé). Par défaut, les deux sont absents (null / -1).
 *
 * [curves] : la courbure du cadre ; null = rognage rectiligne.
 *
 * [adjust] : les réglages d'image de la page. Une page neutre ne contribue rien à [recipeKey].
 */
data class Page(
    val id: String,
    val source: String,
    val kind: SourceKind,
    val quad: Quad = Quad.FULL,
    val autoCropped: Boolean = false,
    val rotation: Int = 0,
    val enhancement: Enhancement = Enhancement.CLEAN,
    val signatures: List<PlacedSignature> = emptyList(),
    val stamps: List<PlacedStamp> = emptyList(),
    val origin: String? = null,
    val originPage: Int = -1,
    val curves: EdgeCurves? = null,
    val adjust: Adjustments = Adjustments.NEUTRAL,
) {
    /**
     * Condense le réglage d'image en un hash hexadécimal.
     * Géométrie + rotation + amélioration + courbure + égalisation.
     * Les signatures ne l'altèrent pas. La courbure ne compte que si elle
     * courbe, et l'égalisation que si elle n'est pas neutre.
     */
    val recipeKey: String
        get() {
            // Locale.ROOT keeps the decimal point fixed whatever the device locale. Four decimals
            // mean coordinates differing by less than about 0.00005 give the same key.
            val parts = mutableListOf<Any>(
                quad.points.joinToString { String.format(java.util.Locale.ROOT, "%.4f,%.4f", it.x, it.y) },
                rotation,
                enhancement.name,
            )
            // Straight curves add nothing, so such a page keys the same as one with curves = null.
            curves?.takeIf { !it.isStraight }?.let {
                parts += it.offsets.joinToString { o -> String.format(java.util.Locale.ROOT, "%.4f,%.4f", o.x, o.y) }
            }
            // Neutral adjustments are likewise left out, so they key the same as the default.
            if (!adjust.isNeutral) parts += adjust.key
            // List.hashCode is 32-bit. toUInt makes negatives print as unsigned hex, e.g. -1 gives
            // "ffffffff", so the key is at most 8 hex digits.
            return parts.hashCode().toUInt().toString(16)
        }
}
