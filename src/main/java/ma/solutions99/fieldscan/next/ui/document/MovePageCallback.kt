package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.MutableIntState
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel

/** Forwards a page move to [move]. */
internal class MovePageCallback(
    private val idx: Int,
    private val page: Page,
    private val doc: Document,
    private val vm: AppViewModel,
    private val docId: String,
    private val selectedIndex: MutableIntState,
) : (Int) -> Unit {
    /**
     * idx, page, doc and docId are captured when this is built and only step changes per call, so a
     * stale instance passes old values.
     */
    override fun invoke(step: Int) = move(idx, page, doc, vm, docId, selectedIndex, step)
}
