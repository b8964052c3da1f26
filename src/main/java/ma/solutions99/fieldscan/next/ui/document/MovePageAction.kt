package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.MutableIntState
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel

/** Forwards a page move to [move]. */
internal class MovePageAction(
    private val idx: Int,
    private val page: Page,
    private val doc: Document,
    private val vm: AppViewModel,
    private val docId: String,
    private val selectedIndex: MutableIntState,
) : (Int) -> Unit {
    /**
     * Only step varies per call; idx, page, doc and docId are fixed at construction, so an instance
     * kept too long passes outdated values.
     */
    override fun invoke(step: Int) = move(idx, page, doc, vm, docId, selectedIndex, step)
}
