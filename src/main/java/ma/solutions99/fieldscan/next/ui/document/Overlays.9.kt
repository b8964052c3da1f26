package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.ui.components.FsTextAction

// ---- Paraph cancel button ----

@Composable
fun ParaphCancelButton(onClick: () -> Unit) {
    FsTextAction("Cancel", onClick)
}

// ---- Stamp and paraph state setters ----

private fun updateStampText(state: MutableState<String>, value: String) { state.value = value }

private fun updateSelectedParaphs(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    // Replacing the whole set rather than mutating it is what lets Compose notice the change and
    // recompose readers.
    state.value = value
}

private fun updatePosition(state: MutableState<Paraphs.Position>, value: Paraphs.Position) {
    state.value = value
}

/**
 * page is never read, so a ratio of 0.8 yields 0.8 for any page.
 */
fun pageScale(ratio: Double, page: Page): Double {
    // Every page gets the same scale.
    return ratio
}
