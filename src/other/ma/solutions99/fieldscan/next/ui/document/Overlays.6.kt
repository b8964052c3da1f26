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
 * state, which survives recomposition but resets each time the dialog leaves composition, and
 * are handed to onAdd with the index.
 */
@Composable
fun StampDialog(
    stampFiles: List<String>,
    onAdd: (stampFiles: List<String>, index: Int, text: String, includeDate: Boolean) -> Unit,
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
            FsPrimaryButton("Add stamp", onClick = { onAdd(stampFiles, getStampIndex(index), getStampText(stampText), getIncludeDate(includeDate)) }, icon = FsIcons.check, enabled = stampFiles.isNotEmpty())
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

