/*
 * Builds the editing controls for marks placed over a page: a position panel for signatures and
 * stamps, a scrollable size, rotation and style body, and a dialog for choosing a stamp. Neither
 * editor keeps the frame it edits. Each control builds a new OverlayFrame from the `frame` it was
 * last composed with and passes it to a callback. The caller must store that result and compose
 * again with it, or the next tap starts from the old frame. The stamp dialog is the exception: it
 * remembers its own text, date choice and selected index, and gives all three to onAdd together.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.ArtTile
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPanel
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.selectedTint
import ma.solutions99.fieldscan.next.ui.rememberProcessed
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust
import kotlin.math.abs
import kotlin.math.roundToInt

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
    // Each move chip adds this to x or y, or subtracts it, before clamping. Ten taps of Right on a
    // frame at x = 0.2 give x = 0.35, unless the clamp stops it first.
    val nudge = 0.015      // 1.5% move step

    // Hands the frame on after clamping it to the page.
    fun upd(f: OverlayFrame) {
        // The bounds passed are the page's width and height on a scale where the height is 1000. A
        // page aspect of 0.75 gives a 750 × 1000 box.
        onFrame(f.clamped(pageAspect * 1000, 1000.0))
    }

    FsPanel(modifier) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

        // Position in a grid: move, snap to a corner, or fit the mark to a side
        // (left half / right half / top half / bottom half) or the whole page.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip's lambda captures the `frame` of this composition. Two taps before the
            // caller recomposes both start from the same frame, so they move the mark only one
            // step.
            Text("Move", style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                InterestChip("Left") { upd(frame.copy(x = frame.x - nudge)) }
                InterestChip("Right") { upd(frame.copy(x = frame.x + nudge)) }
                // Up subtracts from y and Down adds to it, so y grows down the page.
                InterestChip("Up") { upd(frame.copy(y = frame.y - nudge)) }
                InterestChip("Down") { upd(frame.copy(y = frame.y + nudge)) }
            }
            Text("Place", style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // All nine placement chips pass their result through upd, so every placement is
                // clamped to the page before onFrame receives it.
                InterestChip("Left") { upd(frame.snapLeft(pageAspect)) }
                InterestChip("Right") { upd(frame.snapRight(pageAspect)) }
                InterestChip("Top") { upd(frame.snapTop(pageAspect)) }
                InterestChip("Bottom") { upd(frame.snapBottom(pageAspect)) }
                InterestChip("Top-left") { upd(frame.snapTopLeft(pageAspect)) }
                InterestChip("Top-right") { upd(frame.snapTopRight(pageAspect)) }
                InterestChip("Bottom-left") { upd(frame.snapBottomLeft(pageAspect)) }
                InterestChip("Bottom-right") { upd(frame.snapBottomRight(pageAspect)) }
                InterestChip("Whole page") { upd(frame.snapWholePage(pageAspect)) }
                // Unlike every other chip, Default sends defaultFrame to onFrame as given, without
                // calling upd. The chip appears only when a default is supplied.
                if (defaultFrame != null) InterestChip("Default") { onFrame(defaultFrame) }
            }
        }
        // The colour row appears only when onColor is given. Each swatch sends its Int to onColor
        // unchanged.
        if (onColor != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Color", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 6.dp))
                // The unsigned literals keep their full-alpha ARGB bit pattern when converted, so
                // they become negative Ints that Color(Int) reads as opaque.
                for (c in listOf(0xFF000000U.toInt(), 0xFF1B4FA3U.toInt(), STAMP_RED)) {
                    Box(
                        Modifier.padding(end = 6.dp).size(26.dp).clip(CircleShape)
                            .background(Color(c)).clickable { onColor(c) },
                    )
                }
            }
        }
        // The weight slider needs both the value and its callback. It offers weights from 1.0 to
        // 6.0, and each change goes straight to onThickness.
        if (onThickness != null && thickness != null) LabeledSlider("Line weight", thickness, 1.0..6.0, onThickness)

        // The actions sit at the right in this order: the optional batch remove, Remove, then
        // Done.
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            if (onRemoveBatch != null) {
                FsTextAction("Remove on all pages", onRemoveBatch)
            }
            FsTextAction("Remove", onRemove)
            ActionButton("Done", onDone)
        }
    }
}

// Scrollable body of the overlay panel: title row with its close control, the hint, size
// presets, rotation controls, the optional style and stroke controls, and the actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun overlayPanelContent(
    styleIndex: Int?, onStyleChange: ((Int) -> Unit)?,
    stroke: Double?, onStrokeChange: ((Double) -> Unit)?,
    title: String,
    onClose: () -> Unit,
    onFrameChange: (OverlayFrame) -> Unit, pageAspect: Double, frame: OverlayFrame,
    defaultWidth: Double,
    initialFrame: OverlayFrame, onDuplicate: () -> Unit, onRemove: () -> Unit,
) {
  // The column scrolls, so all controls stay reachable when the body is taller than the space it
  // is given.
  Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
              title,
              style = MaterialTheme.typography.titleMedium,
              modifier = Modifier.weight(1f))
          // The close icon's description includes the title, so screen readers can tell editors
          // for different marks apart.
          IconButton(onClose) { Icon(FsIcons.x, "Close $title") }
        }
        Hint(
            "Drag it on the page, or use these controls. The page image itself is not changed.")

        // Size presets
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Each preset is a fraction of defaultWidth. With a defaultWidth of 0.4 and a ratio of
          // 0.5, the chip sets the width to 0.2 and is labelled "50%".
          SIZE_PRESETS.forEach { ratio ->
            val width = defaultWidth * ratio
            // A chip shows as selected when the current width is within 0.001 of its preset width.
            // This allows for small floating-point differences and for widths changed by clamping.
            // Only the width is copied, and the result is passed through clampFrame.
            FilterChip(
                selected = abs(frame.width - width) < 0.001,
                onClick = { onFrameChange(clampFrame(frame.copy(width = width), pageAspect)) },
                label = { Text("${(ratio * 100).roundToInt()}%") },
                modifier = Modifier.semantics {
                  contentDescription = "$title size ${(ratio * 100).roundToInt()}%"
                },
            )
          }
        }
        // Rotation
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("Rotate", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(64.dp))
          // Rotate left subtracts 90 from the current rotation, so 30 becomes -60, and passes the
          // result through clampFrame.
          IconButton({
            onFrameChange(clampFrame(frame.copy(rotation = frame.rotation - 90), pageAspect))
          }) { Icon(FsIcons.flipCounterclockwise, "Rotate $title left 90°") }
          // During a drag, each new rotation is sent unclamped. Clamping runs once, when the drag
          // ends, on the `frame` the caller has composed by then.
          Slider(
              value = frame.rotation.toFloat(),
              onValueChange = { onFrameChange(frame.copy(rotation = it.toDouble())) },
              modifier = Modifier.weight(1f).semantics {
                contentDescription = "$title rotation"
              },
              valueRange = -180f..180f,
              onValueChangeFinished = { onFrameChange(clampFrame(frame, pageAspect)) },
              colors = SliderDefaults.colors(
                  thumbColor = workbenchRust,
                  activeTrackColor = workbenchRust,
              ),
          )
          // Sets the rotation back to 0 and leaves the position and size as they are.
          IconButton({
            onFrameChange(clampFrame(frame.copy(rotation = 0.0), pageAspect))
          }) { Icon(FsIcons.slashCounterclockwise, "Reset $title rotation") }
          // The degree label is rounded to a whole number, so 44.6 shows as 45°.
          Text(
              "${frame.rotation.roundToInt()}°",
              modifier = Modifier.width(44.dp),
              style = MaterialTheme.typography.labelMedium,
          )
        }
        // Style choice, only for overlays that have one
        if (styleIndex != null && onStyleChange != null) {
          // Style chips appear only when the overlay has both a current style index and a handler
          // for changing it.
          FlowRow(
              horizontalArrangement = Arrangement.spacedBy(6.dp)
          ) {
            // A chip is selected by its position in OVERLAY_STYLES, and tapping it sends that
            // position, not the label text.
            OVERLAY_STYLES.forEachIndexed { index, label ->
              FilterChip(
                  selected = styleIndex == index,
                  onClick = { onStyleChange(index) },
                  label = { Text(label) },
              )
            }
          }
        }
        // Stroke width, only for overlays that have a stroke
        if (stroke != null && onStrokeChange != null) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(FsIcons.strokeThickness, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text("Stroke", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(56.dp))
            // The stroke slider runs from 0.5 to 2.5. Each change goes to onStrokeChange directly,
            // without clampFrame, because it does not change the frame.
            Slider(
                value = stroke.toFloat(),
                onValueChange = { onStrokeChange(it.toDouble()) },
                modifier = Modifier.weight(1f).semantics {
                  contentDescription = "Stroke thickness"
                },
                valueRange = 0.5f..2.5f,
                colors = SliderDefaults.colors(
                    thumbColor = workbenchRust,
                    activeTrackColor = workbenchRust,
                ),
            )
          }
        }

        // Actions
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Reset is enabled only while the frame differs from initialFrame. It restores a clamped
          // copy of initialFrame.
          TextButton(
              { onFrameChange(clampFrame(initialFrame, pageAspect)) },
              enabled = frame != initialFrame) { Text("Reset") }
          FilledTonalButton(onDuplicate) { Icon(FsIcons.copy, null); Spacer(Modifier.width(6.dp)); Text("Duplicate") }
          // Remove uses the theme's error colour to mark it as the destructive action.
          OutlinedButton(onRemove, colors = ButtonDefaults.outlinedButtonColors(
              contentColor = MaterialTheme.colorScheme.error)) {
                Icon(FsIcons.trash, null); Spacer(Modifier.width(6.dp)); Text("Remove")
              }
        }
      }
}

/**
 * Lets the user pick one stamp file by index; the text field and date checkbox keep their own
 * state, which survives recomposition but resets each time the dialog leaves composition, and
 * are handed to onAdd with the index.
 */
