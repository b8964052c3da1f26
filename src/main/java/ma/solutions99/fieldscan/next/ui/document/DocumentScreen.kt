/*
 * Composes the editor for one document and keeps all of its screen state: the selected page index,
 * the id of the selected signature or stamp, the open tool, and a flag or value per dialog. Edits
 * go to the view-model with the document and page ids, and the screen recomposes from the
 * documents flow. The page index is clamped on every pass, so it stays valid after deletions and
 * moves. Widths under 600dp stack the canvas, panels, filmstrip and dock in a column, while wider
 * ones put the navigator, canvas, enhance panel and a vertical dock in a row built from the same
 * lambdas. PageCanvas draws the page with its marks and takes taps and drags.
 */
package ma.solutions99.fieldscan.next.ui.document

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.core.model.PlacedStamp
import ma.solutions99.fieldscan.next.platform.ImageIo
import ma.solutions99.fieldscan.next.platform.PaperSize
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.FsDestructiveButton
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPanel
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.canvasColor
import ma.solutions99.fieldscan.next.ui.drawInk
import ma.solutions99.fieldscan.next.ui.enhance.EnhanceControls
import ma.solutions99.fieldscan.next.ui.fitRect
import ma.solutions99.fieldscan.next.ui.nav.FieldScanDestinations
import ma.solutions99.fieldscan.next.ui.rememberProcessed

/**
 * The editor of one document (route doc/{docId}): the current page with its marks, the filmstrip
 * (compact) or the page navigator (wide), the dock and the editor's dialogs. [onImport] runs the
 * root's import launcher for a document id.
 */
