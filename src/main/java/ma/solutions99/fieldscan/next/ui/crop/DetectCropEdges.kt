/*
 * Runs automatic page-edge detection on a bitmap. When the result is usable, it saves an undo
 * checkpoint and replaces the crop quad. Otherwise it only posts a hint telling the user to place
 * the corners by hand.
 */
package ma.solutions99.fieldscan.next.ui.crop

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.imaging.EdgeDetector
import ma.solutions99.fieldscan.next.core.model.Recipes
import ma.solutions99.fieldscan.next.platform.ImageIo
import ma.solutions99.fieldscan.next.ui.AppViewModel

internal suspend fun detectCropEdges(
    vm: AppViewModel,
    b: Bitmap,
    undo: SnapshotStateList<Snapshot>,
    quad: MutableState<Quad>,
    curves: MutableState<EdgeCurves>,
    note: MutableState<String>,
) {
    val d =
        withContext(Dispatchers.Default) {
            vm.learned.detect(ImageIo.toRaster(b))
        }
    // To be used, a result must be non-null, have confidence of at least MIN_CONFIDENCE and have a
    // valid quad.
    if (d != null && d.confidence >= EdgeDetector.MIN_CONFIDENCE && Recipes.isValidQuad(d.quad)) {
        // The checkpoint is taken before the change so that undo restores the previous quad and
        // curves.
        cropEditorCheckpoint(undo, quad, curves)
        cropEditorSetQuad(quad, d.quad)
        cropEditorSetNote(note, "Page edges detected.")
    } else {
        cropEditorSetNote(note, "No clear page edges found. Drag the corners or adjust precisely.")
    }
}
