/*
 * Gives accessibility services a semantics block that labels any saved signature tile with one
 * spoken description.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Semantics of a saved signature tile.
 */
internal object SavedSignatureDescription : (SemanticsPropertyReceiver) -> Unit {
    /**
     * The text is fixed, so every tile gets the same label.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Saved signature" }
}
