package ma.solutions99.fieldscan.next.core.model

/**
 * Un tracé posé **sur une page** (signature ou paraphe), centré sur ([cx], [cy]).
 * Vit dans [Page].
 */
data class PlacedSignature(
    val id: String,
    val ink: Ink,
    val cx: Double,
    val cy: Double,
    val width: Double,
    val color: Int = InkColors.BLUE,
    val rotation: Double = 0.0,
    /** Échelle du trait. */
    val thickness: Double = 1.0,
    /** Rôle : signature normale ou paraphe. */
    val role: Role = Role.SIGNATURE,
    /** Identifiant du lot de paraphes de masse (null = placement isolé). */
    val batch: String? = null,
) {
    enum class Role { SIGNATURE, PARAPH }

    /** Le [OverlayFrame] correspondant. */
    val frame: OverlayFrame get() = OverlayFrame(cx, cy, width, ink.aspect, rotation)

    /** Applique un [OverlayFrame] manipulé (déplacement/redimensionnement/rotation). */
    fun with(f: OverlayFrame) = copy(cx = f.cx, cy = f.cy, width = f.width, rotation = f.rotation)
}
