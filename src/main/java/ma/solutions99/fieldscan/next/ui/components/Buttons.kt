package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * The main action of a screen: a filled copper button. A [sprite] (key art drawable) leads the
 * text when given; otherwise the vector [icon] does, if any.
 */
@Composable
fun FsPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    sprite: Int? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = fsShape,
        colors = ButtonDefaults.buttonColors(containerColor = workbenchRust, contentColor = Color.White),
    ) {
        ButtonContent(text, icon, sprite)
    }
}

/** A secondary action beside [FsPrimaryButton]: same content, copper outline and text. */
@Composable
fun FsOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    sprite: Int? = null,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = fsShape,
        border = BorderStroke(1.dp, workbenchRust.copy(alpha = if (enabled) 1f else 0.38f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = workbenchRust),
    ) {
        ButtonContent(text, icon, sprite)
    }
}

/** An action that removes or deletes: filled in the theme's error colour. */
@Composable
fun FsDestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = fsShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        ButtonContent(text, null, null)
    }
}

/** A quiet text action with an optional leading [icon]; [tint] colours both icon and text. */
@Composable
fun FsTextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = fsShape,
        colors = ButtonDefaults.textButtonColors(contentColor = tint),
    ) {
        ButtonContent(text, icon, null)
    }
}

/** Leading art (the sprite wins over the icon), then the one-line label. */
@Composable
private fun RowScope.ButtonContent(text: String, icon: ImageVector?, sprite: Int?) {
    if (sprite != null) {
        Image(painterResource(sprite), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
