package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.SignatureAsset

/**
 * Maps a list index to the key of the saved signature at that position.
 */
public class SignatureItemKey(
    private val key: (SignatureAsset) -> Any,
    private val items: List<SignatureAsset>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override public operator fun invoke(index: Int): Any = key(items[index])
}
