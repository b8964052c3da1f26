package ma.solutions99.fieldscan.next.core.ocr

/** The OCR languages the app supports and the normalization of requested codes. */
object OcrLanguages {
    val SUPPORTED = listOf("fr", "en", "ar")

    /** Filter to the supported set; null when nothing supported remains. */
    fun normalize(codes: List<String>?): List<String>? {
        // Null input stays null, distinct from an empty result.
        val list = codes?.map { it.trim().lowercase() } ?: return null
        // Keeps SUPPORTED order, drops unknown codes and duplicates. For example, [" AR", "de",
        // "ar"] gives ["ar"].
        return SUPPORTED.filter { it in list }.ifEmpty { null }
    }

    /** The codes an OCR pass will actually use (all three when none are supported). */
    fun used(codes: List<String>?): List<String> = normalize(codes) ?: listOf("en", "fr", "ar")
}
