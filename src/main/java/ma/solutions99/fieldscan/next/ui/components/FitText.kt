package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * One line of text that shrinks to fit its width: each layout that overflows takes 10% off the
 * size, down to 60% of [style]'s. Nothing is drawn until the size is settled.
 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
) {
    var scale by remember(text, style) { mutableFloatStateOf(1f) }
    var fitted by remember(text, style) { mutableStateOf(false) }
    Text(
        text,
        modifier.drawWithContent { if (fitted) drawContent() },
        color = color,
        fontSize = style.fontSize * scale,
        fontWeight = fontWeight,
        maxLines = 1,
        softWrap = false,
        style = style,
        onTextLayout = { if (it.hasVisualOverflow && scale > 0.6f) scale *= 0.9f else fitted = true },
    )
}
