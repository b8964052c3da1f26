/*
 * Renders the library home screen as one lazy grid: a full-width header with tool tiles and
 * search, an optional drafts section, a section label, one card per finished document, and
 * empty-state hints. Documents, load status and update state are collected from the view model's
 * flows. Query, selection mode, the drafts expander and the selected ids are held in
 * rememberSaveable state, so they survive recreation. In selection mode a card tap toggles its id,
 * and a floating SelectionBar hands the ids to the view model's combine or trash. After either
 * call the selection is cleared.
 */
package ma.solutions99.fieldscan.next.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.platform.AppUpdater
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.PageThumb
import ma.solutions99.fieldscan.next.ui.components.ArtTile
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.canvasColor
import ma.solutions99.fieldscan.next.ui.components.fsShape
import ma.solutions99.fieldscan.next.ui.components.selectionBorder
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * Leaves the screen only through its callbacks. onOpen gets a document id for both drafts and
 * finished documents, and onCombined gets the id that the view model's combine callback reports.
 */
@Composable
fun LibraryScreen(
    vm: AppViewModel,
    onScan: () -> Unit,
    onImport: () -> Unit,
    onOpen: (String) -> Unit,
    onCombined: (String) -> Unit,
    onAbout: () -> Unit = {},
    onTrash: () -> Unit = {},
) {
    val updater = vm.updater
    val update by updater.state.collectAsState()
    val documents by vm.documents.collectAsState()
    val loaded by vm.loaded.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var selecting by rememberSaveable { mutableStateOf(false) }
    var showAllDrafts by rememberSaveable { mutableStateOf(false) }
    // Ids are kept in tap order in a list. toggle never adds the same id twice, and the list is
    // passed to combine in that order.
    var selected by rememberSaveable { mutableStateOf(listOf<String>()) }

    // Finished documents shown in the grid: trashed items and drafts are left out. A blank query
    // keeps all of them. Otherwise the trimmed query must appear in the title, ignoring case, so "
    // invoice " matches "Invoice Tax".
    val visible = documents
        .filter { !it.inTrash && !it.draft }
        .filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    // Drafts with zero pages are dropped, so every DraftCard has a first page to show as its
    // thumbnail.
    val drafts = documents
        .filter { !it.inTrash && it.draft && it.pages.isNotEmpty() }
    // Ignores the query, unlike visible. With documents present and no match, this is true while
    // visible is empty, which picks the "No documents match" hint. Drafts alone do not count, so a
    // user with only drafts gets no Combine tile, search box or section label.
    val hasAnyDocument = documents.any { !it.inTrash && !it.draft }

    // Assigns a new list instead of mutating, because only reassigning the state value triggers
    // recomposition.
    fun toggle(id: String) {
        selected = if (id in selected) selected - id else selected + id
    }

    // Clears the ids as well as the mode, so the next selection starts from zero.
    fun endSelection() {
        selecting = false
        selected = emptyList()
    }

    // The Box lets the SelectionBar float over the bottom of the grid instead of taking a grid
    // row.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The grid picks its column count from the width and the 164dp minimum. Header, drafts,
        // labels and hints use maxLineSpan so they always fill a whole row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(164.dp),
            modifier = Modifier.fillMaxSize(),
            // Extra bottom room keeps the last cards clear of the selection bar
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, if (selecting) 96.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Your documents", style = MaterialTheme.typography.headlineLarge)
                            Hint("Scan, flatten and sign pages. Everything stays on this device.")
                        }
                        FsTextAction(
                            text = "About",
                            onClick = onAbout,
                            icon = FsIcons.info,
                        )
                        FsTextAction(
                            text = "Trash",
                            onClick = onTrash,
                            icon = FsIcons.trash,
                        )
                    }
                    (update as? AppUpdater.State.Available)?.let { available ->
                        ArtTile(
                            R.drawable.art_update_download,
                            "Update ${available.release.versionName} available",
                            "Review and install from About & updates",
                            onAbout,
                            Modifier.fillMaxWidth().widthIn(max = 640.dp),
                        )
                    }
                    // Tiles wrap to a new line when their minimum widths no longer fit side by
                    // side.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ArtTile(
                            R.drawable.tool_scan,
                            "New scan",
                            "Scan a document with the camera",
                            onScan,
                            Modifier.widthIn(min = 260.dp),
                            true,
                        )
                        ArtTile(
                            R.drawable.tool_import,
                            "Import",
                            "Photos and PDFs",
                            onImport,
                            Modifier.widthIn(min = 220.dp),
                        )
                        // This tile only turns on selection mode. The merge itself starts from the
                        // SelectionBar.
                        if (hasAnyDocument) {
                            ArtTile(
                                R.drawable.tool_combine,
                                "Combine",
                                "Pick documents to merge",
                                { selecting = true },
                                Modifier.widthIn(min = 220.dp),
                            )
                        }
                    }
                    // Search appears only once a finished document exists. The query stays in
                    // state even if the field is later hidden.
                    if (hasAnyDocument) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp),
                            placeholder = { Text("Search documents") },
                            leadingIcon = { Icon(FsIcons.search, contentDescription = null) },
                            trailingIcon = if (query.isNotEmpty()) {
                                {
                                    // Emptying the query also removes this trailing icon. A
                                    // whitespace-only query still shows the icon, although the
                                    // filters treat it as blank.
                                    IconButton(onClick = { query = "" }) {
                                        Icon(FsIcons.close, contentDescription = "Clear search")
                                    }
                                }
                            } else null,
                            singleLine = true,
                            shape = fsShape,
                        )
                    }
                }
            }
            // The drafts section is hidden while a search is active. Drafts are listed newest
            // first by updatedAt.
            if (drafts.isNotEmpty() && query.isBlank()) {
                val sortedDrafts = drafts.sortedByDescending { it.updatedAt }
                item(key = "drafts-header", span = { GridItemSpan(maxLineSpan) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Example: three drafts give "Continue scanning (3)", and a single draft
                        // gives the bare title.
                        Text(
                            if (sortedDrafts.size == 1) "Continue scanning" else "Continue scanning (${sortedDrafts.size})",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // With one draft the collapsed view already shows everything, so no
                        // expander is offered.
                        if (sortedDrafts.size > 1) {
                            FsTextAction(
                                text = if (showAllDrafts) "Show less" else "Show all",
                                onClick = { showAllDrafts = !showAllDrafts },
                                icon = if (showAllDrafts) FsIcons.expandLess else FsIcons.expandMore,
                                tint = workbenchRust,
                            )
                        }
                    }
                }
                // Collapsed, only the most recently updated draft is shown. The "draft-" key
                // prefix keeps these keys distinct from the bare document ids used below, since
                // grid keys must be unique.
                items(
                    items = if (showAllDrafts) sortedDrafts else sortedDrafts.take(1),
                    key = { "draft-${it.id}" },
                    span = { GridItemSpan(maxLineSpan) },
                ) { document ->
                    DraftCard(vm = vm, doc = document, onResume = { onOpen(document.id) })
                }
            }
            // The label row exists only when there are finished documents, matching the search box
            // condition.
            if (hasAnyDocument) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                // Selection mode wins over search. With three ids selected during
                                // a search, the label reads "3 selected", not the match count.
                                selecting -> "${selected.size} selected"
                                // visible has already been filtered by the query, so this counts
                                // only titles that match.
                                query.isNotBlank() -> "${visible.size} match(es)"
                                else -> "Recent"
                            },
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Selection can be entered here or from the Combine tile. Both set the
                        // same flag.
                        if (!selecting) {
                            FsTextAction(
                                text = "Select",
                                onClick = { selecting = true },
                                icon = FsIcons.selectAll,
                                tint = workbenchRust,
                            )
                        }
                    }
                }
            }
            // Selected ids are not pruned by the query. Documents hidden by a search stay
            // selected, count toward the label, and are included in combine and trash.
            items(visible, key = { it.id }) { document ->
                DocumentCard(
                    vm = vm,
                    doc = document,
                    selecting = selecting,
                    selected = document.id in selected,
                    modifier = Modifier.clickable {
                        // The same card click either toggles selection or opens the document,
                        // depending on the current mode.
                        if (selecting) {
                            toggle(document.id)
                        } else {
                            onOpen(document.id)
                        }
                    },
                )
            }
            // Waiting for loaded stops the empty hints from flashing before the first load
            // finishes.
            if (loaded && hasAnyDocument && visible.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.art_search_empty),
                            contentDescription = null,
                            modifier = Modifier.size(96.dp),
                        )
                        Hint("No documents match \"${query.trim()}\".", modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
            // No finished documents exist at all, so the "nothing yet" hint is shown instead of
            // the no-match one.
            if (loaded && !hasAnyDocument && visible.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Hint("No documents yet. Start with a new scan or import.", modifier = Modifier.padding(top = 16.dp))
                }
            }
        }

        // The 96dp bottom padding set on the grid in selection mode leaves room for this bar.
        // combine receives a copy of the ids, and endSelection runs straight after the call rather
        // than waiting for the onCombined callback.
        if (selecting) {
            SelectionBar(
                count = selected.size,
                onCombine = {
                    vm.combine(selected.toList()) { onCombined(it) }
                    endSelection()
                },
                onTrash = {
                    vm.trash(selected)
                    endSelection()
                },
                onDone = ::endSelection,
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
            )
        }
    }

}

