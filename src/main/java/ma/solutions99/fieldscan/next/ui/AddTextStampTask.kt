package ma.solutions99.fieldscan.next.ui

import ma.solutions99.fieldscan.next.platform.StampArt

/** Create a text stamp from the given lines and place it on the page. */
internal class AddTextStampTask(
    private val lines: List<String>,
    private val color: Int,
    private val onPlaced: (String) -> Unit,
    private val model: AppViewModel,
    private val docId: String,
    private val pageId: String,
) {
    suspend operator fun invoke(): Unit {
        val (bytes, w, h) = StampArt.textStamp(lines, color)
        // onPlaced gets placeStampBytes' result, the new stamp id. Lines are joined with " · ",
        // so ["Paid", "Cash"] gives "Paid · Cash".
        onPlaced(
            model.placeStampBytes(docId, pageId, bytes, w, h, lines.joinToString(" · "))
        )
    }
}
