/*
 * Edits the crop of one page: corner and side handles drawn over the source image change a quad,
 * optional edge curves and a rotation. These are held in Compose state and are written to the page
 * only when Apply runs. Touches go to CropCanvasPointerHandler, which gets the fitted image rect,
 * the state holders and callbacks into cropEditorCheckpoint and cropEditorMove. Drawing reads the
 * same holders through handlePoints and toScreen. A background warp keeps a small preview in step
 * with the quad, shown curves and rotation. Undo snapshots hold only the quad and curves, so
 * rotation and the curve mode are never rolled back.
 */
package ma.solutions99.fieldscan.next.ui.crop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.geometry.Homography
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.Recipes
import ma.solutions99.fieldscan.next.platform.ImageIo
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.fitRect
import ma.solutions99.fieldscan.next.ui.rememberSource
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/** Middles of the top, right, bottom and left sides in the quad's unit square. */
private val SIDE_MIDDLES = listOf(Pt(0.5, 0.0), Pt(1.0, 0.5), Pt(0.5, 1.0), Pt(0.0, 0.5))

/** Crop editor of one page (route crop/{docId}/{pageId}); apply and discard both return. */
@Composable
fun CropScreen(vm: AppViewModel, docId: String, pageId: String, nav: NavController) {
    val docs by vm.documents.collectAsState()
    // When the document or page is not in the current list, the screen composes nothing until a
    // later list contains it.
    val page = docs.firstOrNull { it.id == docId }?.pages?.firstOrNull { it.id == pageId } ?: return
    // The edit state is keyed by page id, so it starts again from the saved page whenever another
    // page is shown; active and drag below are not keyed.
    val quad = remember(page.id) { mutableStateOf(page.quad) }
    val rotation = remember(page.id) { mutableIntStateOf(page.rotation) }
    // Curve mode starts on only when the page already has saved curves, and the curve set starts
    // as STRAIGHT otherwise.
    val curvedMode = remember(page.id) { mutableStateOf(page.curves != null) }
    val curves = remember(page.id) { mutableStateOf(page.curves ?: EdgeCurves.STRAIGHT) }
    val undo = remember(page.id) { mutableStateListOf<Snapshot>() }
    val note = remember(page.id) { mutableStateOf("") }
    val active = remember { mutableIntStateOf(-1) }
    val drag = remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    val src = rememberSource(vm, docId, page, 1400)
    // The raster is made once per source bitmap and stays null while the source is null.
    val raster = remember(src) { src?.let { ImageIo.toRaster(it) } }
    // In straight mode the side handles stay put and the preview warps without curves.
    val shown = remember { derivedStateOf { if (curvedMode.value) curves.value else EdgeCurves.STRAIGHT } }
    var area by remember { mutableStateOf(IntSize.Zero) }
    // The preview is produced again when the raster, quad, shown curves or rotation change. A new
    // key cancels the running producer, and withContext then drops the stale warp instead of
    // assigning it. The last preview stays on screen until the next one is ready. While the raster
    // is null the producer returns at once and the preview stays null.
    val preview = produceState<ImageBitmap?>(null, raster, quad.value, shown.value, rotation.intValue) {
        val r = raster ?: return@produceState
        value = withContext(Dispatchers.Default) { warpCropPreview(r, shown.value, quad, rotation) }
    }.value
    val back: () -> Unit = { nav.popBackStack() }
    // remember(page) rebuilds the action whenever the page value changes, so the signed flag
    // follows the page's latest signatures. It takes the same arguments as cropEditorApply.
    val apply = remember(page) {
        CropEditorApplyAction(page.signatures.isNotEmpty(), page, vm, docId, back, quad, rotation, curvedMode, curves)
    }
    // The touch radius is 28dp in pixels, wider than the 9dp handle circles. It is also a key of
    // the pointer handler, so a density change restarts it.
    val hitR = with(LocalDensity.current) { 28.dp.toPx() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back, Modifier.testTag(TestTags.CROP_CLOSE)) { BackWithoutApplyingIcon() }
            Text(stringResource(R.string.crop), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Undo pops the newest snapshot and restores its quad and curves. The button is
            // disabled while the list is empty.
            IconButton({ undo.removeLastOrNull()?.let { quad.value = it.quad; curves.value = it.curves } },
                Modifier.testTag(TestTags.CROP_UNDO), enabled = undo.isNotEmpty()) {
                Icon(FsIcons.undo, "Undo")
            }
            // Leaving curved mode keeps the curves in state. They are only hidden from shown and
            // left out on apply, so switching back shows them again.
            IconButton({ curvedMode.value = !curvedMode.value }, Modifier.testTag(TestTags.CROP_CURVES)) {
                Icon(if (curvedMode.value) FsIcons.corners else FsIcons.curvedEdges,
                    if (curvedMode.value) "Straight edges" else "Curved edges")
            }
            // Rotation cycles through 0..3, so a press at 3 gives 0.
            IconButton({ rotation.intValue = (rotation.intValue + 1) % 4 }) { Icon(FsIcons.rotate, stringResource(R.string.rotate)) }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
            if (src != null) {
                val image = remember(src) { src.asImageBitmap() }
                // The image rect is worked out on every composition from the source size and the
                // measured area, and area stays zero until onSizeChanged first reports.
                val r = fitRect(src.width, src.height, area.width.toFloat(), area.height.toFloat())
                // The handler keeps the fitted rect by value, so it restarts whenever the rect changes.
                Canvas(Modifier.fillMaxSize().onSizeChanged { area = it }.testTag(TestTags.CROP_AREA).pointerInput(r, hitR,
                    CropCanvasPointerHandler(hitR, { cropEditorCheckpoint(undo, quad, curves) }, { active.intValue = it },
                        quad, shown, r, drag) { i, p -> cropEditorMove(i, p, quad, curvedMode, curves) })) {
                    drawImage(image, dstOffset = IntOffset(r.left.toInt(), r.top.toInt()), dstSize = IntSize(r.width.toInt(), r.height.toInt()))
                    // h maps the quad's unit square into normalized source coordinates, while
                    // coons first bends that square by the shown curves.
                    val h = EdgeCurves.unitToSource(quad.value)
                    val path = Path()
                    // Each side is drawn through the same Coons patch the warp samples.
                    for (i in 0..64) {
                        // Indices 0..63 make four sides of 16 steps: i / 16 picks the side and t
                        // runs from 0 to 15/16 along it. For example, i = 20 is side 1 with t =
                        // 0.25, which gives the point (1.0, 0.25) on the right side. i = 64 falls
                        // to else and gives (0, 0), which brings the path back to the first
                        // corner.
                        val t = (i % 16) / 16.0
                        val u = when (i / 16) { 0 -> t; 1 -> 1.0; 2 -> 1 - t; 3 -> 0.0; else -> 0.0 }
                        val v = when (i / 16) { 0 -> 0.0; 1 -> t; 2 -> 1.0; 3 -> 1 - t; else -> 0.0 }
                        val c = EdgeCurves.coons(shown.value, u, v)
                        val o = toScreen(r, h.apply(c.x, c.y))
                        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                    }
                    drawPath(path, workbenchRust, style = Stroke(2.dp.toPx()))
                    // Handles 0..3 are corners and 4..7 are side middles, the same numbering
                    // cropEditorMove uses.
                    val handles = handlePoints(quad, shown)
                    for (i in handles.indices) {
                        // Side handles are drawn only in curved mode, and corners always.
                        if (i >= 4 && !curvedMode.value) continue
                        // The active handle is filled with the copper colour and the others with
                        // white. Each handle gets a copper ring on top.
                        drawCircle(if (i == active.intValue) workbenchRust else Color.White, 9.dp.toPx(), toScreen(r, handles[i]))
                        drawCircle(workbenchRust, 9.dp.toPx(), toScreen(r, handles[i]), style = Stroke(2.dp.toPx()))
                    }
                }
            }
        }
        // The preview appears at a fixed 140dp height only once a warp has produced one.
        preview?.let { Image(it, "Crop preview", Modifier.fillMaxWidth().height(140.dp)) }
        // The note starts empty for each page and is shown only when it has text.
        if (note.value.isNotEmpty()) {
            Text(note.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Find edges does nothing while the source bitmap is null. Detection runs in the
            // screen's coroutine scope with the undo list, quad, curves and note holders.
            FsTextAction("Find edges", { src?.let { b -> scope.launch { detectCropEdges(vm, b, undo, quad, curves, note) } } })
            Box(Modifier.weight(1f))
            FsTextAction("Discard", back, modifier = Modifier.testTag(TestTags.CROP_DISCARD))
            FsPrimaryButton("Apply", apply, Modifier.testTag(TestTags.CROP_APPLY))
        }
    }
}

