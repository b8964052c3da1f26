package ma.solutions99.fieldscan.next.core.pdf

/**
 * Placeholder offsets found in a prepared PDF: byte offsets and lengths of the
 * ByteRange and Contents placeholders within the prepared file.
 */
class SigSlot(
    val byteRangeAt: Long,
    val byteRangeLen: Int,
    val contentsAt: Long,
    val contentsLen: Int,
)
