package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.fsShape
import kotlin.math.max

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
    val frame = signature.frame
    val pageW = size.width
    val pageH = size.height
    // Stroke width scales with the frame's width on the page, e.g. 0.25 × 800 px × 0.012 = 2.4 px,
    // and never drops below 1 px for tiny frames.
    val stroke = Stroke(
        width = max(1f, (frame.width * pageW).toFloat() * 0.012f),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    // Strokes with fewer than two points are dropped: they give no line segment, and an empty one
    // would fail on pts[0].
    signature.ink.strokes
        .filter { it.size > 1 }
        .forEach { strokePoints ->
            val path = Path()
            // Points are mapped with the current canvas size on every draw, so the ink follows the
            // frame at any page size.
            val pts = strokePoints.map { p -> frame.toPage(p.x, p.y, pageW, pageH) }
            path.moveTo(pts[0].x.toFloat(), pts[0].y.toFloat())
            pts.drop(1).forEach { path.lineTo(it.x.toFloat(), it.y.toFloat()) }
            // The state holds an ARGB int (selectColor stores argb into it), so it is passed to
            // Color directly.
            drawPath(path = path, color = Color(colorIndex(colorState)), style = stroke)
        }
}

/**
 * With allPages every page id replaces the selection; otherwise the selection becomes just pageId
 * and earlier picks are dropped.
 */
private fun applyPageSelection(document: Document, pageId: String, state: MutableState<Set<String>>, allPages: Boolean) {
    val newSet = if (allPages) {
        document.pages.map { it.id }.toSet()
    } else {
        setOf(pageId)
    }
    setSelectedPageIds(state, newSet)
}

@Composable
private fun FlowRowScope.PageChips(
    document: Document,
    state: MutableState<Set<String>>,
) {
    document.pages.forEachIndexed { index, page ->
        val selected = page.id in selectedPageIds(state)
        FilterChip(
            selected = selected,
            onClick = {
                setSelectedPageIds(state, if (page.id in selectedPageIds(state)) {
                        selectedPageIds(state) - page.id
                    } else {
                        selectedPageIds(state) + page.id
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
    val positions = listOf(
        Triple(Paraphs.Position.LEFT, "Bottom left", FsIcons.positionLeft),
        Triple(Paraphs.Position.CENTER, "Bottom center", FsIcons.positionCenter),
        Triple(Paraphs.Position.RIGHT, "Bottom right", FsIcons.positionRight),
    )
    positions.forEach { (pos, label, icon) ->
        val selected = selectedPosition(state) == pos
        FilterChip(
            selected = selected,
            onClick = { setSelectedPosition(state, pos) },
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

/**
 * The slider reports Float; the state keeps Double for onSubmit.
 */
private fun onInitialsSizeChange(state: MutableState<Double>, value: Float) {
    setInitialsSize(state, value.toDouble())
}

private fun SemanticsPropertyReceiver.initialsSizeSemantics() {
    contentDescription = "Initials size"
}

private fun onInitialsMarginChange(state: MutableState<Double>, value: Float) {
    setInitialsMargin(state, value.toDouble())
}

private fun SemanticsPropertyReceiver.initialsMarginSemantics() {
    contentDescription = "Initials margin"
}

private fun selectColor(argb: Int, state: MutableState<Int>) {
    setColorIndex(state, argb)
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
    // The count is read from state on each recomposition, so the label tracks chip toggles.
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
