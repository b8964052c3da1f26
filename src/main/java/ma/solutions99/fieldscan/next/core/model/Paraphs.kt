package ma.solutions99.fieldscan.next.core.model

/**
 * Mass-paraphing — pure data transforms over the page list: apply an ink to many pages,
 * remove by batch id leaving [PlacedSignature.Role.SIGNATURE] untouched, and position the ink.
 */
object Paraphs {
    enum class Position { LEFT, CENTER, RIGHT }

    /**
     * Place [ink] as a PARAPH on every page in [selected] (Page IDs), positioned [margin]-from-bottom
     * (x per [position]), sized [width] page-ratio, tagged with [batch]. [aspectOf] gives each page's
     * w/h (to convert the page-ratio to the ink's aspect).
     */
    fun apply(
        pages: List<Page>,
        selected: Set<String>,
        ink: Ink,
        batch: String,
        newId: () -> String,
        position: Position,
        width: Double,
        margin: Double,
        color: Int,
        aspectOf: (Page) -> Double,
    ): List<Page> = pages.map { page ->
        if (page.id !in selected) return@map page
        val a = aspectOf(page)
        // Height as a fraction of page height. Width 0.2, ink aspect 4, page aspect 0.75 gives
        // 0.0375.
        val h = (width / ink.aspect) * a
        val cx = when (position) {
            Position.LEFT -> margin + width / 2
            Position.CENTER -> 0.5
            Position.RIGHT -> 1 - margin - width / 2
        }
        // Scaling by a turns the margin into page-height units, so the bottom gap matches the side
        // gap.
        val cy = 1 - margin * a - h / 2
        // Bounds are a*1000 by 1000, the page's own proportions.
        val r = OverlayFrame(cx, cy, width, ink.aspect, 0.0).clamped(a * 1000, 1000.0)
        page.copy(signatures = page.signatures + PlacedSignature(
            id = newId(), ink = ink, cx = r.cx, cy = r.cy, width = r.width,
            color = color, role = PlacedSignature.Role.PARAPH, batch = batch,
        ))
    }

    /** Remove every PARAPH with the given [batch] — SIGNATUREs untouched. */
    fun removeBatch(pages: List<Page>, batch: String): List<Page> = pages.map { page ->
        page.copy(signatures = page.signatures.filter {
            // Batch is checked only for PARAPH, so a SIGNATURE carrying the same batch is kept.
            !(it.role == PlacedSignature.Role.PARAPH && it.batch == batch)
        })
    }
}
