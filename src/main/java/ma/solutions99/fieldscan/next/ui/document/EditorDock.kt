/*
 * Compose pieces for a document screen: a strip shown while scanning, a placeholder for a document
 * with no pages, a page-editing dock with an overflow menu, and two page lists (a horizontal
 * filmstrip and a vertical navigator) that each end in an add-page tile. The caller keeps the
 * selected page index and passes it in as idx. Taps report back as onSelect(index), and moves as
 * onMove(-1) or onMove(1). Each menu keeps its own remembered open flag, and every menu entry
 * closes its menu before it runs its action. In EditorDock, the image choice must be stored before
 * the save dialog is launched, because the dialog's result callback reads that choice.
 */
package ma.solutions99.fieldscan.next.ui.document

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.components.DockItem
import ma.solutions99.fieldscan.next.ui.components.FsDock
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.canvasColor
import ma.solutions99.fieldscan.next.ui.components.selectionBorder
import ma.solutions99.fieldscan.next.ui.describedAs
import ma.solutions99.fieldscan.next.ui.PageThumb
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/** Strip shown while scanning: the saved page count, a next-page action and a finish action. */
@Composable
fun DraftStrip(doc: Document, onCamera: () -> Unit, onFinish: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        BoxWithConstraints {
            // A typical 360dp-wide phone gives narrow = true, so only the two actions are shown; a
            // 600dp tablet gives false and the page count is shown as well.
            val narrow = maxWidth < 420.dp
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                // Narrow screens drop the page count and spread the two actions evenly.
                horizontalArrangement = if (narrow) Arrangement.SpaceEvenly
                    else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the wide layout the count takes weight(1f), so it fills the free width and
                // pushes both actions to the end of the row.
                if (!narrow) {
                    // The page count is passed twice: first to pick the plural form, then as the
                    // format argument. With one page the "one" form is used with 1.
                    Text(
                        pluralStringResource(R.plurals.doc_scanning_saved, doc.pages.size, doc.pages.size),
                        Modifier.weight(1f),
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                FsTextAction(
                    stringResource(R.string.doc_next_page),
                    onCamera,
                    icon = FsIcons.continueScan,
                    tint = workbenchRust,
                )
                FsTextAction(
                    stringResource(R.string.doc_finish),
                    onFinish,
                    icon = FsIcons.check,
                    tint = workbenchRust,
                )
            }
        }
    }
}

/** A document with no pages: scan the first one or import. */
@Composable
fun EmptyDocument(onCamera: () -> Unit, onImport: () -> Unit) {
    // The fixed size, background and padding let the placeholder fill whatever area it is given,
    // with its content centred both ways.
    Column(
        Modifier
            .fillMaxSize()
            .background(canvasColor())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services skip the picture, and the text
        // below carries the meaning.
        Image(
            painter = painterResource(R.drawable.art_camera_outline),
            contentDescription = null,
            modifier = Modifier.size(112.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.doc_empty), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FsPrimaryButton(
                stringResource(R.string.scan),
                onCamera,
                icon = FsIcons.camera,
                sprite = R.drawable.key_scan,
            )
            FsOutlineButton(
                stringResource(R.string.import_action),
                onImport,
                icon = FsIcons.import,
                sprite = R.drawable.key_import,
            )
        }
    }
}

/**
 * Page editing dock with an overflow menu for moving and deleting the page and, when
 * [onQaSave] is set, for saving the original or processed image.
 */