/**
 * Holds no state. count alone decides which actions are enabled, and every tap is forwarded to the
 * caller.
 */
@Composable
private fun SelectionBar(
    count: Int,
    onCombine: () -> Unit,
    onTrash: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    // Fills narrow screens but stops at 720dp, so it does not stretch across wide layouts.
    Surface(
        modifier = modifier.fillMaxWidth().widthIn(max = 720.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)),
    ) {
        // Lets the three actions wrap onto a second line when the bar is too narrow for one row.
        FlowRow(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            FsTextAction(
                text = "Done",
                onClick = onDone,
                icon = FsIcons.close,
            )
            // Merging needs at least two documents
            FsTextAction(
                text = "Combine",
                onClick = onCombine,
                icon = FsIcons.combine,
                enabled = count >= 2,
            )
            // Trash works on a single document, unlike Combine, which is enabled only from two.
            FsTextAction(
                text = "Move to trash",
                onClick = onTrash,
                icon = FsIcons.trash,
                enabled = count > 0,
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * One row per unfinished scan: a first-page thumbnail with a resume badge, the title and page
 * count, and a Resume button. The card itself has no click handler, so only the button resumes.
 */
@Composable
private fun DraftCard(vm: AppViewModel, doc: Document, onResume: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Skips the thumbnail when there are no pages. Drafts from LibraryScreen always
                // have at least one page because of the filter above.
                doc.pages.firstOrNull()?.let { page ->
                    PageThumb(
                        vm,
                        doc.id,
                        page,
                        Modifier.width(56.dp).height(72.dp).clip(RoundedCornerShape(6.dp)),
                    )
                }
                // Resume badge overlapping the thumbnail's bottom-right corner
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 32.dp, top = 40.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(workbenchRust),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative: the Resume button beside it carries the action and its label.
                    Icon(
                        FsIcons.resumeDraft,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
            // weight(1f) gives the text all the width left between the thumbnail and the button,
            // and long titles are cut to one line.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(
                    doc.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Pluralises by count: 1 gives "1 page", 3 gives "3 pages", followed by a middle
                // dot.
                Hint(
                    "${doc.pages.size} page${if (doc.pages.size == 1) "" else "s"} \u00b7 unfinished scan",
                    modifier = Modifier,
                )
            }
            // Only this button calls onResume, which LibraryScreen turns into onOpen with the
            // draft's id.
            FsPrimaryButton("Resume", onResume)
        }
    }
}

/**
 * The caller supplies click handling through modifier, and the selection flags drive only the
 * visuals and accessibility text. When selected, the card's own outline becomes fully transparent.
 */
@Composable
internal fun DocumentCard(
    vm: AppViewModel,
    doc: Document,
    selecting: Boolean,
    selected: Boolean,
    modifier: Modifier,
) {
    // Uses the device's default locale and the medium date style. updatedAt is read as epoch
    // milliseconds, which is what Date(long) expects.
    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(doc.updatedAt))
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = modifier
            .selectionBorder(selected, shape)
            .semantics {
                // Screen readers hear title, page count and date as one phrase. Unlike the visible
                // hint, this text always says "pages", even for one page.
                contentDescription = "${doc.title}, ${doc.pages.size} pages, updated $date"
                // State is announced only in selection mode, so ordinary browsing does not read
                // "Not selected" on every card.
                if (selecting) {
                    stateDescription = if (selected) "Selected" else "Not selected"
                }
            },
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (selected) 0f else 0.6f)),
    ) {
        Column(Modifier.padding(10.dp)) {
            // aspectRatio(0.8f) makes the preview taller than it is wide: 144dp wide gives 180dp
            // tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(canvasColor())
                    .padding(8.dp)
            ) {
                val page = doc.pages.firstOrNull()
                // A document with no pages shows only the canvas background.
                if (page != null) {
                    PageThumb(vm, doc.id, page, Modifier.fillMaxSize(), null)
                }
                // The corner badge appears on every card in selection mode, so unselected cards
                // also show a circle that can be tapped.
                if (selecting) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(if (selected) workbenchRust else Color.White.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // An unselected badge stays an empty translucent white circle. Only a
                        // selected one gets the rust fill and the check mark.
                        if (selected) {
                            Icon(
                                FsIcons.check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The title gets up to two lines here, while drafts allow one.
            Text(
                doc.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Uses the same pluralisation as the draft card, followed by the formatted update
            // date.
            Hint("${doc.pages.size} page${if (doc.pages.size == 1) "" else "s"} \u00b7 $date")
        }
    }
}
