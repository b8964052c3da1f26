package ma.solutions99.fieldscan.next.core.ocr

/**
 * Takes raw ARGB ints rather than a platform image type.
 */
interface OcrEngine {
    val id: String
    /** ARGB pixels of a [w]x[h] image; [languages] are language codes
     *  such as "fr", "en", "ar". */
    fun recognize(argb: IntArray, w: Int, h: Int, languages: List<String>): List<OcrLine>
}
