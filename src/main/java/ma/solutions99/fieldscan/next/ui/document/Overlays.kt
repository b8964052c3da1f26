/*
 * Compose dialogs and an editing panel for marks placed on scanned pages: a chooser between
 * signature, stamp and initials, a frame editor for moving, resizing and rotating a placed mark, a
 * stamp text dialog, and a dialog that puts initials on a set of pages. The stamp and initials
 * dialogs keep their choices in remembered MutableState values and pass them to caller callbacks
 * only when the confirm button is pressed. The frame editor keeps no frame of its own. Each
 * control builds a changed copy of the current OverlayFrame and, except while the rotation slider
 * is being dragged, sends it through overlayPanelUpd, which clamps it to a page 1000 units high
 * before calling onFrame. The initials dialog previews its result by running Paraphs.apply on the
 * current page alone and drawing the resulting strokes over the processed page bitmap.
 */
package ma.solutions99.fieldscan.next.ui.document

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.ArtTile
import ma.solutions99.fieldscan.next.ui.components.FsDestructiveButton
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.FsPanel
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.fsShape
import ma.solutions99.fieldscan.next.ui.components.selectedTint
import ma.solutions99.fieldscan.next.ui.rememberProcessed
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust
import kotlin.math.max

/**
 * ARGB colour written as an unsigned literal because the value is above Int.MAX_VALUE. toInt()
 * keeps the same 32 bits, giving a negative Int that Color(Int) and the chip equality checks
 * accept. It is the stamp dialog's default colour and one of its two chip values.
 */
val STAMP_RED = 0xFFB3261EU.toInt()

/**
 * Shared colours for every FilterChip in this file, so the ink, stamp colour, page and position
 * chips look alike. Only the selected state is themed; unselected chips keep the library defaults.
 */
@Composable
private fun chipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = selectedTint(),
    selectedLabelColor = workbenchRust,
)

/** Choose what to add: a signature, a stamp (text/date or an own image), or paraph/initials. */
@Composable
fun AddMarkDialog(
    onSignature: () -> Unit,
    onStamp: () -> Unit,
    onParaph: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is empty, so the only actions are Cancel and the three tiles. A tile only
    // calls its callback and does not dismiss the dialog, which leaves closing it to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { FsTextAction("Cancel", onDismiss) },
        title = { Text("Add to page") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ArtTile(
                    icon = R.drawable.tool_sign,
                    title = "Signature",
                    desc = "Draw or reuse a hand signature",
                    onClick = onSignature,
                    modifier = Modifier.fillMaxWidth(),
                )
                ArtTile(
                    icon = R.drawable.tool_stamp,
                    title = "Stamp",
                    desc = "Text and date, or your own transparent image",
                    onClick = onStamp,
                    modifier = Modifier.fillMaxWidth(),
                )
                ArtTile(
                    icon = R.drawable.tool_initials,
                    title = "Initials on pages",
                    desc = "Small initials at the bottom of chosen pages",
                    onClick = onParaph,
                    modifier = Modifier.fillMaxWidth(),
                )
                Hint("These are images placed on the page, not certificate-based digital signatures.")
            }
        },
    )
}

