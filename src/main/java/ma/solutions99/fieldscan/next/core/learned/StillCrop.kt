package ma.solutions99.fieldscan.next.core.learned

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Detection
import ma.solutions99.fieldscan.next.core.imaging.EdgeDetector
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.imaging.StillRefiner
import ma.solutions99.fieldscan.next.core.model.Recipes

/**
 * Capture crop selection (pure JVM): detection on the analysis frame;
 * when confident and valid, the quad is refined on the full-res still if
 * one is available. Otherwise the full frame is used.
 */
object StillCrop {

    data class Selection(
        val quad: Quad, val confident: Boolean,
        val detection: Detection?,
        val refine: StillRefiner.Result?,
    )

    fun select(
        analysis: Raster,
        still: () -> Raster?, // null when no full-res still is available
        runner: HeatmapRunner?,
    ): Selection {
        val det = Hybrid.detect(analysis, runner)
        /**
         * Low confidence or an invalid quad falls back to the full frame. The detection is still
         * returned with it.
         */
        if (det == null || det.confidence < EdgeDetector.MIN_CONFIDENCE || !Recipes.isValidQuad(det.quad)) {
            return Selection(Quad.FULL, false, det, null)
        }
        /**
         * The still is requested only after detection passed, so a rejected frame never loads it.
         */
        val still = still() ?: return Selection(det.quad, true, det, null)
        /**
         * A throwing refiner is treated like an invalid result.
         */
        val refined = runCatching { StillRefiner.refine(still, det.quad) }.getOrNull()
        return if (refined != null && Recipes.isValidQuad(refined.quad)) {
            Selection(refined.quad, true, det, refined)
        } else {
            // Refinement failed or gave an invalid quad: keep the detected quad.
            Selection(det.quad, true, det, null)
        }
    }
}
