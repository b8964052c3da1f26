/*
 * Renders the enhancement panel for one scanned page. The panel has a row of look cards with
 * thumbnails, then adjustment sliders. The sliders are shown all at once, or, when compact, one at
 * a time behind chips. A geometry base raster is loaded off the main thread and reused, and
 * thumbnails for each look plus a debounced full preview are derived from it, with the preview
 * handed to the caller through onPreview. Look and slider values live in local state so the UI
 * reacts at once, and are written back through vm.editPage: looks on tap, adjustments only when a
 * drag ends or on reset. Local state is re-synced whenever the page's stored enhancement or
 * adjustments change.
 */
package ma.solutions99.fieldscan.next.ui.enhance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.fsShape
import ma.solutions99.fieldscan.next.ui.components.selectedTint
import ma.solutions99.fieldscan.next.ui.theme.workbenchCreamElevated
import ma.solutions99.fieldscan.next.ui.theme.workbenchInk
import ma.solutions99.fieldscan.next.ui.theme.workbenchOutline
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Spoken hint per look, read by LookCard into each card's content description as "label: hint", so
 * keep an entry for every Enhancement value.
 */
val LOOK_HINTS = mapOf(
    Enhancement.ORIGINAL to "As captured",
    Enhancement.CLEAN to "Flatten shadows, keep color",
    Enhancement.GRAYSCALE to "Even gray tones",
    Enhancement.BLACK_WHITE to "High-contrast text",
    Enhancement.VIVID to "Richer color, crisp paper",
)

/**
 * Returns null until the base for the current keys has been computed on Dispatchers.Default; any
 * key change cancels the running producer and starts over.
 */
@Composable
private fun rememberGeometryBase(vm: AppViewModel, docId: String, page: Page): Raster? {
    // Keyed only on geometry (quad, curves, rotation), so look and adjustment changes reuse the
    // same base instead of reloading it. Cleared first, so no preview is drawn from another page's
    // or geometry's base while the new one loads.
    val state = produceState<Raster?>(null, docId, page.id, page.quad, page.curves, page.rotation) {
        value = null
        // Runs inside the producer coroutine, which is cancelled when a key changes, so a stale
        // result is not assigned after the keys move on.
        value = withContext(Dispatchers.Default) { GeometryBaseRaster(vm, docId, page)(this) }
    }
    return state.value
}

/**
 * onPreview receives a rendered bitmap once edits settle, and null when the page changes or the
 * panel leaves composition. Compact drops the scroll wrapper and shows a single slider chosen by
 * chip.
 */
