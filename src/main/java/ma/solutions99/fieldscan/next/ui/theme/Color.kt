package ma.solutions99.fieldscan.next.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; every colour here has FF alpha, so all are fully opaque.
 */
val WorkbenchCream = Color(0xFFFAF6EF)
val workbenchCreamElevated = Color(0xFFF3EDE2)
val workbenchInk = Color(0xFF241F1A)
val WorkbenchInkMuted = Color(0xFF6B6259)
val workbenchRust = Color(0xFFC1440E)
val WorkbenchRustOnLight = Color(0xFFFFFFFF) // white text on rust

val workbenchOutline = Color(0xFFDFD6C7)

/** Dark background for the capture canvas. */
val CaptureCanvasDark = Color(0xFF1C1B1A)

/** The copper accent of the key bar: [Copper] marks selection, [CopperInk] is the accent on light
 *  backgrounds and [CopperOnDark] on dark ones. */
val Copper = Color(0xFFC1440E)
val CopperInk = Color(0xFF9A3409)
val CopperOnDark = Color(0xFFFFB590)
