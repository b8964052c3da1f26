package ma.solutions99.fieldscan.next.core.ocr

/** One search hit — pure data. */
data class SearchHit(
    val docId: String,
    val title: String,
    val score: Int,
    val snippet: String?,
    val pageIndex: Int?,
)
