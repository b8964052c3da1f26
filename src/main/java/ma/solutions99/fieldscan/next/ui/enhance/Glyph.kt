package ma.solutions99.fieldscan.next.ui.enhance

/**
 * The glyph of each tool.
 */
enum class Glyph {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    ORIGINAL,
    CLEAN,
    GRAY,
    BW,
    VIVID,
    BRIGHTNESS,
    CONTRAST,
    HUE,
    SATURATION,
    SHARPNESS,
    RESET,
}