@Composable
fun EditorDock(
    page: Page,
    tool: Tool,
    onCrop: () -> Unit,
    onRotate: () -> Unit,
    onEnhance: () -> Unit,
    onSign: () -> Unit,
    canEarlier: Boolean,
    canLater: Boolean,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier,
    onText: () -> Unit = {},
    vertical: Boolean = false,
    onQaSave: ((Context, Boolean, Uri) -> Unit)? = null,
) {
    // showMenu and isOriginal survive recomposition through remember, but both reset when the dock
    // leaves the composition.
    var showMenu by remember { mutableStateOf(false) }
    // Holds which image the next save refers to; it is set just before each launch and read later
    // in the launcher's result callback.
    var isOriginal by remember { mutableStateOf(true) }
    val context = LocalContext.current
    
    // CreateDocument opens the system save dialog for a JPEG file. The string later passed to
    // launch is only the suggested file name.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("image/jpeg")
    ) { uri ->
        if (uri != null && onQaSave != null) {
            // The context is captured from the composition, so onQaSave receives the Context of
            // the screen that launched the dialog.
            onQaSave(context, isOriginal, uri)
        }
    }

    // The Box gives DropdownMenu an anchor, so the menu opens at the dock's top-start corner
    // rather than beside the more item.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Vertical docks are centred and not scrollable; horizontal docks scroll. Only the enhance
        // item shows a checked state, and only when the tool is ENHANCE.
        FsDock(
            items =
                listOf(
                    DockItem(
                        FsIcons.crop,
                        stringResource(R.string.crop),
                        sprite = R.drawable.key_apply_crop,
                        click = onCrop,
                    ),
                    DockItem(
                        FsIcons.rotate,
                        stringResource(R.string.rotate),
                        sprite = R.drawable.key_rotate,
                        click = onRotate,
                    ),
                    DockItem(
                        FsIcons.enhance,
                        stringResource(R.string.enhance),
                        checked = tool == Tool.ENHANCE,
                        sprite = R.drawable.key_enhance,
                        click = onEnhance,
                    ),
                    DockItem(
                        FsIcons.sign,
                        stringResource(R.string.sign),
                        sprite = R.drawable.key_sign,
                        click = onSign,
                    ),
                    DockItem(FsIcons.search, stringResource(R.string.text), click = onText),
                    // Opens the page menu below.
                    DockItem(
                        FsIcons.more,
                        stringResource(R.string.page),
                        sprite = R.drawable.key_more,
                    ) { showMenu = true },
                ),
            scrollable = !vertical,
            centered = vertical,
        )

        // The menu opens only when the more item sets showMenu; tapping outside the menu clears it
        // again.
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            MenuRow(
                stringResource(R.string.doc_move_earlier),
                FsIcons.earlier,
                enabled = canEarlier,
            ) {
                showMenu = false
                // -1 means one place earlier and +1 one place later. canEarlier and canLater
                // disable the entries, so the caller decides when each move is allowed.
                onMove(-1)
            }
            MenuRow(stringResource(R.string.doc_move_later), FsIcons.later, enabled = canLater) {
                showMenu = false
                onMove(1)
            }
            HorizontalDivider()
            MenuRow(
                stringResource(R.string.doc_delete_page),
                FsIcons.trash,
            ) {
                showMenu = false
                onDelete()
            }

            // Without onQaSave these entries are not shown, so the launcher is registered but
            // never launched.
            if (onQaSave != null) {
                HorizontalDivider()
                MenuRow(
                    "Save original (QA)",
                    FsIcons.download,
                ) {
                    showMenu = false
                    // isOriginal must be assigned before launch, because the result arrives later
                    // and onQaSave then reads the value held at that time.
                    isOriginal = true
                    // The page id makes each suggested name distinct per page, for example
                    // qa-original-<id>.jpg.
                    launcher.launch("qa-original-${page.id}.jpg")
                }
                MenuRow(
                    "Save processed (QA)",
                    FsIcons.download,
                ) {
                    showMenu = false
                    isOriginal = false
                    launcher.launch("qa-processed-${page.id}.jpg")
                }
            }
        }
    }
}