/**
 * The movable/resizable editor shared by signatures and stamps. Optional [color]/[thickness]
 * controls restyle a signature's strokes, and [onRemoveBatch] removes the mark on all pages.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OverlayPanel(
    title: String,
    frame: OverlayFrame,
    pageAspect: Double,
    modifier: Modifier,
    onFrame: (OverlayFrame) -> Unit,
    onRemove: () -> Unit,
    onDone: () -> Unit,
    color: Int? = null,
    onColor: ((Int) -> Unit)? = null,
    thickness: Double? = null,
    onThickness: ((Double) -> Unit)? = null,
    defaultFrame: OverlayFrame? = null,
    onRemoveBatch: (() -> Unit)? = null,
) {
    val nudge = 0.015      // 1.5% move step

    FsPanel(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Done only calls onDone. It does not commit or clamp the frame, because each control
            // has already passed its change on.
            IconButton(onDone) { overlayPanelDoneIcon(title) }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            overlayPanelFlowRow(onFrame, pageAspect, frame, nudge, title)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A step button goes through overlayPanelUpd at once. The slider, by contrast, clamps
            // only when the drag ends.
            IconButton({ rotateLeftStep(frame, onFrame, pageAspect) }) { RotateButtonIcon(title, true) }
            // While dragging, each value is sent unclamped through rotationSlide so the mark
            // follows the thumb. onValueChangeFinished then sends the frame through
            // overlayPanelUpd once. The angle is converted to Float for the slider and back to
            // Double on change.
            Slider(
                value = frame.rotation.toFloat(),
                onValueChange = { rotationSlide(frame, onFrame, it) },
                modifier = Modifier.weight(1f).rotationSemantics(title),
                valueRange = -180f..180f,
                onValueChangeFinished = { rotationCommit(frame, onFrame, pageAspect) },
                colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
            )
            IconButton({ rotateRightStep(frame, onFrame, pageAspect) }) { RotateButtonIcon(title, false) }
        }
        // Colour chips appear only when the caller passes onColor. color may be null, and then
        // neither chip shows as selected.
        if (onColor != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { InkColorChips(color, onColor) }
        }
        // The slider needs both the current weight and a callback.
        if (onThickness != null && thickness != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(FsIcons.strokeThickness, null, modifier = Modifier.size(20.dp))
                // Thickness changes go straight to onThickness without clamping. The slider's 0.5
                // to 2.5 range is the only bound applied here.
                Slider(
                    value = thickness.toFloat(),
                    onValueChange = { thicknessChange(onThickness, it) },
                    modifier = Modifier.weight(1f).thicknessSemantics(),
                    valueRange = 0.5f..2.5f,
                    colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Reset is offered only when the caller gives the frame to return to.
            OverlayActions(frame.takeIf { defaultFrame != null }, onFrame, pageAspect, defaultFrame ?: frame, onRemove, onRemoveBatch)
        }
    }
}

// Hands the frame on after clamping it to the page.
private fun overlayPanelUpd(onFrame: (OverlayFrame) -> Unit, pageAspect: Double, frame: OverlayFrame) {
    // The page bounds are pageAspect times 1000 by 1000, so only the ratio matters. For example,
    // pageAspect 0.75 gives bounds of 750 by 1000.
    onFrame(frame.clamped(pageAspect * 1000, 1000.0))
}

@Composable
fun overlayPanelDoneIcon(label: String) {
    // The label is folded into the description, so each panel's Done button is announced together
    // with the mark it closes.
    Icon(FsIcons.check, "Done with $label")
}

/**
 * Scale and move buttons of the panel. Each button copies the current frame with one field changed
 * and passes it through overlayPanelUpd, so every step is clamped to the page.
 */
@Composable
fun FlowRowScope.overlayPanelFlowRow(
    onFrameChange: (OverlayFrame) -> Unit,
    pageAspect: Double,
    frame: OverlayFrame,
    step: Double,
    label: String,
) {
    FsOutlineButton("Smaller", {
        // Width shrinks by 12 percent, so 0.30 becomes 0.264. Larger divides by the same factor,
        // so Smaller then Larger brings 0.264 back to 0.30 unless clamping changed the width in
        // between.
        overlayPanelUpd(onFrameChange, pageAspect, frame.copy(width = frame.width * 0.88))
    }, icon = FsIcons.scaleDown)
    FsOutlineButton("Larger", {
        overlayPanelUpd(onFrameChange, pageAspect, frame.copy(width = frame.width / 0.88))
    }, icon = FsIcons.scaleUp)
    // Arrow buttons always laid out left to right
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Forcing Ltr keeps the left button first and the right button last in right-to-left
        // layouts, matching the cx decrease and increase they apply. Without it the row order
        // would be reversed.
        Row {
            IconButton({
                // Moves change cx or cy by step, which OverlayPanel sets to 0.015. For example, cx
                // 0.50 becomes 0.485 for left and 0.515 for right, and a smaller cy is the up
                // direction.
                overlayPanelUpd(onFrameChange, pageAspect, frame.copy(cx = frame.cx - step))
            }) { Icon(FsIcons.earlier, "Move $label left") }
            IconButton({
                overlayPanelUpd(onFrameChange, pageAspect, frame.copy(cy = frame.cy - step))
            }) { Icon(FsIcons.up, "Move $label up") }
            IconButton({
                overlayPanelUpd(onFrameChange, pageAspect, frame.copy(cy = frame.cy + step))
            }) { Icon(FsIcons.down, "Move $label down") }
            IconButton({
                overlayPanelUpd(onFrameChange, pageAspect, frame.copy(cx = frame.cx + step))
            }) { Icon(FsIcons.later, "Move $label right") }
        }
    }
}

