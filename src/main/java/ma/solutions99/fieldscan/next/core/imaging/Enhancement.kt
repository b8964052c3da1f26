package ma.solutions99.fieldscan.next.core.imaging

/** A page's look; the names are persisted by the store. */
enum class Enhancement(val label: String) {
    ORIGINAL("Original"),
    CLEAN("Clean"),
    GRAYSCALE("Gray"),
    BLACK_WHITE("B&W"),
    VIVID("Vivid");

    /** Keeps colour, so hue and saturation apply. */
    val isColor: Boolean get() = this != GRAYSCALE && this != BLACK_WHITE
}
