package ma.solutions99.fieldscan.next.ui.enhance

import androidx.compose.runtime.DisposableEffectResult

// Accepts any preview callback whose parameter is nullable; disposing clears the preview.
class EnhanceControlsOnDispose(private var onPreview: (Nothing?) -> Unit) : DisposableEffectResult {
    /**
     * Runs on every disposal of the effect, including when its keys change.
     */
    override fun dispose() {
        onPreview(null)
    }
}
