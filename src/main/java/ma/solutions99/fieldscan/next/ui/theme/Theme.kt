/*
 * Builds light and dark Material 3 color schemes from the workbench palette and applies one of
 * them, with the workbench typography, to the wrapped content. The choice follows the system
 * dark-theme setting each time the theme recomposes, while both schemes are built once as
 * top-level values and only picked here.
 */
package ma.solutions99.fieldscan.next.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light roles reuse the named palette colors, and the surface-container steps run from pure white
 * at lowest to the deepest cream at highest, so higher containers come out darker.
 */
private val LightWorkbenchScheme: ColorScheme = lightColorScheme(
    primary = workbenchRust,
    onPrimary = WorkbenchRustOnLight,
    primaryContainer = Color(0xFFF6DCCB),
    onPrimaryContainer = Color(0xFF3A1200),
    secondaryContainer = Color(0xFFF1E3D3),
    onSecondaryContainer = workbenchInk,
    background = WorkbenchCream,
    onBackground = workbenchInk,
    surface = WorkbenchCream,
    onSurface = workbenchInk,
    surfaceVariant = workbenchCreamElevated,
    onSurfaceVariant = WorkbenchInkMuted,
    outline = workbenchOutline,
    surfaceContainer = Color(0xFFF3EDE2),
    surfaceContainerHigh = Color(0xFFF0E8DC),
    surfaceContainerHighest = Color(0xFFEAE1D3),
    surfaceContainerLow = Color(0xFFF7F1E8),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Dark roles use literal colors, with primary matching CopperOnDark, and the surface-container
 * steps brighten from lowest to highest, the reverse of the light scheme.
 */
private val DarkWorkbenchScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFFFB590),
    onPrimary = Color(0xFF552000),
    primaryContainer = Color(0xFF5C2A12),
    onPrimaryContainer = Color(0xFFFFDBCB),
    secondaryContainer = Color(0xFF4A3B2E),
    onSecondaryContainer = Color(0xFFF3E6D8),
    background = Color(0xFF1C1915),
    onBackground = Color(0xFFEDE4D8),
    surface = Color(0xFF1C1915),
    onSurface = Color(0xFFEDE4D8),
    surfaceVariant = Color(0xFF2C2620),
    onSurfaceVariant = Color(0xFFCFC3B4),
    outline = Color(0xFF6E6357),
    surfaceContainer = Color(0xFF26221D),
    surfaceContainerHigh = Color(0xFF312C26),
    surfaceContainerHighest = Color(0xFF3C3630),
    surfaceContainerLow = Color(0xFF221E1A),
    surfaceContainerLowest = Color(0xFF161310),
)

@Composable
fun FieldScanNextTheme(content: @Composable () -> Unit) {
    val scheme = if (isSystemInDarkTheme()) DarkWorkbenchScheme else LightWorkbenchScheme
    MaterialTheme(
        colorScheme = scheme,
        typography = WorkbenchTypography,
        content = content,
    )
}
