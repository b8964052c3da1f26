package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.SignatureAsset

/**
 * Deletes a saved signature by passing its id to [onDelete].
 */
internal class SignatureDeleteAction(
    private val onDelete: (String) -> Unit,
    private val asset: SignatureAsset,
) : () -> Unit {
    /**
     * Only the id is passed on; removal itself is up to onDelete.
     */
    override fun invoke() = onDelete(asset.id)
}
