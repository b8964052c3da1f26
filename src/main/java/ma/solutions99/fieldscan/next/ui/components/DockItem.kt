package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Dock entry: icon, label, state and click action. */
data class DockItem(
    val icon: ImageVector,
    val label: String,
    val checked: Boolean = false,
    val enabled: Boolean = true,
    val sprite: Int? = null,
    val click: () -> Unit,
)
