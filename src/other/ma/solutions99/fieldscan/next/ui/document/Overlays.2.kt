package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust
import kotlin.math.abs
import kotlin.math.roundToInt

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
  Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
              title,
              style = MaterialTheme.typography.titleMedium,
              modifier = Modifier.weight(1f))
          IconButton(onClose) { Icon(FsIcons.x, "Close $title") }
        }
        Hint(
            "Drag it on the page, or use these controls. The page image itself is not changed.")

        // Size presets
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Each preset scales defaultWidth, not the current width, so tapping the same chip twice
          // gives the same size.
          SIZE_PRESETS.forEach { ratio ->
            val width = defaultWidth * ratio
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
          IconButton({
            // Each tap steps the rotation by 90 and clamps it, so the frame stays within the page
            // for its new orientation.
            onFrameChange(clampFrame(frame.copy(rotation = frame.rotation - 90), pageAspect))
          }) { Icon(FsIcons.flipCounterclockwise, "Rotate $title left 90°") }
          // Drag updates skip clampFrame so the thumb follows the finger. The clamp runs once, on
          // release, against the frame as last recomposed.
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
          IconButton({
            // Clamped as well, because turning back to 0° can change the frame's footprint on the
            // page.
            onFrameChange(clampFrame(frame.copy(rotation = 0.0), pageAspect))
          }) { Icon(FsIcons.slashCounterclockwise, "Reset $title rotation") }
          // Shows the rotation rounded to whole degrees, so 44.6 reads as "45°".
          Text(
              "${frame.rotation.roundToInt()}°",
              modifier = Modifier.width(44.dp),
              style = MaterialTheme.typography.labelMedium,
          )
        }
        // Style choice, only for overlays that have one
        if (styleIndex != null && onStyleChange != null) {
          FlowRow(
              horizontalArrangement = Arrangement.spacedBy(6.dp)
          ) {
            // The chip's index is what gets reported, so a style's position in OVERLAY_STYLES must
            // not change.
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
            // The icon is decorative and has no description, because the "Stroke" label beside it
            // names the control.
            Icon(FsIcons.strokeThickness, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text("Stroke", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(56.dp))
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
          // Reset clamps initialFrame too, and it is enabled only while the frame differs from it
          // by value.
          TextButton(
              { onFrameChange(clampFrame(initialFrame, pageAspect)) },
              enabled = frame != initialFrame) { Text("Reset") }
          FilledTonalButton(onDuplicate) { Icon(FsIcons.copy, null); Spacer(Modifier.width(6.dp)); Text("Duplicate") }
          OutlinedButton(onRemove, colors = ButtonDefaults.outlinedButtonColors(
              contentColor = MaterialTheme.colorScheme.error)) {
                Icon(FsIcons.trash, null); Spacer(Modifier.width(6.dp)); Text("Remove")
              }
        }
      }
}
