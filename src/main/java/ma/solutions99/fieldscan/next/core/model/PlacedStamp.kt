package ma.solutions99.fieldscan.next.core.model

/** A stamp placed on a page, positioned by a page-relative frame; [asset] names the overlay image. */
data class PlacedStamp(
    val id: String,
    val asset: String,
    val aspect: Double,
    val cx: Double,
    val cy: Double,
    val width: Double,
    val rotation: Double = 0.0,
    val label: String = "",
) {
    /**
     * Rebuilt on every read from the current fields.
     */
    val frame: OverlayFrame get() = OverlayFrame(cx, cy, width, aspect, rotation)

    /**
     * The frame's aspect is ignored; the stamp keeps its own.
     */
    fun with(f: OverlayFrame): PlacedStamp = copy(cx = f.cx, cy = f.cy, width = f.width, rotation = f.rotation)
}
