package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import ma.solutions99.fieldscan.next.core.model.OverlayFrame
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton

@Composable
fun overlayPanelDoneIcon(label: String) {
    Icon(FsIcons.check, "Done with $label")
}

@Composable
fun FlowRowScope.overlayPanelFlowRow(
    onFrameChange: (OverlayFrame) -> Unit,
    scale: Double,
    frame: OverlayFrame,
    step: Double,
    label: String,
) {
    // Each press multiplies the width by 0.88, so 100 becomes 88. Only the width is changed in the
    // copy.
    FsOutlineButton("Smaller", {
        overlayPanelUpd(onFrameChange, scale, frame.copy(width = frame.width * 0.88))
    }, icon = FsIcons.scaleDown)
    FsOutlineButton("Larger", {
        // Dividing by the same 0.88 factor undoes one Smaller press, so 88 returns to 100, apart
        // from floating-point rounding.
        overlayPanelUpd(onFrameChange, scale, frame.copy(width = frame.width / 0.88))
    }, icon = FsIcons.scaleUp)
    // Arrow buttons always laid out left to right
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row {
            IconButton({
                overlayPanelUpd(onFrameChange, scale, frame.copy(cx = frame.cx - step))
            }) { Icon(FsIcons.earlier, "Move $label left") }
            IconButton({
                // Up subtracts step from cy, so y grows downward. Every arrow moves the centre by
                // exactly one step.
                overlayPanelUpd(onFrameChange, scale, frame.copy(cy = frame.cy - step))
            }) { Icon(FsIcons.up, "Move $label up") }
            IconButton({
                overlayPanelUpd(onFrameChange, scale, frame.copy(cy = frame.cy + step))
            }) { Icon(FsIcons.down, "Move $label down") }
            IconButton({
                overlayPanelUpd(onFrameChange, scale, frame.copy(cx = frame.cx + step))
            }) { Icon(FsIcons.later, "Move $label right") }
        }
    }
}
