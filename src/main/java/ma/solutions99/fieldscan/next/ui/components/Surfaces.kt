package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/** Corner shape of buttons and fields. */
val fsShape = RoundedCornerShape(12.dp)

/** The backdrop that pages are shown on, a step darker than the surface. */
@Composable
fun canvasColor(): Color = MaterialTheme.colorScheme.surfaceContainerHighest

/** Fill of a selected chip or option. */
@Composable
fun selectedTint(): Color = MaterialTheme.colorScheme.primaryContainer

/** A 2dp copper ring in [shape] while [selected]; nothing otherwise. */
fun Modifier.selectionBorder(selected: Boolean, shape: Shape): Modifier =
    if (selected) border(2.dp, workbenchRust, shape) else this