/** Rotates the frame 15 degrees left. */
private fun rotateLeftStep(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageAspect: Double) {
    overlayPanelUpd(onFrame, pageAspect, frame.copy(rotation = frame.rotation - 15))
}

@Composable
private fun RotateButtonIcon(label: String, left: Boolean) {
    // The 15 in these descriptions must match the offsets used in rotateLeftStep and
    // rotateRightStep.
    Icon(
        if (left) FsIcons.rotateLeft else FsIcons.rotateRight,
        if (left) "Rotate $label 15 degrees left" else "Rotate $label 15 degrees right",
    )
}

/** Sets the rotation straight from the slider value. */
private fun rotationSlide(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, value: Float) {
    // Unlike the other updates, this one skips overlayPanelUpd, so the frame is not clamped until
    // rotationCommit runs at the end of the drag.
    onFrame(frame.copy(rotation = value.toDouble()))
}

private fun Modifier.rotationSemantics(label: String): Modifier =
    semantics { contentDescription = "$label rotation" }

/** Passes the current frame through the panel's update. */
private fun rotationCommit(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageAspect: Double) {
    // Called from onValueChangeFinished. It clamps whichever frame the panel was last composed
    // with, which carries the dragged rotation when the caller feeds onFrame results back into
    // frame.
    overlayPanelUpd(onFrame, pageAspect, frame)
}

/** Rotates the frame 15 degrees right. */
private fun rotateRightStep(frame: OverlayFrame, onFrame: (OverlayFrame) -> Unit, pageAspect: Double) {
    overlayPanelUpd(onFrame, pageAspect, frame.copy(rotation = frame.rotation + 15))
}

@Composable
private fun FlowRowScope.InkColorChips(strokeColor: Int?, onColor: (Int) -> Unit) {
    // Only blue and black are offered. A stroke colour equal to neither leaves both chips
    // unselected.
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
    // The slider's Float becomes a Double for the caller, with no clamping applied.
    onChange(value.toDouble())
}

private fun Modifier.thicknessSemantics(): Modifier =
    semantics { contentDescription = "Stroke thickness" }