@Composable
fun EnhanceControls(vm: AppViewModel, docId: String, page: Page,
                    compact: Boolean,
                    onPreview: (ImageBitmap?) -> Unit,
                    modifier: Modifier = Modifier) {
    val base = rememberGeometryBase(vm, docId, page)
    // Local copies keyed on page.id: switching pages resets them to the new page's stored values,
    // while within a page they run ahead of the model during a drag.
    var look by remember(page.id) { mutableStateOf(page.enhancement) }
    var adj by remember(page.id) { mutableStateOf(page.adjust) }
    // Pulls in stored values whenever the model changes them, including the clamped adjustments
    // written by commitAdj, so after a commit the local copy picks up the clamped value.
    LaunchedEffect(page.enhancement, page.adjust) {
        look = page.enhancement
        adj = page.adjust
    }
    // Local look is set first so the card highlight and preview react without waiting for the
    // model round trip.
    fun commitLook(e: Enhancement) {
        look = e
        vm.editPage(docId, page.id) { it.copy(enhancement = e) }
    }
    // Called only at the end of a slider drag or on reset, so one drag produces one model edit.
    // The stored value is clamped, while local adj keeps the raw value until the sync effect above
    // runs.
    fun commitAdj() {
        val a = adj.clamped()
        vm.editPage(docId, page.id) { it.copy(adjust = a) }
    }

    // Without a base the previous thumbnails are kept.
    val thumbs = produceState(emptyMap<Enhancement, ImageBitmap>(), base) {
        val b = base ?: return@produceState
        // Depends only on the base, not on look or adj, so thumbnails show each look without the
        // current slider settings and are recomputed only when the geometry base changes.
        value = withContext(Dispatchers.Default) { EnhancementThumbnails(b)(this) }
    }.value
    // Restarted on every change of base, look or adj, so the 60 ms delay works as a debounce. For
    // example, slider events arriving 16 ms apart keep cancelling the wait, and the preview
    // renders once, about 60 ms after the drag pauses.
    LaunchedEffect(base, look, adj) {
        if (base == null) return@LaunchedEffect
        delay(60)
        // look and adj are wrapped in fresh states, so the render sees the values as they were at
        // launch; a later change restarts this effect rather than altering the running render.
        onPreview(withContext(Dispatchers.Default) { EnhancedBitmap(base, mutableStateOf(look), mutableStateOf(adj))(this) })
    }
    // Keyed on page.id, so the old page's preview is cleared when the page changes as well as when
    // the panel is removed.
    DisposableEffect(page.id) {
        onDispose { onPreview(null) }
    }

    // Compact layouts show at most one slider and get no scroll of their own; the wide layout
    // scrolls vertically.
    Column(
        modifier = modifier.then(
            if (compact) Modifier else Modifier.verticalScroll(rememberScrollState())
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One equally weighted card per Enhancement value; each card shows a spinner until its
            // entry appears in thumbs.
            for (e in Enhancement.entries) {
                LookCard(
                    enhancement = e,
                    bitmap = thumbs[e],
                    selected = look == e,
                    compact = compact,
                    modifier = Modifier.weight(1f)
                ) { commitLook(e) }
            }
        }
        // Hue and saturation are enabled only for color looks, sharpness for every look except
        // BLACK_WHITE, and brightness and contrast always.
        val colorLook = look.isColor
        // Slider specs in display order. Value and set work in slider units: for example, a
        // brightness of 0.25 sits at 0.25 and is shown as "25".
        val ctl = listOf(
            Ctl("Brightness", adj.brightness, -1f..1f, { "${(it * 100).roundToInt()}" }, true) {
                adj = adj.copy(brightness = it)
            },
            Ctl("Contrast", adj.contrast, -1f..1f, { "${(it * 100).roundToInt()}" }, true) {
                adj = adj.copy(contrast = it)
            },
            Ctl("Hue", adj.hue / 180.0, -1f..1f, { "${(it * 180).roundToInt()}\u00b0" }, colorLook) {
                adj = adj.copy(hue = it * 180.0)
            },
            Ctl("Saturation", adj.saturation, -1f..1f, { "${(it * 100).roundToInt()}" }, colorLook) {
                adj = adj.copy(saturation = it)
            },
            Ctl("Sharpness", adj.sharpness, 0f..1f, { "${(it * 100).roundToInt()}" },
                look != Enhancement.BLACK_WHITE) { adj = adj.copy(sharpness = it) },
        )
        if (compact) {
            // Label of the chip whose slider is shown, or null for none; it resets to null on a
            // page change.
            var selected by remember(page.id) { mutableStateOf<String?>(null) }
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                for (c in ctl) {
                    // Tapping the open chip closes it, and tapping another switches to that
                    // slider. A disabled chip cannot be tapped, but a slider that is already open
                    // stays visible, drawn disabled.
                    FilterChip(
                        selected = selected == c.label,
                        onClick = { selected = if (selected == c.label) null else c.label },
                        label = { Text(c.label) },
                        enabled = c.enabled,
                        shape = fsShape,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = selectedTint(),
                            selectedLabelColor = workbenchRust
                        )
                    )
                }
                // adj is set before commitAdj reads it, so the neutral values are what get clamped
                // and stored. The action is disabled while adj is already neutral.
                FsTextAction("Reset", { adj = Adjustments.NEUTRAL; commitAdj() },
                    icon = FsIcons.reset, enabled = !adj.isNeutral)
            }
            // Shows only the chosen slider, or nothing when no chip is selected.
            ctl.firstOrNull { it.label == selected }?.let {
                Control(it.label, it.value, it.range, it.fmt, it.enabled, it.set) { commitAdj() }
            }
        } else {
            // The wide layout lists every slider, with Reset in the header row.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Adjust", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    FsTextAction("Reset", { adj = Adjustments.NEUTRAL; commitAdj() },
                        icon = FsIcons.reset, enabled = !adj.isNeutral)
                }
                ctl.forEach {
                    Control(it.label, it.value, it.range, it.fmt, it.enabled, it.set) { commitAdj() }
                }
                if (!colorLook) {
                    Text(
                        "Hue and saturation apply to color looks only.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "Reversible: the original photo is always kept.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One slider's configuration. value is already in slider units and set converts back, so Control
 * works the same for every field.
 */
private data class Ctl(
    val label: String,
    val value: Double,
    val range: ClosedFloatingPointRange<Float>,
    val fmt: (Float) -> String,
    val enabled: Boolean,
    val set: (Double) -> Unit
)

/**
 * Each drag step goes to onChange, which updates only local state; onDone fires when the drag ends
 * and is what persists. The trailing text formats the value passed in, so it follows the caller's
 * state.
 */
@Composable
private fun Control(label: String, value: Double, range: ClosedFloatingPointRange<Float>,
                    fmt: (Float) -> String, enabled: Boolean,
                    onChange: (Double) -> Unit, onDone: () -> Unit) {
    Row(
        Modifier.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled labels are dimmed to 0.38 alpha alongside the disabled slider.
        Text(
            label,
            Modifier.width(92.dp),
            color = if (enabled) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            style = MaterialTheme.typography.bodyMedium
        )
        // contentDescription gives the slider the control's name for screen readers.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.toDouble()) },
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = label },
            enabled = enabled,
            valueRange = range,
            onValueChangeFinished = onDone,
            colors = SliderDefaults.colors(
                thumbColor = workbenchRust,
                activeTrackColor = workbenchRust
            )
        )
        // A fixed 44 dp width keeps slider tracks aligned whatever the value text, such as "-100"
        // versus "0".
        Text(
            fmt(value.toFloat()),
            Modifier.width(44.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Card for one look, with the thumbnail or a spinner on top and the icon and label below.
 * Selection shows as a thicker rust border and a filled label block.
 */
@Composable
private fun LookCard(enhancement: Enhancement, bitmap: ImageBitmap?, selected: Boolean,
                     compact: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.semantics {
            // Selection is exposed both as the selected flag and as a spoken state; the
            // description joins the label and its hint.
            this.selected = selected
            stateDescription = if (selected) "Selected" else ""
            contentDescription = "${enhancement.label}: ${LOOK_HINTS[enhancement]}"
        },
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = workbenchCreamElevated,
        contentColor = workbenchInk,
        border = BorderStroke(
            if (selected) 2.5.dp else 1.dp,
            if (selected) workbenchRust else workbenchOutline
        )
    ) {
        // Inner column width in pixels. It starts at 1000 so the first frame uses the normal label
        // size until onSizeChanged reports the real width.
        var cardWidthPx by remember { mutableStateOf(1000) }
        Column(
            Modifier
                .padding(4.dp)
                .onSizeChanged { cardWidthPx = it.width },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In portrait the preview's width is 0.78 of its height, so a card 70 dp wide gets a
            // preview about 90 dp tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    // Compact: fixed-height preview. Portrait: fixed 0.78 ratio.
                    .then(
                        if (compact) Modifier.height(52.dp)
                        else Modifier.aspectRatio(0.78f)
                    )
                    .clip(RoundedCornerShape(8.dp))
                    // The page preview stays light; the selected state is carried by
                    // the highlighted icon/label block below.
                    .background(Color(0xFFE9E2D6)),
                contentAlignment = Alignment.Center
            ) {
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // thumbs starts as an empty map, so each card shows this spinner until the
                    // first thumbnail pass finishes.
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = workbenchRust,
                        strokeWidth = 2.dp
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) workbenchRust else Color.Transparent)
                    .padding(vertical = 3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val ink = if (selected) Color.White else workbenchInk
                Icon(
                    imageVector = lookIcon(enhancement),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ink,
                )
                // Width is measured inside the 4 dp padding. At density 2.0, 120 px is 60 dp,
                // which is under 64 dp, so the label drops to 10 sp.
                val narrowLook = with(LocalDensity.current) { cardWidthPx.toDp() } < 64.dp
                // minLines and maxLines are both 2, giving every card the same label height
                // whether its name wraps or not.
                Text(
                    text = enhancement.label,
                    color = ink,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    maxLines = 2,
                    minLines = 2,
                    style = if (narrowLook) {
                        MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                    } else {
                        MaterialTheme.typography.labelSmall
                    },
                )
            }
        }
    }
}

/**
 * An exhaustive when with no else branch, so adding an Enhancement value fails compilation here
 * until it gets an icon.
 */
fun lookIcon(e: Enhancement): ImageVector = when (e) {
    Enhancement.ORIGINAL -> FsIcons.lookOriginal
    Enhancement.CLEAN -> FsIcons.lookClean
    Enhancement.GRAYSCALE -> FsIcons.lookGray
    Enhancement.BLACK_WHITE -> FsIcons.lookBlackWhite
    Enhancement.VIVID -> FsIcons.lookVivid
}
