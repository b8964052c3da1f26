/*
 * Turns pointer input on the page canvas into either zoom and pan of the whole page or a drag of
 * the signature or stamp being edited. The mode is chosen from editingSig, which is fixed when the
 * handler is built, so switching modes takes a new handler. While dragging, the moved item lives
 * only in dragSigState or dragStampState, and the view model's page is edited once, when the drag
 * ends. Positions are stored as fractions of rect's width and height.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.core.model.PlacedStamp
import ma.solutions99.fieldscan.next.ui.AppViewModel

/**
 * The State parameters are read when each event arrives, so they give the current page and edited
 * id, while editingSig stays as captured.
 */
internal class PageCanvasGestureHandler(
    private val editingSig: String?,
    private val scaleState: MutableFloatState,
    private val panState: MutableState<Offset>,
    private val currentPageState: State<Page>,
    private val currentEditingState: State<String?>,
    private val dragSigState: MutableState<PlacedSignature?>,
    private val dragStampState: MutableState<PlacedStamp?>,
    private val vm: AppViewModel,
    private val doc: Document,
    private val rect: Rect,
) : PointerInputEventHandler {
    /**
     * With nothing being edited, transform gestures zoom and pan the whole page.
     * Otherwise a drag moves the edited signature or stamp, saved to the page when the drag ends.
     */
    override suspend fun PointerInputScope.invoke() = if (editingSig == null) {
        // Zoom multiplies the scale, then clamps it to 1..5; for example, scale 4 with a pinch
        // factor of 1.5 gives 6, stored as 5.
        detectTransformGestures { _, pan, zoom, _ ->
            scaleState.floatValue = (scaleState.floatValue * zoom).coerceIn(1f, 5f)
            // Back at scale 1 the pan resets to zero, so an unzoomed page sits unshifted; pan only
            // adds up while zoomed in.
            panState.value = if (scaleState.floatValue == 1f) Offset.Zero else panState.value + pan
        }
    } else {
        // The drag start looks the edited id up in both lists, so whichever list holds it gets a
        // working copy and the other is null. Each drag step turns pixels into fractions, so 30 px
        // on a 300 px wide rect adds 0.1 to cx.
        detectDragGestures(
            onDragStart = {
                dragSigState.value = currentPageState.value.signatures.firstOrNull { it.id == currentEditingState.value }
                dragStampState.value = currentPageState.value.stamps.firstOrNull { it.id == currentEditingState.value }
            },
            onDragEnd = {
                val updated = dragSigState.value
                if (updated != null) vm.editPage(doc.id, currentPageState.value.id) { p ->
                    p.copy(signatures = p.signatures.map {
                        // Replacing by id keeps the list order and leaves other signatures
                        // unchanged; if the id is no longer on the page, nothing changes.
                        if (it.id == updated.id) updated else it
                    })
                }
                val updatedStamp = dragStampState.value
                if (updatedStamp != null) vm.editPage(
                    doc.id,
                    currentPageState.value.id
                ) { p ->
                    p.copy(stamps = p.stamps.map {
                        // Stamps are written back the same way, to the page that is current when
                        // the drag ends.
                        if (it.id == updatedStamp.id) updatedStamp else it
                    })
                }
                dragSigState.value = null
                dragStampState.value = null
            },
            onDrag = { change, drag ->
                change.consume()
                val w = rect.width.toDouble()
                val h = rect.height.toDouble()
                val updated = dragSigState.value
                if (updated != null) dragSigState.value =
                    updated.with(
                        updated.frame.copy(
                            cx = updated.cx + drag.x / w,
                            cy = updated.cy + drag.y / h
                        ).clamped(w, h)
                    )
                val updatedStamp = dragStampState.value
                if (updatedStamp != null) dragStampState.value =
                    updatedStamp.with(
                        updatedStamp.frame.copy(
                            cx = updatedStamp.cx + drag.x / w,
                            cy = updatedStamp.cy + drag.y / h
                        ).clamped(w, h)
                    )
            },
        )
    }
}
