/*
 * Wraps the crop editor's page, document id, callbacks and state holders in a no-argument function
 * object, so calling it runs cropEditorApply with everything it captured.
 */
package ma.solutions99.fieldscan.next.ui.crop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel

internal class CropEditorApplyAction(
    private val signed: Boolean,
    private val page: Page,
    private val vm: AppViewModel,
    private val docId: String,
    private val onDone: () -> Unit,
    private val quad: MutableState<Quad>,
    private val rotation: MutableIntState,
    private val curvedMode: MutableState<Boolean>,
    private val curves: MutableState<EdgeCurves>,
) : () -> Unit {
    override fun invoke() {
        // The holders are passed rather than their values, so the apply sees the quad, rotation
        // and curves as they are at call time.
        cropEditorApply(signed, page, vm, docId, onDone, quad, rotation, curvedMode, curves)
    }
}
