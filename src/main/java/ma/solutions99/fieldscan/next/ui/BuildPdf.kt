package ma.solutions99.fieldscan.next.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import ma.solutions99.fieldscan.next.platform.PaperSize

/** Builds the document's PDF at a chosen paper size, guarding an empty document. */
internal fun AppViewModel.buildPdf(docId: String, paper: PaperSize, job: CoroutineScope): File {
    // store.load returns null once the document is gone; error() turns that into an exception
    // carrying this message.
    val uiDoc = store.load(docId) ?: error("The document no longer exists")
    // Checked before exporting, so an empty document fails here with this message instead of
    // inside the exporter.
    require(uiDoc.pages.isNotEmpty()) { "Add at least one page first" }
    // Stops the export once the job is cancelled and reports progress while it runs.
    return exporter.export(uiDoc, paper, System.currentTimeMillis(), { job.ensureActive() }) { done, total ->
        _busy.value = Busy("Building PDF…", done, total)
    }
}
