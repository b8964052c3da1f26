package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.MutableState
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.SignatureAsset

/**
 * Picks a saved signature: hands its ink to [onPick] together with the
 * currently chosen color and thickness.
 */
internal class SignaturePickAction(
    private val onPick: (Ink, Int, Double) -> Unit,
    private val asset: SignatureAsset,
    private val color: MutableState<Int>,
    private val thickness: MutableState<Double>,
) : () -> Unit {
    /**
     * Color and thickness are read at click time, so the pick uses the current choice, not the
     * construction-time one.
     */
    override fun invoke() {
        onPick(asset.ink, color.value, thickness.value)
    }
}
