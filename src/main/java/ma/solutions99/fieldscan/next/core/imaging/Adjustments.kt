package ma.solutions99.fieldscan.next.core.imaging

import java.util.Locale
import kotlin.math.abs

/** Enhancement parameters; [NEUTRAL] is the no-op identity. */
data class Adjustments(
    val brightness: Double = 0.0,
    val contrast: Double = 0.0,
    val hue: Double = 0.0,
    val saturation: Double = 0.0,
    val sharpness: Double = 0.0,
) {
    /** True when this is the no-op. */
    val isNeutral: Boolean
        get() = abs(brightness) < 1e-4 && abs(contrast) < 1e-4 &&
            abs(hue) < 0.05 && abs(saturation) < 1e-4 && sharpness < 1e-4

    /** Each value clamped to its allowed range. */
    fun clamped(): Adjustments = Adjustments(
        brightness.coerceIn(-1.0, 1.0),
        contrast.coerceIn(-1.0, 1.0),
        hue.coerceIn(-180.0, 180.0),
        saturation.coerceIn(-1.0, 1.0),
        sharpness.coerceIn(0.0, 1.0),
    )

    /** True inside every range and not NaN/inf. */
    val isValid: Boolean
        get() = listOf(brightness, contrast, hue, saturation, sharpness)
            .all { it.isFinite() } && this == clamped()

    /** Settings key, rounded to fixed decimals. */
    val key: String
        get() = "%.3f,%.3f,%.1f,%.3f,%.3f".format(
            Locale.ROOT, brightness, contrast, hue, saturation, sharpness,
        )

    companion object {
        // All fields are zero. isNeutral uses tolerances, with hue allowed up to 0.05, so
        // nearly-zero values also count as neutral without equalling this.
        val NEUTRAL = Adjustments()
    }
}
