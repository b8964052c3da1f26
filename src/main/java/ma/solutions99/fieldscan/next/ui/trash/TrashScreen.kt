/*
 * Shows the trash by filtering the view model's documents to those flagged inTrash, and recomputes
 * that list on every recomposition. Two pieces of remembered local state drive the confirmation
 * dialogs: the document picked for permanent deletion, and a flag for emptying the whole trash.
 * Restore calls the view model at once. Permanent deletion and emptying reach the view model only
 * from a dialog's confirm button, and each dialog clears its own state on confirm, cancel or
 * dismiss.
 */
package ma.solutions99.fieldscan.next.ui.trash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.EmptyState
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.PageThumb
import ma.solutions99.fieldscan.next.ui.components.FsDestructiveButton
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.canvasColor
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * Lists the documents in the trash. Each one can be restored or deleted permanently,
 * and the whole trash can be emptied after a confirmation.
 */
@Composable
fun TrashScreen(vm: AppViewModel) {
    val docs by vm.documents.collectAsState()
    // Keeps the order of vm.documents. A row leaves the list only once the view model emits a list
    // in which that document is missing or no longer inTrash.
    val trashed = docs.filter { it.inTrash }
    // Null means no dialog is shown. Holding the whole Document lets the dialog show the title
    // captured when Delete was tapped.
    var permanentTarget by remember { mutableStateOf<Document?>(null) }
    var confirmEmpty by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Trash", style = MaterialTheme.typography.headlineLarge)
            Hint("Documents here are deleted automatically after 30 days.")
            // The button is hidden when there is nothing to empty, so the empty-trash dialog can
            // only be opened while the count is at least one.
            if (trashed.isNotEmpty()) {
                FsDestructiveButton("Empty trash", { confirmEmpty = true }, Modifier.padding(top = 8.dp))
            }
        }
        if (trashed.isEmpty()) {
            item { EmptyState(FsIcons.trash, "Trash is empty", "Deleted documents stay here for 30 days before being removed automatically.") }
        }
        // Keys rows by id so each row keeps its identity as documents leave the trash. Ids must be
        // unique here, since LazyColumn rejects duplicate keys.
        items(trashed, key = { it.id }) { doc ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A document with no pages gets no thumbnail, and its row reads "0 page(s)".
                doc.pages.firstOrNull()?.let {
                    PageThumb(vm, doc.id, it, Modifier.size(56.dp, 72.dp).background(canvasColor(), RoundedCornerShape(6.dp)).padding(4.dp))
                }
                // weight(1f) takes the leftover width, so the two actions stay at the row's end.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { Text(doc.title, style = MaterialTheme.typography.titleMedium); Hint("${doc.pages.size} page(s)") }
                FsTextAction("Restore", { vm.restore(doc.id) }, icon = FsIcons.restore, tint = workbenchRust)
                // Deletes nothing itself; it only selects the document for the confirmation dialog
                // below.
                FsTextAction("Delete", { permanentTarget = doc }, icon = FsIcons.trash, tint = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Confirming calls deleteForever and then clears the target so the dialog closes.
    permanentTarget?.let { doc ->
        AlertDialog(
            onDismissRequest = { permanentTarget = null },
            title = { Text("Delete \"${doc.title}\" permanently?") },
            text = { Text("This cannot be undone.") },
            confirmButton = {
                FsDestructiveButton("Delete permanently", { vm.deleteForever(doc.id); permanentTarget = null })
            },
            dismissButton = { FsTextAction("Cancel", { permanentTarget = null }) },
        )
    }

    if (confirmEmpty) {
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            title = { Text("Empty trash?") },
            text = { Text("${trashed.size} document(s) will be deleted permanently. This cannot be undone.") },
            confirmButton = { FsDestructiveButton("Empty trash", { vm.emptyTrash(); confirmEmpty = false }) },
            dismissButton = { FsTextAction("Cancel", { confirmEmpty = false }) },
        )
    }
}
