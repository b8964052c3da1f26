package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.ArtTile
import ma.solutions99.fieldscan.next.ui.components.FsPanel
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.selectedTint
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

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
    // Each Move tap shifts x or y by this amount, so five taps move the mark by 0.075.
    val nudge = 0.015      // 1.5% move step

    // Hands the frame on after clamping it to the page.
    fun upd(f: OverlayFrame) {
        // The page is given as pageAspect * 1000 wide by 1000 high, so an aspect of 0.75 clamps
        // against 750 by 1000.
        onFrame(f.clamped(pageAspect * 1000, 1000.0))
    }

    FsPanel(modifier) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

        // Position in a grid: move, snap to a corner, or fit the mark to a side
        // (left half / right half / top half / bottom half) or the whole page.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Move", style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                InterestChip("Left") { upd(frame.copy(x = frame.x - nudge)) }
                InterestChip("Right") { upd(frame.copy(x = frame.x + nudge)) }
                // Up subtracts from y and Down adds to it, so y grows toward the bottom of the
                // page.
                InterestChip("Up") { upd(frame.copy(y = frame.y - nudge)) }
                InterestChip("Down") { upd(frame.copy(y = frame.y + nudge)) }
            }
            Text("Place", style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                InterestChip("Left") { upd(frame.snapLeft(pageAspect)) }
                InterestChip("Right") { upd(frame.snapRight(pageAspect)) }
                InterestChip("Top") { upd(frame.snapTop(pageAspect)) }
                InterestChip("Bottom") { upd(frame.snapBottom(pageAspect)) }
                InterestChip("Top-left") { upd(frame.snapTopLeft(pageAspect)) }
                InterestChip("Top-right") { upd(frame.snapTopRight(pageAspect)) }
                InterestChip("Bottom-left") { upd(frame.snapBottomLeft(pageAspect)) }
                InterestChip("Bottom-right") { upd(frame.snapBottomRight(pageAspect)) }
                InterestChip("Whole page") { upd(frame.snapWholePage(pageAspect)) }
                // This handler calls onFrame directly rather than upd, so the default frame is
                // passed on without clamping.
                if (defaultFrame != null) InterestChip("Default") { onFrame(defaultFrame) }
            }
        }
        // The color row is shown only when a color callback is given, as it is for signature
        // strokes.
        if (onColor != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Color", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 6.dp))
                // Swatches use the same packed ARGB Ints as STAMP_RED, and a tap hands that Int to
                // onColor unchanged.
                for (c in listOf(0xFF000000U.toInt(), 0xFF1B4FA3U.toInt(), STAMP_RED)) {
                    Box(
                        Modifier.padding(end = 6.dp).size(26.dp).clip(CircleShape)
                            .background(Color(c)).clickable { onColor(c) },
                    )
                }
            }
        }
        // The slider needs both the current weight and a callback, and it keeps the weight between
        // 1.0 and 6.0.
        if (onThickness != null && thickness != null) LabeledSlider("Line weight", thickness, 1.0..6.0, onThickness)

        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            // Removing on all pages is offered only when the caller supplies a batch handler, and
            // it sits left of the single-page Remove.
            if (onRemoveBatch != null) {
                FsTextAction("Remove on all pages", onRemoveBatch)
            }
            FsTextAction("Remove", onRemove)
            ActionButton("Done", onDone)
        }
    }
}
