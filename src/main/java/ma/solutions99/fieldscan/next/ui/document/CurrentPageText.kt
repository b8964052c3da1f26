package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.ocr.OcrPageText
import ma.solutions99.fieldscan.next.ui.AppViewModel

/** Loads the current OCR text of [page] in document [docId] from [AppViewModel.ocr]. */
internal class CurrentPageText(
    private val vm: AppViewModel,
    private val docId: String,
    private val page: Page,
) {
    /**
     * This class keeps no result, so every invocation asks vm.ocr.current afresh for the same
     * docId and page.
     */
    suspend operator fun invoke(): OcrPageText = vm.ocr.current(docId, page)
}
