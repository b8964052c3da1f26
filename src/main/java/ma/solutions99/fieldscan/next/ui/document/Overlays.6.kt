package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.rememberProcessed

/**
 * Lets the user pick one stamp file by index; the text field and date checkbox keep their own
 * state, which survives recomposition but resets each time the dialog leaves composition.
 */
@Composable
fun StampDialog(
    stampFiles: List<String>,
    onAdd: (stampFiles: List<String>, index: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val stampText = remember { mutableStateOf("") }
    val includeDate = remember { mutableStateOf(false) }
    val index = remember { mutableStateOf(0) }
    // Confirm is disabled on an empty list, so onAdd only gets an index into a non-empty
    // stampFiles; it defaults to 0, the first chip.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FsPrimaryButton("Add stamp", onClick = { onAdd(stampFiles, getStampIndex(index)) }, icon = FsIcons.check, enabled = stampFiles.isNotEmpty())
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
                Row {
                    // The row has no visible label, so the content description is what screen
                    // readers announce for this checkbox.
                    Checkbox(
                        checked = getIncludeDate(includeDate),
                        onCheckedChange = { setIncludeDate(includeDate, it) },
                        modifier = Modifier.semantics { contentDescription = "Add today's date" },
                    )
                }
                LazyRow {
                    // The chip position i is the index passed to onAdd, so it must match the order
                    // of stampFiles; only the chip equal to the stored index shows selected.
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

/**
 * Collects the pages, position, offsets and ink color for a paraph and hands them to onApply; the
 * preview is built from the current page only.
 */
@Composable
fun ParaphDialog(
    vm: AppViewModel, doc: Document, currentPageId: String,
    ink: Ink,
    onApply: (
        pageIds: Set<String>, position: Paraphs.Position, xFraction: Double, yFraction: Double,
        inkColor: Int,
    ) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the current page starts selected; pages are added or removed from this set by id.
    val selectedPageIds =
        remember { mutableStateOf<Set<String>>(setOf(currentPageId)) }
    val position =
        remember { mutableStateOf(Paraphs.Position.RIGHT) }
    val xFraction = remember { mutableStateOf(0.14) }
    val yFraction = remember { mutableStateOf(0.04) }
    val inkColor = remember { mutableStateOf(InkColors.BLUE) }
    // Falls back to the first page when the id is not found; first() throws if the document has no
    // pages.
    val currentPage = doc.pages.firstOrNull { it.id == currentPageId }
        ?: doc.pages.first()
    val bitmap = rememberProcessed(vm, doc.id, currentPage, 600)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ParaphConfirmButton(onApply, selectedPageIds, position, xFraction, yFraction, inkColor)
        },
        dismissButton = {
            ParaphDismissButton(onDismiss)
        },
        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        title = { Text("Paraph / rubric") },
        text = {
            ParaphText(bitmap, currentPage, ink, position, xFraction, yFraction, inkColor, doc, currentPageId, selectedPageIds)
        },
    )
}

private fun getSelectedPageIds(selectedPageIds: MutableState<Set<String>>) = selectedPageIds.value

private fun getPosition(position: MutableState<Paraphs.Position>) = position.value

private fun setXFraction(placeX: MutableState<Double>, xFraction: Double) {
    placeX.value = xFraction
}

private fun setYFraction(placeY: MutableState<Double>, yFraction: Double) {
    placeY.value = yFraction
}

private fun getInkColor(inkColor: MutableState<Int>) = inkColor.value

private fun setInkColor(inkColor: MutableState<Int>, value: Int) {
    inkColor.value = value
}

private fun getXFraction(placeX: MutableState<Double>) = placeX.value

private fun getYFraction(placeY: MutableState<Double>) = placeY.value
