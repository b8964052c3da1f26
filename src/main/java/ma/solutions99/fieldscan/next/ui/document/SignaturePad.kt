/*
 * Shows a dialog that either captures a new handwritten signature or lets the user pick a saved
 * one, switching between the two modes through the remembered drawing flag. In drawing mode, drag
 * gestures build the in-progress stroke in currentStroke, and each finished stroke with more than
 * one point is appended to strokes. The Canvas redraws both lists whenever either state changes.
 * The confirm button smooths and normalizes the strokes through InkOps; a non-null result is
 * passed to onSaveNew and then to onPick. In picker mode, tapping a saved asset sends its ink to
 * onPick with the ink colour and stroke width chosen on the drawing controls.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.InkOps
import ma.solutions99.fieldscan.next.core.model.SignatureAsset
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction

/**
 * Compose colour built from the shared blue ink value, visible to the rest of the module.
 */
internal val InkBlue = Color(InkColors.BLUE)

// Signature capture dialog: draw a new signature or pick a saved one.
@Composable
fun SignatureChooser(
    saved: List<SignatureAsset>,
    onPick: (ink: Ink, color: Int, width: Double) -> Unit,
    title: String = "signature",
    onSaveNew: (Ink) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts on the drawing pad when nothing is saved, and on the picker otherwise; remember has
    // no key, so a later change to saved does not flip the mode.
    var drawing by remember { mutableStateOf(saved.isEmpty()) }
    // A snapshot state list, so add and clear trigger a canvas redraw and a recomputation of
    // normalized in confirmButton.
    val strokes = remember { mutableStateListOf<List<Pt>>() }   // finished strokes
    // Each drag event assigns a new list instead of mutating the old one; the changed value is
    // what makes the canvas redraw mid-stroke.
    val currentStroke = remember { mutableStateOf(emptyList<Pt>()) }
    var color by remember { mutableStateOf(InkColors.BLUE) }
    // Multiplier on a 3 dp base stroke; for example, Bold at 1.6 draws 4.8 dp lines and Fine at
    // 0.7 draws 2.1 dp lines.
    var width by remember { mutableStateOf(1.0) }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Image(
                painter = painterResource(if (drawing) R.drawable.tool_sign else R.drawable.art_signature_library),
                contentDescription = null,
                modifier = Modifier
                    .width(64.dp)
                    .aspectRatio(1f),
            )
        },
        title = { Text((if (drawing) "Draw your " else "Choose your ") + title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Hint("Places a drawn signature image on the page. This is not a certificate-based digital signature.")
                if (drawing) {
                    // Capture surface; points arrive from pointerInput drag gestures.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Canvas(
                            modifier = Modifier.fillMaxWidth().aspectRatio(2.2f)
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                                .semantics { contentDescription = "Signature drawing area" }
                                .pointerInput(Unit) {
                                    // The pointerInput key is Unit, so this handler is installed
                                    // once; it still sees updates because it reads and writes the
                                    // state objects rather than captured values. A drag that ends
                                    // with a single point is dropped, and a cancelled drag
                                    // discards its stroke.
                                    detectDragGestures(
                                        onDragStart = { o -> currentStroke.value = listOf(Pt(o.x.toDouble(), o.y.toDouble())) },
                                        onDrag = { change, _ ->
                                            currentStroke.value = currentStroke.value + Pt(change.position.x.toDouble(), change.position.y.toDouble())
                                        },
                                        onDragEnd = {
                                            if (currentStroke.value.size > 1) strokes.add(currentStroke.value)
                                            currentStroke.value = emptyList()
                                        },
                                        onDragCancel = { currentStroke.value = emptyList() },
                                    )
                                },
                        ) {
                            // Appends the in-progress stroke to the finished ones; the filter then
                            // skips it while it is empty, and skips any one-point list, which has
                            // no segment to draw.
                            val drawn = strokes + listOf(currentStroke.value)
                            for (st in drawn.filter { it.size > 1 }) {
                                // Builds a polyline by moving to the first point and then drawing
                                // a line to each later point in order.
                                val p = Path().apply {
                                    moveTo(st[0].x.toFloat(), st[0].y.toFloat())
                                    for (pt in st.drop(1)) lineTo(pt.x.toFloat(), pt.y.toFloat())
                                }
                                // Converts the width from dp to pixels; round caps and joins keep
                                // short segments and sharp turns looking continuous.
                                drawPath(p, Color(color), style = Stroke((3 * width).dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                            }
                            // Baseline guide drawn over the strokes
                            drawLine(Color.LightGray, Offset(16.dp.toPx(), size.height * 0.78f), Offset(size.width - 16.dp.toPx(), size.height * 0.78f))
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only these two colours are offered, and a chip shows as selected when
                        // its integer value equals the current colour.
                        listOf("Blue" to InkColors.BLUE, "Black" to InkColors.BLACK).forEach { (label, c) ->
                            FilterChip(
                                selected = color == c,
                                onClick = { color = c },
                                label = { Text(label) },
                                leadingIcon = { Box(Modifier.width(14.dp).aspectRatio(1f).background(Color(c), RoundedCornerShape(7.dp))) },
                                modifier = Modifier.semantics { contentDescription = "$label ink" },
                            )
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Selection uses exact Double equality; it matches because width is only
                        // ever one of these literals, and the initial 1.0 equals Medium.
                        listOf("Fine" to 0.7, "Medium" to 1.0, "Bold" to 1.6).forEach { (label, w) ->
                            FilterChip(selected = width == w, onClick = { width = w }, label = { Text(label) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Empties only the finished strokes, and the confirm button's normalized
                        // value is recomputed from the now-empty list.
                        FsOutlineButton("Clear", { strokes.clear() }, icon = FsIcons.clearDrawing)
                        if (saved.isNotEmpty()) {
                            // Switches to the picker without clearing strokes, so a partial
                            // drawing is still there until "Draw new" is pressed.
                            FsTextAction("Use saved", { drawing = false }, icon = FsIcons.sign)
                        }
                    }
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keying by id keeps each item's identity stable when a deletion removes
                        // an entry from saved.
                        items(saved, key = { it.id }) { s ->
                            Column(
                                Modifier.clip(RoundedCornerShape(10.dp))
                                    .background(Color.White)
                                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                                    .clickable {
                                        // Passes the current colour when it is blue or black and
                                        // falls back to blue otherwise; colour and width carry
                                        // over from the drawing controls, so choosing Black before
                                        // "Use saved" places the saved ink in black.
                                        onPick(s.ink, color.takeIf { color == InkColors.BLUE || color == InkColors.BLACK } ?: InkColors.BLUE, width)
                                    }.semantics(properties = SavedSignatureDescription).padding(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // Thumbnail uses the same 2.2 aspect ratio as the drawing pad, at
                                // 110 dp wide.
                                Canvas(Modifier.width(110.dp).aspectRatio(2.2f), onDraw = SignatureInkDrawer(s))
                                Row {
                                    Icon(
                                        FsIcons.trash,
                                        contentDescription = "Delete saved $title",
                                        tint = MaterialTheme.colorScheme.error,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable(onClick = SignatureDeleteAction(onDelete, s))
                                            .semantics(mergeDescendants = true) {
                                                // Announces the trash icon as a button to
                                                // accessibility services.
                                                role = Role.Button
                                            }
                                            .padding(4.dp)
                                            .size(14.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Clears leftover strokes so that a new drawing starts on an empty pad.
                    FsOutlineButton("Draw new", { drawing = true; strokes.clear() }, icon = FsIcons.sign)
                }
            }
        },
        confirmButton = {
            if (drawing) {
                // Recomputed on each recomposition while drawing, from a snapshot copy of the
                // strokes with each one smoothed first; a null result disables the button.
                val normalized = InkOps.normalize(strokes.toList().map { InkOps.smooth(it) })
                FsPrimaryButton(
                    text = "Save and place",
                    onClick = {
                        normalized?.let { ink ->
                            onSaveNew(ink)
                            // Saves first, then places the same normalized ink with the chosen
                            // colour and width; this handler does not call onDismiss itself.
                            onPick(ink, color, width)
                        }
                    },
                    icon = FsIcons.check,
                    enabled = normalized != null,
                )
            }
        },
        dismissButton = { FsTextAction("Cancel", onDismiss) },
    )
}
