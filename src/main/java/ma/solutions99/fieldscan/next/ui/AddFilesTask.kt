/*
 * Imports each URI in order into one document: PDFs go through the importer's page-by-page path
 * and other files through image import. Every page produced is appended to the document through
 * model.mutate. Before each file, progress is posted to model._busy. After the loop, one summary
 * message goes out through model.say.
 */
package ma.solutions99.fieldscan.next.ui

import android.net.Uri
import java.util.concurrent.CancellationException

/** Add images (auto-cropped) or PDFs (page by page). */
internal class AddFilesTask(
    private val uris: List<Uri>,
    private val model: AppViewModel,
    private val docId: String,
) {
    suspend operator fun invoke(): Unit {
        var added = 0
        var manual = 0
        var pdfs = 0
        var failed = 0
        uris.forEachIndexed { i, uri ->
            model._busy.value = Busy("Importing…", i, uris.size)
            // runCatching also catches exceptions thrown inside the per-page mutate callback, so a
            // page that fails marks the whole file as failed, while pages already appended stay.
            val ok = runCatching {
                if (model.importer.isPdf(uri)) {
                    // pdfs is counted before the import runs, so the PDF note in the summary
                    // appears even when that PDF fails.
                    pdfs++
                    val n = model.importer.pdf(docId, uri) { page ->
                        model.mutate(docId) { d -> d.copy(pages = d.pages + page) }
                    }
                    added += n
                    // A PDF that yields zero pages counts as failed even when no exception was
                    // thrown.
                    n > 0
                } else {
                    val page = model.importer.image(docId, uri)
                    if (page != null) {
                        model.mutate(docId) { d -> d.copy(pages = d.pages + page) }
                        added++
                        if (!page.autoCropped) manual++
                    }
                    page != null
                }
            }.getOrElse { e ->
                // Cancellation must propagate; any other failure counts as an unreadable file.
                if (e is CancellationException) throw e
                false
            }
            if (!ok) failed++
        }
        val summary = buildString {
            append("Added ${added} page(s).")
            if (manual > 0) append(" ${manual} need manual corners.")
            if (pdfs > 0) append(
                " PDF pages are imported as images: their text, form fields and existing signatures are not kept editable. The original PDF is kept."
            )
            if (failed > 0) append(" ${failed} file(s) could not be read.")
        }
        model.say(summary)
    }
}
