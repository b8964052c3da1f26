package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel

/** Item content of the filmstrip's lazy list. */
class FilmstripItemContent(
    private val items: List<Page>,
    private val vm: AppViewModel,
    private val doc: Document,
    private val idx: Int,
    private val onSelect: (Int) -> Unit,
) {
    /** Draws the thumbnail of page [i], highlighted when it is the current page. */
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val page = items[i]
        // Each thumbnail is 60 dp wide and 78 dp tall. The highlight compares i with idx as
        // captured at construction, so a changed current page needs a new instance.
        Thumb(vm, doc, i, page, i == idx, onSelect, Modifier.width(60.dp).height(78.dp))
    }
}
