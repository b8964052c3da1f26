package ma.solutions99.fieldscan.next.core.model

/**
 * Opérations sur la liste de pages, pures.
 */
object PageOps {
    /** Rotation de 90° (sens horaire) : incrémente la rotation d'un quart de tour (0..3). */
    fun rotateClockwise(p: Page): Page = p.copy(rotation = (p.rotation + 1) % 4)

    /**
     * Déplace une page de [from] vers [to] (réordonnancement), sans jamais perdre de
     * page. Indices hors bornes ou identiques → liste inchangée.
     */
    fun move(pages: List<Page>, from: Int, to: Int): List<Page> {
        if (from !in pages.indices || to !in pages.indices || from == to) return pages
        // removeAt runs first, so [to] indexes the shortened list: [A,B,C] with from 0, to 2 gives
        // [B,C,A].
        return pages.toMutableList().apply { add(to, removeAt(from)) }
    }
}
