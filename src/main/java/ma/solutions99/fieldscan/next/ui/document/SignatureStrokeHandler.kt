package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import ma.solutions99.fieldscan.next.core.geometry.Pt

/**
 * Drag handler of the signature pad: a drag starts a new stroke in [current],
 * each move appends the pointer position, and ending or cancelling the drag
 * moves the stroke into [strokes].
 */
internal class SignatureStrokeHandler(
    private val current: MutableState<List<Pt>>,
    private val strokes: SnapshotStateList<List<Pt>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Cancel commits the stroke just as end does, so an interrupted stroke is kept. Each move
        // is consumed so enclosing gestures don't also act on it, and appending builds a new list,
        // so state readers see the change.
        detectDragGestures(
            onDragStart = { touch: Offset -> current.value = listOf(Pt(x = touch.x.toDouble(), y = touch.y.toDouble())) },
            onDragEnd = { strokes += current.value; current.value = emptyList() },
            onDragCancel = { strokes += current.value; current.value = emptyList() },
            onDrag = { change, _ ->
                change.consume()
                current.value += Pt(x = change.position.x.toDouble(), y = change.position.y.toDouble())
            },
        )
    }
}
