package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import ma.solutions99.fieldscan.next.core.model.Page

/**
 * Maps a tap to the id of the stamp or signature under it and passes that id to onEditSig, or null
 * when neither is hit.
 */
internal class PageCanvasTapHandler(
    private val r: Rect,
    private val onEditSig: (String?) -> Unit,
    private val currentPage: State<Page>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // The page is read from State on each tap, so later page changes are seen without
        // restarting this handler.
        val onTap = { offset: Offset ->
            val px = offset.x - r.left
            val py = offset.y - r.top

            // Size of the page rectangle, passed to the frame hit test.
            val frameWidth = (r.right - r.left).toDouble()
            val frameHeight = (r.bottom - r.top).toDouble()

            // Tap position relative to the page's top-left corner.
            val pxDouble = px.toDouble()
            val pyDouble = py.toDouble()

            // The topmost stamp under the tap wins.
            val hitStampId = currentPage.value.stamps
                .lastOrNull { it.frame.contains(pxDouble, pyDouble, frameWidth, frameHeight, 12.0) }?.id

            // Otherwise the topmost signature under the tap; null if nothing was hit.
            val hitId = hitStampId ?: currentPage.value.signatures
                .lastOrNull { it.frame.contains(pxDouble, pyDouble, frameWidth, frameHeight, 12.0) }?.id
            onEditSig(hitId)
            Unit
        }

        detectTapGestures(
            onTap = onTap
        )
    }
}
