/*
 * Wraps select as an (Int) -> Unit: both states are fixed at construction, and only the page index
 * varies per call.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Forwards a page selection to [select]. */
internal class SelectPageAction(
    private val selectedIndex: MutableIntState,
    private val editingSig: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(i: Int) = select(selectedIndex, editingSig, i)
}