@Composable
fun DocumentScreen(vm: AppViewModel, docId: String, nav: NavController, onImport: (String) -> Unit) {
    val documents by vm.documents.collectAsState()
    val doc = documents.firstOrNull { it.id == docId }
    if (doc == null) {
        // The document is not loaded (yet) or is gone: only the way back is offered.
        IconButton(onClick = { nav.popBackStack() }) {
            Icon(FsIcons.back, "Back to library")
        }
        return
    }
    // The state below is remembered without keys. editingSig holds one id that is looked up in
    // both the signatures and the stamps of the shown page.
    val selectedIndex = remember { mutableIntStateOf(0) }
    val editingSig = remember { mutableStateOf<String?>(null) }
    var tool by remember { mutableStateOf(Tool.NONE) }
    var renaming by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var addingMark by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }
    // signing is "signature" or "initials". It sets the chooser's title and decides what the
    // picked ink becomes.
    var signing by remember { mutableStateOf<String?>(null) }
    var stamping by remember { mutableStateOf(false) }
    // While set, paraphInk holds the ink chosen for initials and keeps ParaphDialog open.
    var paraphInk by remember { mutableStateOf<Ink?>(null) }
    val signatures by vm.signatures.collectAsState()
    // EnhanceControls sets preview, and PageCanvas draws it in place of the processed page while
    // it is non-null.
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    // The exported file waits here while the user picks where to save it.
    var exported by remember { mutableStateOf<File?>(null) }
    // The saver is launched only after an export has finished. A cancelled pick gives a null uri,
    // and then nothing is copied.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val file = exported
        if (uri != null && file != null) vm.copyTo(file, uri)
    }
    // The picked image is added to the page that is selected when the result arrives. The
    // callback's id then selects the new stamp, so its panel opens.
    val stampPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val page = doc.pages.getOrNull(selectedIndex.intValue)
        if (uri != null && page != null) vm.addImageStamp(docId, page.id, uri) { editingSig.value = it }
    }
    // A deleted last page leaves the index past the end; it falls back to the last page.
    val idx = selectedIndex.intValue.coerceIn(0, (doc.pages.size - 1).coerceAtLeast(0))
    val onCamera = { nav.navigate(FieldScanDestinations.live(docId)) }
    val onImportHere = { onImport(docId) }

    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        // Below 600dp of width the compact column layout is used; at 600dp or more the row layout
        // is used.
        val compact = maxWidth < 600.dp
        Column(Modifier.fillMaxSize()) {
            EditorTopBar(
                doc, idx, compact,
                onBack = { nav.popBackStack() },
                onRename = { renaming = true },
                onExport = { exporting = true },
                onCamera = onCamera,
                onImport = onImportHere,
            )
            // The draft strip is shown only for drafts, and its last callback finishes the draft.
            if (doc.draft) DraftStrip(doc, onCamera) { vm.finishDraft(docId) }
            // With no pages, idx is 0 but is never used, because only the empty view is composed.
            if (doc.pages.isEmpty()) {
                EmptyDocument(onCamera, onImportHere)
            } else {
                val page = doc.pages[idx]
                // The dock, enhance, text and mark parts are composable lambdas, so both layouts
                // place the same content with their own modifiers. The dock also takes its
                // orientation and the move callback, and its enhance button toggles the tool on
                // and off.
                val dock = @Composable { modifier: Modifier, vertical: Boolean, onMove: (Int) -> Unit ->
                    EditorDock(
                        page, tool,
                        onCrop = { nav.navigate(FieldScanDestinations.crop(docId, page.id)) },
                        onRotate = { vm.rotatePage(docId, page.id) },
                        onEnhance = { tool = if (tool == Tool.ENHANCE) Tool.NONE else Tool.ENHANCE },
                        onSign = { addingMark = true },
                        canEarlier = idx > 0,
                        canLater = idx < doc.pages.size - 1,
                        onMove = onMove,
                        onDelete = { confirmDelete = true },
                        modifier = modifier,
                        onText = { showText = !showText },
                        vertical = vertical,
                    )
                }
                // The enhance panel is composed only while the enhance tool is on.
                val enhance = @Composable { modifier: Modifier ->
                    if (tool == Tool.ENHANCE) {
                        EnhanceControls(vm, docId, page, compact, onPreview = { preview = it }, modifier = modifier)
                    }
                }
                val text = @Composable { modifier: Modifier ->
                    if (showText) PageTextPanel(vm, docId, page, { showText = false }, modifier)
                }
                // aspect is width over height of the processed page, for example 1200 x 1600 gives
                // 0.75. A fixed 0.77 is used until that bitmap is available, and the value is
                // passed to the overlay panels along with the mark's frame.
                val aspect = rememberProcessed(vm, docId, page, 400)?.let { it.width.toDouble() / it.height } ?: 0.77
                // The selected id is looked up among signatures first, then stamps. An id found in
                // neither shows no panel.
                val mark = @Composable { modifier: Modifier ->
                    val id = editingSig.value
                    // editSig rewrites only the signature with the selected id and leaves every
                    // other mark on the page as it is.
                    fun editSig(f: (PlacedSignature) -> PlacedSignature) = vm.editPage(docId, page.id) { p ->
                        p.copy(signatures = p.signatures.map { if (it.id == id) f(it) else it })
                    }
                    val sig = page.signatures.firstOrNull { it.id == id }
                    val stamp = page.stamps.firstOrNull { it.id == id }
                    if (sig != null) {
                        // Batch removal is offered only for signatures that carry a batch, and it
                        // clears the selection before removing the batch.
                        OverlayPanel(
                            if (sig.role == PlacedSignature.Role.PARAPH) "Initials" else "Signature",
                            sig.frame, aspect, modifier,
                            onFrame = { f -> editSig { it.with(f) } },
                            onRemove = {
                                editingSig.value = null
                                vm.editPage(docId, page.id) { p -> p.copy(signatures = p.signatures.filter { it.id != sig.id }) }
                            },
                            onDone = { editingSig.value = null },
                            color = sig.color, onColor = { c -> editSig { it.copy(color = c) } },
                            thickness = sig.thickness, onThickness = { t -> editSig { it.copy(thickness = t) } },
                            onRemoveBatch = sig.batch?.let { b -> { editingSig.value = null; vm.removeParaphBatch(docId, b) } },
                            // Reset returns a signature to where it was placed; initials keep their own position.
                            defaultFrame = sig.frame.copy(cx = 0.5, cy = 0.8).takeIf { sig.role == PlacedSignature.Role.SIGNATURE },
                        )
                    } else if (stamp != null) {
                        // Stamps get no colour or thickness controls here. Their reset keeps the
                        // size and moves the centre to (0.30, 0.86).
                        OverlayPanel(
                            "Stamp", stamp.frame, aspect, modifier,
                            onFrame = { f ->
                                vm.editPage(docId, page.id) { p -> p.copy(stamps = p.stamps.map { if (it.id == id) it.with(f) else it }) }
                            },
                            onRemove = {
                                editingSig.value = null
                                vm.editPage(docId, page.id) { p -> p.copy(stamps = p.stamps.filter { it.id != stamp.id }) }
                            },
                            onDone = { editingSig.value = null },
                            defaultFrame = stamp.frame.copy(cx = 0.30, cy = 0.86),
                        )
                    }
                }
                // In compact layout, the canvas takes the spare height, followed by the text, mark
                // and enhance panels, the filmstrip and a horizontal dock.
                if (compact) {
                    PageCanvas(vm, doc, page, preview, editingSig, Modifier.weight(1f).fillMaxWidth())
                    text(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                    mark(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                    enhance(Modifier.fillMaxWidth().padding(12.dp))
                    // SelectPageAction and MovePageAction are given the same state that select and
                    // move work on.
                    Filmstrip(vm, doc, idx, SelectPageAction(selectedIndex, editingSig), onCamera, onImportHere)
                    dock(Modifier.fillMaxWidth(), false, MovePageAction(idx, page, doc, vm, docId, selectedIndex))
                } else {
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        // In wide layout, one move callback serves both the navigator and the
                        // dock.
                        val onMove = MovePageCallback(idx, page, doc, vm, docId, selectedIndex)
                        PageNavigator(
                            vm, doc, idx, SelectPageCallback(selectedIndex, editingSig), onMove,
                            onCamera, onImportHere, Modifier.width(140.dp).fillMaxHeight(),
                        )
                        Column(Modifier.weight(1f).fillMaxHeight()) {
                            PageCanvas(vm, doc, page, preview, editingSig, Modifier.weight(1f).fillMaxWidth())
                            text(Modifier.fillMaxWidth().padding(12.dp))
                            mark(Modifier.fillMaxWidth().padding(12.dp))
                        }
                        enhance(Modifier.width(360.dp).fillMaxHeight().padding(12.dp))
                        dock(Modifier.fillMaxHeight(), true, onMove)
                    }
                }
                if (confirmDelete) {
                    AlertDialog(
                        onDismissRequest = { confirmDelete = false },
                        icon = { Icon(FsIcons.trash, null) },
                        title = { Text("Delete page ${idx + 1}?") },
                        text = { Text("The page and its original image are removed from this document.") },
                        confirmButton = {
                            FsDestructiveButton(stringResource(R.string.doc_delete_page), {
                                // The selection is cleared before the page is deleted, because the
                                // id belongs to that page. The idx clamp then shows the page that
                                // takes its place, or the new last page.
                                confirmDelete = false
                                editingSig.value = null
                                vm.deletePage(docId, page.id)
                            })
                        },
                        dismissButton = { FsTextAction("Cancel", { confirmDelete = false }) },
                    )
                }
                if (addingMark) {
                    // Each choice closes this dialog and opens the next step: the ink chooser in
                    // signature or initials mode, or the stamp dialog.
                    AddMarkDialog(
                        onSignature = { addingMark = false; signing = "signature" },
                        onStamp = { addingMark = false; stamping = true },
                        onParaph = { addingMark = false; signing = "initials" },
                        onDismiss = { addingMark = false },
                    )
                }
                signing?.let { what ->
                    // The same chooser gives the ink of a signature or of the initials.
                    SignatureChooser(
                        saved = signatures,
                        onPick = { ink, color, thickness ->
                            signing = null
                            if (what == "initials") paraphInk = ink else {
                                // A new signature gets a fresh id from the store. The 0.5 and 0.8
                                // match the centre that the signature panel's reset uses.
                                val id = vm.store.newId()
                                vm.editPage(docId, page.id) {
                                    it.copy(signatures = it.signatures + PlacedSignature(id, ink, 0.5, 0.8, 0.35, color, thickness = thickness))
                                }
                                // Selecting the new id right away opens its panel for adjusting.
                                editingSig.value = id
                            }
                        },
                        title = what,
                        onSaveNew = { vm.saveSignature(it) },
                        onDelete = { vm.deleteSignature(it) },
                        onDismiss = { signing = null },
                    )
                }
                // ParaphDialog returns the chosen page ids and placement, and addParaphs puts the
                // initials ink on all of those pages in one call.
                paraphInk?.let { ink ->
                    ParaphDialog(
                        vm, doc, page.id, ink,
                        onApply = { pageIds, position, size, margin, color ->
                            paraphInk = null
                            vm.addParaphs(docId, pageIds, ink, position, size, margin, color)
                        },
                        onDismiss = { paraphInk = null },
                    )
                }
                // Import closes the stamp dialog and opens the picker limited to PNG files.
                if (stamping) {
                    StampDialog(
                        onText = { lines, color ->
                            stamping = false
                            vm.addTextStamp(docId, page.id, lines, color) { editingSig.value = it }
                        },
                        onImport = { stamping = false; stampPicker.launch(arrayOf("image/png")) },
                        onDismiss = { stamping = false },
                    )
                }
            }
        }
    }

    // The title state is remembered inside this branch, so it is dropped when the dialog closes
    // and the next opening starts from the current title.
    if (renaming) {
        var title by remember { mutableStateOf(doc.title) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            icon = { Image(painterResource(R.drawable.art_rename), null, Modifier.size(56.dp)) },
            title = { Text("Rename document") },
            text = { OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true) },
            confirmButton = {
                // A blank title is passed on as typed; the view-model keeps the old one then.
                FsPrimaryButton(stringResource(R.string.rename), { renaming = false; vm.rename(docId, title) })
            },
            dismissButton = { FsTextAction("Cancel", { renaming = false }) },
        )
    }
    if (exporting) {
        // The paper choice is remembered inside this branch, so it starts at FIT each time the
        // dialog opens.
        var paper by remember { mutableStateOf(PaperSize.FIT) }
        AlertDialog(
            onDismissRequest = { exporting = false },
            icon = { Image(painterResource(R.drawable.tool_export), null, Modifier.size(64.dp)) },
            title = { Text("Export PDF") },
            text = {
                Column {
                    // There is one row per paper size. The whole row is selectable with the radio
                    // role, and the RadioButton has no click of its own, so a tap anywhere on the
                    // row picks that size.
                    for (p in PaperSize.entries) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .selectable(p == paper, onClick = { paper = p }, role = Role.RadioButton),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(p == paper, null)
                            Text(p.label, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                FsPrimaryButton(stringResource(R.string.export_pdf), {
                    // The dialog closes before the export starts. When the file arrives it is kept
                    // in exported, and the saver opens with the document title plus .pdf as the
                    // suggested name. The saver's result reads the file back from exported.
                    exporting = false
                    vm.exportPdf(docId, paper) { file ->
                        exported = file
                        saver.launch("${doc.title}.pdf")
                    }
                })
            },
            dismissButton = { FsTextAction("Cancel", { exporting = false }) },
        )
    }
}

/** Shows page [i] and leaves mark editing, which belongs to the page shown before. */
internal fun select(selectedIndex: MutableIntState, editingSig: MutableState<String?>, i: Int) {
    // Clearing editingSig here keeps a panel from staying open for a mark on the page shown
    // before.
    selectedIndex.intValue = i
    editingSig.value = null
}

/** Moves the page at [idx] by [step] places and keeps it selected. */
internal fun move(
    idx: Int, page: Page, doc: Document, vm: AppViewModel, docId: String,
    selectedIndex: MutableIntState, step: Int,
) {
    // The target is clamped to the page range. For example, with 3 pages, idx 2 and step +1 give
    // 2, and idx 1 with step -1 gives 0. The selection follows the target, so the moved page stays
    // on screen.
    val to = (idx + step).coerceIn(0, doc.pages.size - 1)
    vm.movePage(docId, idx, to)
    selectedIndex.intValue = to
}

/**
 * The current page (or the enhance preview) fitted in the free space, with its signatures and
 * stamps over it. A tap selects the mark under it; with a mark selected a drag moves it, otherwise
 * pinch and drag zoom and pan the page.
 */
@Composable
private fun PageCanvas(
    vm: AppViewModel, doc: Document, page: Page, preview: ImageBitmap?,
    editingSig: MutableState<String?>, modifier: Modifier,
) {
    // The processed bitmap is converted once per bitmap, and the enhance preview takes its place
    // while set.
    val bmp = rememberProcessed(vm, doc.id, page, 1600)
    val processed = remember(bmp) { bmp?.asImageBitmap() }
    val image = preview ?: processed
    // Stamp art is loaded on the IO dispatcher, keyed by asset. It is loaded again when the
    // document id or the page's stamp list changes. Stamps whose art does not render are left out
    // of the map and skipped when drawing.
    val stamps = produceState(emptyMap<String, Bitmap>(), doc.id, page.stamps) {
        value = withContext(Dispatchers.IO) {
            page.stamps.mapNotNull { s -> vm.renderer.stamp(doc.id, s.asset)?.let { s.asset to it } }.toMap()
        }
    }.value
    // Zoom and pan start again at 1 and zero for each page id.
    val scale = remember(page.id) { mutableFloatStateOf(1f) }
    val pan = remember(page.id) { mutableStateOf(Offset.Zero) }
    // While a drag runs, these hold the moved copy of the mark, which is drawn in place of the
    // saved one.
    val dragSig = remember { mutableStateOf<PlacedSignature?>(null) }
    val dragStamp = remember { mutableStateOf<PlacedStamp?>(null) }
    // rememberUpdatedState lets handlers kept across compositions read the newest page and
    // selection without being rebuilt.
    val currentPage = rememberUpdatedState(page)
    val currentEditing = rememberUpdatedState(editingSig.value)
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(modifier.background(canvasColor()).clipToBounds().onSizeChanged { size = it }, contentAlignment = Alignment.Center) {
        // A spinner shows until both the image and the measured size are known.
        if (image == null || size == IntSize.Zero) {
            CircularProgressIndicator()
        } else {
            val rect = fitRect(image.width, image.height, size.width.toFloat(), size.height.toFloat())
            val outlineColor = MaterialTheme.colorScheme.primary
            // The gesture handler is rebuilt when the selection or the fitted rect changes, and
            // its pointerInput restarts on the same keys.
            val gestures = remember(editingSig.value, scale, pan, vm, doc, rect) {
                PageCanvasGestureHandler(editingSig.value, scale, pan, currentPage, currentEditing, dragSig, dragStamp, vm, doc, rect)
            }
            // The tap handler selects a mark by writing its id, or whatever it reports, into
            // editingSig.
            val taps = remember(rect) { PageCanvasTapHandler(rect, { editingSig.value = it }, currentPage) }
            Canvas(
                Modifier.fillMaxSize()
                    .pointerInput(editingSig.value, rect, gestures)
                    .pointerInput(rect, taps)
                    .graphicsLayer {
                        // Scale and pan are read inside the layer block, so changing them redraws
                        // the layer without recomposing. The image and marks zoom together.
                        scaleX = scale.floatValue; scaleY = scale.floatValue
                        translationX = pan.value.x; translationY = pan.value.y
                    },
            ) {
                drawImage(
                    image,
                    dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
                    dstSize = IntSize(rect.width.roundToInt(), rect.height.roundToInt()),
                )
                // Marks are stored as fractions of the page. With rect.left = 20 and width 400, cx
                // = 0.5 puts a centre at 220.
                val pw = rect.width.toDouble()
                val ph = rect.height.toDouble()
                for (placed in page.signatures) {
                    // While dragged, a mark is drawn where the drag has it, not where it is saved.
                    val s = dragSig.value?.takeIf { it.id == placed.id } ?: placed
                    val c = Offset(rect.left + (s.cx * pw).toFloat(), rect.top + (s.cy * ph).toFloat())
                    val w = (s.width * pw).toFloat()
                    // Height follows the ink's aspect: a width of 140 with aspect 3.5 gives 40.
                    val h = w / s.ink.aspect.toFloat()
                    // The ink is turned by the mark's rotation in degrees about its own centre.
                    rotate(s.rotation.toFloat(), c) {
                        drawInk(s.ink, Rect(c.x - w / 2f, c.y - h / 2f, c.x + w / 2f, c.y + h / 2f), Color(s.color))
                    }
                }
                // Stamps and the outline are drawn with the origin at the image's top-left, so
                // drawStamp and corners work in page pixels pw by ph.
                translate(rect.left, rect.top) {
                    for (placed in page.stamps) {
                        val s = dragStamp.value?.takeIf { it.id == placed.id } ?: placed
                        val art = stamps[s.asset] ?: continue
                        drawIntoCanvas { ImageIo.drawStamp(it.nativeCanvas, art, s, pw.toInt(), ph.toInt()) }
                    }
                    // The outline goes to a dragged signature, then a dragged stamp, then the
                    // saved frame of the selected signature or stamp.
                    val selected = dragSig.value?.frame ?: dragStamp.value?.frame
                        ?: page.signatures.firstOrNull { it.id == editingSig.value }?.frame
                        ?: page.stamps.firstOrNull { it.id == editingSig.value }?.frame
                    if (selected != null) {
                        val outline = Path()
                        // The frame's corners are joined in order and closed into a single
                        // outline.
                        selected.corners(pw, ph).forEachIndexed { i, p ->
                            if (i == 0) outline.moveTo(p.x.toFloat(), p.y.toFloat()) else outline.lineTo(p.x.toFloat(), p.y.toFloat())
                        }
                        outline.close()
                        drawPath(outline, outlineColor, style = Stroke(2.dp.toPx()))
                    }
                }
            }
        }
    }
}

/** The OCR text of [page] from [CurrentPageText], selectable, in a panel. */
@Composable
private fun PageTextPanel(vm: AppViewModel, docId: String, page: Page, onClose: () -> Unit, modifier: Modifier) {
    // null while the text is being read; a failed read shows as no text.
    val text = produceState<String?>(null, docId, page.id, vm.renderer.renderKey(page)) {
        // The text is read again when the document, the page or its render key changes. Any
        // failure becomes empty text, which shows the no-text hint.
        value = runCatching { CurrentPageText(vm, docId, page)().text }.getOrDefault("")
    }.value
    FsPanel(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.text), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            FsTextAction(stringResource(R.string.close), onClose)
        }
        when {
            // The panel shows a spinner while null, the hint when the text is blank, and otherwise
            // selectable text scrolling within 220dp.
            text == null -> CircularProgressIndicator(Modifier.size(24.dp))
            text.isBlank() -> Hint("No text was found on this page.")
            else -> SelectionContainer {
                Text(text, Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()))
            }
        }
    }
}
