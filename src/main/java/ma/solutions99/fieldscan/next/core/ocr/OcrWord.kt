package ma.solutions99.fieldscan.next.core.ocr

/** A recognized word with its bounding box and confidence. */
data class OcrWord(
    val text: String,
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
    val confidence: Double
)
