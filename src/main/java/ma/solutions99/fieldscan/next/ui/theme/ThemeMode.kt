package ma.solutions99.fieldscan.next.ui.theme

/** Light, dark, or following the system. */
enum class ThemeMode {
    LIGHT,
    DARK,
    /**
     * ThemePrefs stores these names, so a renamed constant reads back as LIGHT.
     */
    SYSTEM,
}