@Composable
private fun FlowRowScope.OverlayActions(
    sel: OverlayFrame?, onFrame: (OverlayFrame) -> Unit, pageAspect: Double,
    defaultFrame: OverlayFrame, onRemove: () -> Unit, onRemoveAllPages: (() -> Unit)?,
) {
    // sel is non-null only when OverlayPanel received a defaultFrame, so Reset is hidden
    // otherwise.
    if (sel != null) {
        FsOutlineButton(
            "Reset",
            { overlayPanelUpd(onFrame, pageAspect, defaultFrame.copy(width = sel.width, rotation = 0.0)) },
            icon = FsIcons.reset,
        )
    }
    FsDestructiveButton("Remove", onRemove)
    // The batch removal button appears only when the caller supplies onRemoveAllPages.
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
    // Defaults are the text RECEIVED, date on and STAMP_RED. These values are remembered only
    // while the dialog stays in composition.
    val textState = remember { mutableStateOf("RECEIVED") }
    val dateState = remember { mutableStateOf(true) }
    val colorState = remember { mutableStateOf(STAMP_RED) }
    // Formatted once per dialog in the default locale's medium style. Because of remember, the
    // date shown and the date added stay the same while the dialog is open.
    val today = remember { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()) }
    // One line per non-blank part: the trimmed text and, if enabled, the date.
    val lines = listOfNotNull(
        textState.value.trim().takeIf { it.isNotEmpty() },
        if (dateState.value) today else null,
    )
    // lines is rebuilt from the states on every recomposition, and both the preview and the
    // confirm button read it. The preview therefore shows exactly the lines that Add stamp passes
    // to onText.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { stampDialogConfirm(onText, lines, colorState) },
        dismissButton = { ParaphCancelButton(onDismiss) },
        icon = { Image(painterResource(R.drawable.tool_stamp), null, Modifier.width(64.dp).aspectRatio(1f)) },
        title = { Text("Stamp") },
        text = {
            StampDialogContent(textState, today, dateState, colorState, lines, onPickImage = onImport)
        },
    )
}

@Composable
private fun stampDialogConfirm(onText: (List<String>, Int) -> Unit, lines: List<String>, colorState: MutableState<Int>) {
    // The button is disabled when lines is empty, which happens only when the text is blank and
    // the date switch is off. Both lines and the colour are read when the button is clicked.
    FsPrimaryButton("Add stamp", { onText(lines, colorState.value) }, icon = FsIcons.check, enabled = lines.isNotEmpty())
}