/** A page thumbnail with its number underneath; tapping it selects the page. */
@Composable
fun Thumb(
    vm: AppViewModel,
    doc: Document,
    i: Int,
    page: Page,
    selected: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Clip comes before the border and click handling, so both the ripple and the border
        // follow the 8dp corners. Padding is last, so the thumbnail sits 3dp inside the border.
        Box(
            Modifier
                .then(modifier)
                .clip(RoundedCornerShape(8.dp))
                .selectionBorder(selected, RoundedCornerShape(8.dp))
                .clickable(
                    onClickLabel = stringResource(R.string.doc_show_page),
                    onClick = { onSelect(i) },
                )
                .describedAs(
                    R.string.doc_page_of,
                    i + 1,
                    doc.pages.size,
                )
                .semantics { this.selected = selected }
                .padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inner radius is 5dp because the outer corner is 8dp and the padding is 3dp (8 -
            // 3 = 5), which keeps the two curves concentric.
            PageThumb(vm, doc.id, page, Modifier.fillMaxSize().clip(RoundedCornerShape(5.dp)))
        }
        // The label is one-based, for example 3 for i = 2. The selected page's number is drawn in
        // workbenchRust.
        Text(
            "${i + 1}",
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) workbenchRust else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The tile after the last page; opens a menu to add a page from the camera or by import. */
@Composable
fun AddPageTile(
    onCamera: () -> Unit,
    onImport: () -> Unit,
    modifier: Modifier,
) {
    // Each tile keeps its own menu flag, so a tile in the filmstrip and a tile in the navigator
    // open independently.
    var showMenu by remember { mutableStateOf(false) }
    // The outer Box anchors the DropdownMenu to the tile; the tile's size comes in through the
    // modifier, so each list can set its own dimensions.
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .clickable(
                    onClickLabel = stringResource(R.string.doc_add_page),
                    onClick = { showMenu = true },
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The icon has a null description because the label text below already names the
            // action.
            Icon(FsIcons.add, null)
            Text(stringResource(R.string.add), style = MaterialTheme.typography.labelMedium)
        }

        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            MenuRow(stringResource(R.string.doc_from_camera), FsIcons.camera) {
                showMenu = false
                onCamera()
            }
            MenuRow(stringResource(R.string.doc_images_or_pdf), FsIcons.import) {
                showMenu = false
                onImport()
            }
        }
    }
}

/**
 * Horizontal page list: it takes the selected index and the callbacks and hands them to each item,
 * with the add tile placed after the last page.
 */
@Composable
fun Filmstrip(
    vm: AppViewModel,
    doc: Document,
    idx: Int,
    onSelect: (Int) -> Unit,
    onCamera: () -> Unit,
    onImport: () -> Unit,
) {
    // Horizontal strip of page thumbnails, followed by the tile that adds a page.
    Surface(color = MaterialTheme.colorScheme.surface) {
        // Both the item list and each item read this same pages list.
        val pages = doc.pages
        LazyRow(
            Modifier.fillMaxWidth().heightIn(min = 112.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying items by page id keeps each item tied to its page when pages are moved.
            // Compose throws if two pages share an id.
            itemsIndexed(pages, key = { _, p -> p.id }) { index, p ->
                FilmstripItemContent(pages, vm, doc, idx, onSelect).Content(this, index)
            }
            // A single extra item, so the add tile always comes last, even when the document has
            // no pages.
            item {
                // 60 by 78dp gives the tile a portrait shape to sit in the row with the
                // thumbnails.
                AddPageTile(onCamera, onImport, Modifier.width(60.dp).height(78.dp))
            }
        }
    }
}

/**
 * Vertical counterpart of Filmstrip. It also receives onMove and passes it to each item along with
 * the selected index.
 */
@Composable
fun PageNavigator(
    vm: AppViewModel,
    doc: Document,
    idx: Int,
    onSelect: (Int) -> Unit,
    onMove: (Int) -> Unit,
    onCamera: () -> Unit,
    onImport: () -> Unit,
    modifier: Modifier,
) {
    Surface(modifier, color = MaterialTheme.colorScheme.surface) {
        val pages = doc.pages
        // Unlike the filmstrip, the list takes its width and height from the modifier passed to
        // the Surface.
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Items are keyed by page id here too, so moving a page keeps its item attached to it.
            itemsIndexed(pages, key = { _, p -> p.id }) { index, p ->
                PageNavigatorItemContent(pages, vm, doc, idx, onSelect, onMove)(this, index)
            }
            item {
                // A 96dp square tile ends the vertical list after the last page.
                AddPageTile(onCamera, onImport, Modifier.width(96.dp).height(96.dp))
            }
        }
    }
}
