/*
 * Passes each page index to select together with the selection and editing states that were
 * supplied when this callback was built.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Forwards a page selection to [select]. */
internal class SelectPageCallback(
    private val selectedIndex: MutableIntState,
    private val editingSig: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(i: Int) = select(selectedIndex, editingSig, i)
}
