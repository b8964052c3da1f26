/*
 * Turns drag gestures on the crop canvas into handle moves. A drag that starts within hitR of a
 * handle selects it and seeds the shared drag state with that handle's screen position. Each
 * movement then adds to that state and reports the result to move in normalized form. Ending or
 * cancelling the drag clears the selection.
 */
package ma.solutions99.fieldscan.next.ui.crop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves

internal class CropCanvasPointerHandler(
    private val hitR: Float,
    private val onGestureStart: () -> Unit,
    private val setActive: (Int) -> Unit,
    private val q: State<Quad>,
    private val cv: State<EdgeCurves>,
    private val r: Rect,
    private val drag: MutableState<Offset>,
    private val move: (Int, Pt) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This lives for one pointer-input session, and -1 means no handle is held, so drags that
        // begin away from every handle are ignored.
        var activeIndex = -1
        detectDragGestures(
            onDragStart = { offset ->
                val handles = handlePoints(q, cv)
                // Grab the nearest handle, but only if it lies within the hit radius.
                activeIndex = handles.indices.minBy { i -> (toScreen(r, handles[i]) - offset).getDistance() }
                    .let { i -> if ((toScreen(r, handles[i]) - offset).getDistance() <= hitR) i else -1 }
                if (activeIndex >= 0) {
                    onGestureStart()
                    setActive(activeIndex)
                    // The drag state starts at the handle's own position, not the touch point, so
                    // the handle does not jump by the finger's offset.
                    setDragPosition(drag, toScreen(r, handles[activeIndex]))
                }
            },
            onDragEnd = {
                activeIndex = -1
                setActive(-1)
            },
            onDragCancel = {
                activeIndex = -1
                setActive(-1)
            },
        ) { change, dragAmount ->
            if (activeIndex >= 0) {
                change.consume()
                // Movement is added to the stored position rather than taken from the pointer, so
                // move receives the handle's start plus the total drag.
                setDragPosition(drag, dragPosition(drag) + dragAmount)
                move(activeIndex, toNorm(r, dragPosition(drag)))
            }
        }
    }
}