// Content of the stamp dialog: the text field, the date switch, the colour
// chips, the stamp preview and the image import row.
@Composable
private fun StampDialogContent(
    stampText: MutableState<String>,
    date: String,
    addDate: MutableState<Boolean>,
    stampColor: MutableState<Int>,
    lines: List<String>,
    onPickImage: () -> Unit,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedTextField(
            value = stampText.value,
            onValueChange = { stampText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Stamp text") },
            singleLine = true,
            shape = fsShape
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Add today's date ($date)", modifier = Modifier.weight(1f))
            Switch(
                checked = addDate.value,
                onCheckedChange = { addDate.value = it },
                modifier = Modifier.semantics { contentDescription = "Add today's date" }
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Blue reuses the ink colour InkColors.BLUE, so a blue stamp matches blue ink.
            listOf("Red" to STAMP_RED, "Blue" to InkColors.BLUE).forEach { (label, value) ->
                FilterChip(
                    selected = stampColor.value == value,
                    onClick = { stampColor.value = value },
                    label = { Text(label) },
                    modifier = Modifier.height(48.dp),
                    shape = fsShape,
                    colors = chipColors()
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The preview draws a 2.5 dp rounded border and text in the chosen colour. The first
            // line uses the larger style, so with blank text and the date on, the date itself is
            // shown large.
            Column(
                Modifier
                    .border(
                        2.5.dp,
                        Color(stampColor.value),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                lines.forEachIndexed { i, line ->
                    Text(
                        line,
                        color = Color(stampColor.value),
                        style = if (i == 0) MaterialTheme.typography.titleLarge
                        else MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        Hint("The text and date are fixed when you add the stamp; they never change later. FieldScan adds no official or certified status.")
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.art_stamp_import),
                contentDescription = null,
                modifier = Modifier.size(56.dp)
            )
            // Image import is handed to onImport unchanged. This dialog neither closes itself nor
            // reads the file.
            FsOutlineButton("Use my own image (PNG)…", onClick = onPickImage, modifier = Modifier.fillMaxWidth(), icon = FsIcons.imageFile)
        }
    }
}

@Composable
fun ParaphDialog(
    vm: AppViewModel, doc: Document, currentPageId: String,
    ink: Ink,
    onApply: (
        pageIds: Set<String>, position: Paraphs.Position, size: Double, margin: Double,
        inkColor: Int,
    ) -> Unit,
    onDismiss: () -> Unit,
) {
    // The selection starts with the current page only. The size and margin defaults of 0.14 and
    // 0.04 lie inside the slider ranges of 0.06 to 0.30 and 0.01 to 0.12.
    val selectedPageIds =
        remember { mutableStateOf<Set<String>>(setOf(currentPageId)) }
    val position =
        remember { mutableStateOf(Paraphs.Position.RIGHT) }
    val size = remember { mutableStateOf(0.14) }
    val margin = remember { mutableStateOf(0.04) }
    val inkColor = remember { mutableStateOf(InkColors.BLUE) }
    // If currentPageId matches no page, the first page is used for the preview. doc.pages must not
    // be empty, since first() throws on an empty list.
    val currentPage = doc.pages.firstOrNull { it.id == currentPageId }
        ?: doc.pages.first()
    // The page bitmap used for the preview. While it is null the preview is left out, but the
    // controls still show.
    val bitmap = rememberProcessed(vm, doc.id, currentPage, 600)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SubmitButton(onApply, selectedPageIds, position, size, margin, inkColor)
        },
        dismissButton = {
            ParaphCancelButton(onDismiss)
        },
        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        title = { Text("Paraph / rubric") },
        text = {
            ParaphDialogContent(doc, currentPage, ink, bitmap, currentPageId, selectedPageIds, position, size, margin, inkColor)
        },
    )
}

/**
 * Small accessors that PageChips, PositionChips and drawSignatureStrokes use to read the dialog
 * state.
 */
private fun getSelectedPageIds(selectedPageIds: MutableState<Set<String>>) = selectedPageIds.value

private fun getPosition(position: MutableState<Paraphs.Position>) = position.value

private fun setSize(size: MutableState<Double>, value: Double) {
    size.value = value
}

private fun setMargin(margin: MutableState<Double>, value: Double) {
    margin.value = value
}

private fun getInkColor(inkColor: MutableState<Int>) = inkColor.value

private fun setInkColor(inkColor: MutableState<Int>, value: Int) {
    inkColor.value = value
}

private fun getSize(size: MutableState<Double>) = size.value

private fun getMargin(margin: MutableState<Double>) = margin.value

@Composable
private fun ParaphDialogContent(
    document: Document,
    page: Page,
    ink: Ink,
    bitmap: Bitmap?,
    pageId: String,
    selectedPages: MutableState<Set<String>>,
    position: MutableState<Paraphs.Position>,
    size: MutableState<Double>,
    margin: MutableState<Double>,
    inkArgb: MutableState<Int>,
) {
  Column(
      Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // imageRatio is width over height, so a 600 by 800 bitmap gives 0.75. The same ratio sizes the
    // preview box and is passed to Paraphs.apply as the page ratio, so the placed paraph and the
    // box agree. Paraphs.apply runs on a one-page list, and the last signature of the first
    // returned page is taken as the new paraph.
    bitmap?.let { current ->
      val imageRatio = current.width.toDouble() / current.height.toDouble()
      // Places a single paraph on this page only, to preview where it lands.
      val signature =
          Paraphs.apply(
                  listOf(page),
                  setOf(page.id),
                  ink,
                  "preview",
                  { "preview" },
                  position.value,
                  size.value,
                  margin.value,
                  inkArgb.value,
                  { _: Page -> imageRatio },
              )
              .first()
              .signatures
              .last()
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The height is fixed at 220 dp and the width follows the ratio, so 0.75 gives 165 dp.
        // Because the box already has the image's ratio, FillBounds does not distort the image.
        // The canvas on top shares the box's size, so stroke positions line up with the page.
        Box(
            Modifier.height(220.dp).aspectRatio(imageRatio.toFloat(), matchHeightConstraintsFirst = true),
            contentAlignment = Alignment.TopStart,
        ) {
          Image(
              current.asImageBitmap(),
              contentDescription = "Preview of page ${document.pages.indexOf(page) + 1}",
              modifier = Modifier.matchParentSize(),
              contentScale = ContentScale.FillBounds,
          )
          Canvas(Modifier.matchParentSize()) {
            // The state itself is passed, not its value, so the strokes take the chosen ink when
            // the canvas draws.
            drawSignatureStrokes(signature, inkArgb)
          }
        }
      }
    }
    Text("Pages", style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Comparing counts is enough because every selected id comes from this document's pages.
      // Unchecking falls back to the current page alone, not an empty set.
      val allSelected = selectedPages.value.size == document.pages.size
      Checkbox(
          checked = allSelected,
          onCheckedChange = { checked ->
            selectedPages.value =
                if (checked) document.pages.map { it.id }.toSet() else setOf(pageId)
          },
      )
      Text("All ${document.pages.size} pages of this document")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      PageChips(document, selectedPages)
    }
    Text("Position", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      PositionChips(position)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Size", modifier = Modifier.width(64.dp))
      Slider(
          value = size.value.toFloat(),
          onValueChange = { size.value = it.toDouble() },
          modifier = Modifier.weight(1f).semantics { contentDescription = "Paraph size" },
          valueRange = 0.06f..0.30f,
          colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Margin", modifier = Modifier.width(64.dp))
      Slider(
          value = margin.value.toFloat(),
          onValueChange = { margin.value = it.toDouble() },
          modifier = Modifier.weight(1f).semantics { contentDescription = "Paraph margin" },
          valueRange = 0.01f..0.12f,
          colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
      )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      listOf("Blue ink" to InkColors.BLUE, "Black ink" to InkColors.BLACK).forEach { (label, value) ->
        FilterChip(
            selected = inkArgb.value == value,
            onClick = { inkArgb.value = value },
            label = { Text(label) },
            modifier = Modifier.height(44.dp),
            shape = fsShape,
            colors = chipColors(),
        )
      }
    }
    Hint("Only the selected pages of this document get initials. You can remove this batch later.")
  }
}

// Helpers for the paraph dialog: the page and position chips, the initials size,
// margin and color callbacks, the submit button, and the routine that draws a
// captured signature onto the canvas.

// ─────────────────────── Paraphs dialog ───────────────────────

private fun paraphLabel(): String = "p"

/** Renders the captured signature strokes onto a page using the live frame math. */
private fun DrawScope.drawSignatureStrokes(
    signature: PlacedSignature,
    colorState: MutableState<Int>,
) {
    // Stroke width scales with the mark's width on the canvas. frame.width 0.14 on a 600 px canvas
    // gives 84 px times 0.012, about 1.01 px, and any result below 1 px is raised to 1.
    val frame = signature.frame
    val pageW = size.width.toDouble()
    val pageH = size.height.toDouble()
    val stroke = Stroke(
        width = max(1f, (frame.width * pageW).toFloat() * 0.012f),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    // Single-point strokes are dropped, which also keeps pts[0] valid. Each remaining stroke
    // becomes one open path through its points, mapped to canvas pixels by frame.toPage with the
    // canvas size.
    signature.ink.strokes
        .filter { it.size > 1 }
        .forEach { strokePoints ->
            val path = Path()
            val pts = strokePoints.map { p -> frame.toPage(p.x, p.y, pageW, pageH) }
            path.moveTo(pts[0].x.toFloat(), pts[0].y.toFloat())
            pts.drop(1).forEach { path.lineTo(it.x.toFloat(), it.y.toFloat()) }
            // The colour is read from state on every draw, so switching the ink chip restyles the
            // strokes.
            drawPath(path = path, color = Color(getInkColor(colorState)), style = stroke)
        }
}

private fun applyPageSelection(document: Document, pageId: String, state: MutableState<Set<String>>, allPages: Boolean) {
    val newSet = if (allPages) {
        document.pages.map { it.id }.toSet()
    } else {
        setOf(pageId)
    }
    updateSelectedParaphs(state, newSet)
}

@Composable
private fun FlowRowScope.PageChips(
    document: Document,
    state: MutableState<Set<String>>,
) {
    // Chips are labelled with 1-based page indexes, and a tap toggles that page's id in the set.
    // Deselecting every page is allowed and leaves the submit button disabled.
    document.pages.forEachIndexed { index, page ->
        val selected = page.id in getSelectedPageIds(state)
        FilterChip(
            selected = selected,
            onClick = {
                updateSelectedParaphs(state, if (page.id in getSelectedPageIds(state)) {
                        getSelectedPageIds(state) - page.id
                    } else {
                        getSelectedPageIds(state) + page.id
                    })
            },
            label = { Text((index + 1).toString()) },
            modifier = Modifier.height(44.dp),
            colors = chipColors(),
            shape = fsShape,
        )
    }
}

@Composable
private fun FlowRowScope.PositionChips(
    state: MutableState<Paraphs.Position>,
) {
    // Only bottom positions are offered. The selected chip is the one equal to the state's value,
    // and a tap replaces that value.
    val positions = listOf(
        Triple(Paraphs.Position.LEFT, "Bottom left", FsIcons.positionLeft),
        Triple(Paraphs.Position.CENTER, "Bottom center", FsIcons.positionCenter),
        Triple(Paraphs.Position.RIGHT, "Bottom right", FsIcons.positionRight),
    )
    positions.forEach { (pos, label, icon) ->
        val selected = getPosition(state) == pos
        FilterChip(
            selected = selected,
            onClick = { updatePosition(state, pos) },
            label = { Text(label) },
            leadingIcon = {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            },
            modifier = Modifier.height(44.dp),
            colors = chipColors(),
            shape = fsShape,
        )
    }
}

private fun onInitialsSizeChange(state: MutableState<Double>, value: Float) {
    setSize(state, value.toDouble())
}

private fun SemanticsPropertyReceiver.initialsSizeSemantics() {
    contentDescription = "Initials size"
}

private fun onInitialsMarginChange(state: MutableState<Double>, value: Float) {
    setMargin(state, value.toDouble())
}

private fun SemanticsPropertyReceiver.initialsMarginSemantics() {
    contentDescription = "Initials margin"
}

private fun selectColor(argb: Int, state: MutableState<Int>) {
    setInkColor(state, argb)
}

@Composable
private fun ColorChipLabel(label: String) {
    Text(label)
}

@Composable
private fun SubmitButton(
    onSubmit: (pageIds: Set<String>, position: Paraphs.Position, sizeIn: Double, marginIn: Double, colorArgb: Int) -> Unit,
    pageState: MutableState<Set<String>>,
    positionState: MutableState<Paraphs.Position>,
    sizeState: MutableState<Double>,
    marginState: MutableState<Double>,
    colorState: MutableState<Int>,
) {
    // The label follows the count, so three selected pages read "Add to 3 page(s)". All five
    // values are read when the button is clicked, not when it was composed.
    val pageCount = pageState.value.size
    FsPrimaryButton(
        text = "Add to $pageCount page(s)",
        onClick = {
            onSubmit(
                pageState.value,
                positionState.value,
                sizeState.value,
                marginState.value,
                colorState.value,
            )
        },
        icon = FsIcons.check,
        enabled = pageState.value.isNotEmpty(),
    )
}

// ---- Paraph cancel button ----

@Composable
fun ParaphCancelButton(onClick: () -> Unit) {
    // Used by both the stamp and the paraph dialogs, so both Cancel actions look the same.
    FsTextAction("Cancel", onClick)
}

// ---- Stamp and paraph state setters ----

private fun updateStampText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Writing the state recomposes everything that reads it: the page chips, the checkbox, the preview
 * and the submit label.
 */
private fun updateSelectedParaphs(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}

private fun updatePosition(state: MutableState<Paraphs.Position>, value: Paraphs.Position) {
    state.value = value
}

fun pageScale(ratio: Double, page: Page): Double {
    // Every page gets the same scale.
    return ratio
}
