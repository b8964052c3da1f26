package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.SignatureAsset

/**
 * Maps a list index to the content type of the saved signature at that
 * position.
 */
public class SignatureItemContentType(
    private val contentType: (SignatureAsset) -> Any?,
    private val items: List<SignatureAsset>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the mapper may return null for any item.
     */
    override public operator fun invoke(index: Int): Any? = contentType(items[index])
}
