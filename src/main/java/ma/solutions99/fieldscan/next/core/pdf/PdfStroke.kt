package ma.solutions99.fieldscan.next.core.pdf

/**
 * A polyline drawn over a page: [points] in page-relative y-down coordinates,
 * an ARGB color and a line width.
 */
class PdfStroke(
    val points: List<Pair<Float, Float>>,
    val argb: Int,
    val width: Float,
)
