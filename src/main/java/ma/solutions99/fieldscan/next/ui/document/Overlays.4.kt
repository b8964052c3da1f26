package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.ui.components.FsDestructiveButton
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.fsShape

// This file shows one part of the Overlays file: the rotation and thickness
// callbacks, the ink colour chips, the overlay action buttons and the stamp dialog.
// Members used here but declared in other parts:
// private val STAMP_RED: Int
// @Composable private fun chipColors(): SelectableChipColors
// private fun overlayPanelUpd(function: (OverlayFrame) -> Unit, d: Double, frame: OverlayFrame)
// @Composable fun stampDialogConfirm(function: (List<String>, Int) -> Unit, list: List<String>, state: MutableState<Int>)
// @Composable fun stampDialogTitle(onDismiss: () -> Unit)
// @Composable fun stampDialogBody(state: MutableState<String>, s: String, state1: MutableState<Boolean>, state2: MutableState<Int>, list: List<String>, onImport: () -> Unit)
// object ComposableSingletonsOverlays { lambda2060348046App; lambda1915938351App }

/** Rotates the frame 15 degrees left. */
private fun rotateLeftStep(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageHeightPt: Double) {
    // Rotation is not wrapped here, so repeated steps keep adding up. For example, 0 gives -15,
    // then -30.
    overlayPanelUpd(onFrame, pageHeightPt, frame.copy(rotation = frame.rotation - 15))
}

@Composable
private fun RotateButtonIcon(label: String, left: Boolean) {
    // The spoken description repeats the 15-degree step, so change it together with rotateLeftStep
    // and rotateRightStep.
    Icon(
        if (left) FsIcons.rotateLeft else FsIcons.rotateRight,
        if (left) "Rotate $label 15 degrees left" else "Rotate $label 15 degrees right",
    )
}

/** Sets the rotation straight from the slider value. */
private fun rotationSlide(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, value: Float) {
    // Dragging hands the raw slider value straight to onFrame, bypassing overlayPanelUpd. The step
    // buttons and rotationCommit do go through overlayPanelUpd.
    onFrame(frame.copy(rotation = value.toDouble()))
}

private fun Modifier.rotationSemantics(label: String): Modifier =
    semantics { contentDescription = "$label rotation" }

/** Passes the current frame through the panel's update. */
private fun rotationCommit(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageHeightPt: Double) {
    overlayPanelUpd(onFrame, pageHeightPt, frame)
}

/** Rotates the frame 15 degrees right. */
private fun rotateRightStep(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageHeightPt: Double) {
    // No wrap here either, so 345 + 15 gives 360 rather than 0.
    overlayPanelUpd(onFrame, pageHeightPt, frame.copy(rotation = frame.rotation + 15))
}

@Composable
private fun FlowRowScope.InkColorChips(strokeColor: Int?, onColor: (Int) -> Unit) {
    // A chip is selected only when strokeColor exactly equals its value, so a null or other colour
    // leaves both chips unselected.
    for ((label, value) in listOf("Blue ink" to InkColors.BLUE, "Black ink" to InkColors.BLACK)) {
        FilterChip(
            modifier = Modifier.height(48.dp),
            selected = strokeColor == value, onClick = { onColor(value) }, label = { Text(label) },
            leadingIcon = { Box(Modifier.size(14.dp).background(Color(value), RoundedCornerShape(7.dp))) },
            shape = fsShape, colors = chipColors(),
        )
    }
}

/** Sets the stroke thickness from the slider value. */
private fun thicknessChange(onChange: (Double) -> Unit, value: Float) {
    onChange(value.toDouble())
}

private fun Modifier.thicknessSemantics(): Modifier =
    semantics { contentDescription = "Stroke thickness" }

@Composable
private fun FlowRowScope.OverlayActions(
    sel: OverlayFrame?, onFrame: (OverlayFrame) -> Unit, pageHeightPt: Double,
    defaultFrame: OverlayFrame, onRemove: () -> Unit, onRemoveAllPages: (() -> Unit)?,
) {
    if (sel != null) {
        FsOutlineButton(
            "Reset",
            { overlayPanelUpd(onFrame, pageHeightPt, defaultFrame.copy(width = sel.width, rotation = 0.0)) },
            icon = FsIcons.reset,
        )
    }
    // Remove is shown even when nothing is selected.
    FsDestructiveButton("Remove", onRemove)
    // The all-pages option appears only when the caller supplies a handler for it.
    if (onRemoveAllPages != null) {
        FsDestructiveButton("Remove these initials from all pages", onRemoveAllPages)
    }
}

@Composable
fun StampDialog(
    onText: (List<String>, Int) -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
) {
    val textState = remember { mutableStateOf("RECEIVED") }
    val dateState = remember { mutableStateOf(true) }
    val colorState = remember { mutableStateOf(STAMP_RED) }
    // The date is remembered once per dialog, so it is not recomputed if the dialog stays open
    // past midnight. It uses the default locale's medium style.
    val today = remember { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()) }
    // One line per non-blank part: the trimmed text and, if enabled, the date.
    val lines = listOfNotNull(
        textState.value.trim().takeIf { it.isNotEmpty() },
        if (dateState.value) today else null,
    )
    // lines can be empty when the text is blank and the date is turned off. The confirm step
    // receives that empty list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { stampDialogConfirm(onText, lines, colorState) },
        dismissButton = { stampDialogTitle(onDismiss = onDismiss) },
        icon = ComposableSingletonsOverlays.lambda2060348046App,
        title = ComposableSingletonsOverlays.lambda1915938351App,
        text = {
            stampDialogBody(textState, today, dateState, colorState, lines, onImport = onImport)
        },
    )
}
