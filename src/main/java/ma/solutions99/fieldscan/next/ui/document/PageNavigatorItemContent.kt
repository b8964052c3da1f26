/*
 * Renders one entry of a lazy page strip: a fixed 96×124 dp thumbnail for the page at the given
 * index, with left and right move buttons under it when that entry is the selected one. The class
 * holds the item list, view model, document, selected index and two callbacks, and invoke is
 * called once per item with its index. Taps on the thumbnail go to onSelect through Thumb, while
 * the buttons only report a direction, -1 or 1, to onMove, leaving the reorder itself to the
 * caller.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel

class PageNavigatorItemContent(
    private val items: List<Any?>,
    private val model: AppViewModel,
    private val document: Document,
    private val idx: Int,
    private val onSelect: (Int) -> Unit,
    private val onMove: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in items must be a Page, or this cast throws ClassCastException.
        val page = items[index] as Page
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The selected flag is true only when this entry's index equals idx.
            Thumb(
                model,
                document,
                index,
                page,
                index == idx,
                onSelect,
                Modifier
                    .width(96.dp)
                    .height(124.dp)
            )
            // Move buttons only for the selected page when there is more than one page.
            if (index == idx && document.pages.size > 1) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Moving left is disabled on the first page; with 3 pages and index 0 only the
                    // right button is enabled.
                    IconButton(
                        onClick = { onMove(-1) },
                        enabled = index > 0
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                    }
                    // Moving right is disabled on the last page; with 3 pages, index 2 gives 2 <
                    // 2, which is false.
                    IconButton(
                        onClick = { onMove(1) },
                        enabled = index < document.pages.size - 1
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
        }
    }
}