/** A corner (0..3) moves when the quad stays valid; a side handle (4..7) bends its side in curved mode. */
private fun cropEditorMove(i: Int, p: Pt, quad: MutableState<Quad>, curvedMode: State<Boolean>, curves: MutableState<EdgeCurves>) {
    // For a corner, point i is replaced. The new quad is kept only if it is valid and, in curved
    // mode, the current curves still fit it. Otherwise the corner stays where it was.
    if (i < 4) {
        val q = quad.value.with(i, p)
        if (Recipes.isValidQuad(q) && (!curvedMode.value || EdgeCurves.validFor(q, curves.value))) quad.value = q
    } else if (curvedMode.value) {
        // The homography maps the quad's points, in order, to (0,0), (1,0), (1,1) and (0,1), so
        // the dragged point comes out in the quad's unit square.
        val u = Homography.fromPoints(quad.value.points, listOf(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0))).apply(p.x, p.y)
        val m = SIDE_MIDDLES[i - 4]
        // The offset is measured from that side's middle. For handle 4, the top side with middle
        // (0.5, 0), a point mapped to (0.55, -0.1) stores (0.05, -0.1). Only the dragged side
        // changes, and the new set is kept only if validFor accepts it with the current quad.
        val offsets = curves.value.offsets.toMutableList().also { it[i - 4] = Pt(u.x - m.x, u.y - m.y) }
        val c = EdgeCurves(offsets[0], offsets[1], offsets[2], offsets[3])
        if (EdgeCurves.validFor(quad.value, c)) curves.value = c
    }
}