@Composable
fun StampDialog(
    stampFiles: List<String>,
    onAdd: (stampFiles: List<String>, index: Int, text: String, includeDate: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // These remembered states survive recomposition but start empty again each time the dialog
    // enters composition.
    val stampText = remember { mutableStateOf("") }
    val includeDate = remember { mutableStateOf(false) }
    // The index starts at 0, so the first stamp is already selected whenever the list has any
    // entries.
    val index = remember { mutableStateOf(0) }
    // Add stamp is disabled when stampFiles is empty. Otherwise it passes the list, the selected
    // index, the text and the date choice to onAdd. Dismissing or cancelling calls onDismiss and
    // passes nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FsPrimaryButton("Add stamp", onClick = { onAdd(stampFiles, getStampIndex(index), getStampText(stampText), getIncludeDate(includeDate)) }, icon = FsIcons.check, enabled = stampFiles.isNotEmpty())
        },
        dismissButton = { FsTextAction("Cancel", onClick = onDismiss) },
        title = { Text("Pick a stamp") },
        text = {
            Column {
                // Stamp text is capped at 40 characters
                OutlinedTextField(
                    value = getStampText(stampText),
                    onValueChange = { setStampText(stampText, it.take(40)) },
                )
                // The checkbox has no visible label, so its semantics description is the only text
                // that names it for accessibility tools.
                Row {
                    Checkbox(
                        checked = getIncludeDate(includeDate),
                        onCheckedChange = { setIncludeDate(includeDate, it) },
                        modifier = Modifier.semantics { contentDescription = "Add today's date" },
                    )
                }
                // Chips are matched by position, so two files with the same name still count as
                // separate choices.
                LazyRow {
                    itemsIndexed(stampFiles) { i, name ->
                        FilterChip(
                            selected = getStampIndex(index) == i,
                            onClick = { setStampIndex(index, i) },
                            label = { Text(name) },
                        )
                    }
                }
            }
        },
    )
}
