package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.runtime.Composable

// region RICH SELECTION

/** A selectable option: a [value], a headline [label], an optional [supporting] line, and an
 *  optional [leading] composable (e.g. a colour swatch, an icon). */
class FsOption<T>(
    val value: T,
    val label: String,
    val supporting: String? = null,
    val leading: (@Composable () -> Unit)? = null,
)
// endregion