/** The four corners, then the middles of the four (curved) sides, in normalized coordinates. */
internal fun handlePoints(q: State<Quad>, cv: State<EdgeCurves>): List<Pt> {
    // Each side handle is its middle plus its offset in the unit square, mapped out through
    // unitToSource. This is the opposite direction to the mapping in cropEditorMove, so a drag
    // lands the handle under the finger.
    val h = EdgeCurves.unitToSource(q.value)
    return q.value.points + SIDE_MIDDLES.zip(cv.value.offsets).map { (m, o) -> h.apply(m.x + o.x, m.y + o.y) }
}

/**
 * With r.left = 10 and r.width = 200, x = 0.5 lands at 110.
 */
internal fun toScreen(r: Rect, p: Pt): Offset = Offset(r.left + p.x.toFloat() * r.width, r.top + p.y.toFloat() * r.height)

/** Screen point to normalized coordinates, kept inside the image. */
internal fun toNorm(r: Rect, o: Offset): Pt =
    Pt(((o.x - r.left) / r.width).toDouble().coerceIn(0.0, 1.0), ((o.y - r.top) / r.height).toDouble().coerceIn(0.0, 1.0))

/**
 * These accessors read and write the editor's state holders, so callers holding only the holders
 * see and change the same values the screen draws.
 */
internal fun dragPosition(drag: MutableState<Offset>): Offset = drag.value

internal fun setDragPosition(drag: MutableState<Offset>, o: Offset) { drag.value = o }

internal fun cropEditorQuad(quad: MutableState<Quad>): Quad = quad.value

internal fun cropEditorRotation(rotation: MutableIntState): Int = rotation.intValue

internal fun cropEditorSetQuad(quad: MutableState<Quad>, q: Quad) { quad.value = q }

internal fun cropEditorSetNote(note: MutableState<String>, text: String) { note.value = text }

/** Saves the state before an edit, once per distinct state. */
internal fun cropEditorCheckpoint(undo: SnapshotStateList<Snapshot>, quad: MutableState<Quad>, curves: MutableState<EdgeCurves>) {
    // Only the last entry is compared, so repeated checkpoints with no change in between add one
    // entry. A state that equals an older, not last, entry is still added.
    val s = Snapshot(quad.value, curves.value)
    if (undo.lastOrNull() != s) undo.add(s)
}

/** Saves quad, rotation and curves (none in straight mode or when they no longer fit the quad), then returns. */
internal fun cropEditorApply(
    signed: Boolean, page: Page, vm: AppViewModel, docId: String, onDone: () -> Unit,
    quad: MutableState<Quad>, rotation: MutableIntState, curvedMode: MutableState<Boolean>, curves: MutableState<EdgeCurves>,
) {
    // Curves are saved only in curved mode when they are not straight and still valid for the
    // quad; otherwise c is null and the page is saved without curves. For example, bent curves
    // left behind after switching to straight mode are dropped here.
    val q = quad.value
    val c = curves.value.takeIf { curvedMode.value && !it.isStraight && EdgeCurves.validFor(q, it) }
    vm.editPage(docId, page.id) { it.copy(quad = q, rotation = rotation.intValue, curves = c) }
    // The notice about signatures follows the saved edit, and onDone comes last, so the screen
    // returns only after the page has been updated.
    if (signed) vm.say("Signatures keep their place on the page; check them on the new crop.")
    onDone()
}
