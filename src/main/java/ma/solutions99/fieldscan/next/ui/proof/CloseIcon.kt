/*
 * Supplies one shared composable lambda that draws the close icon with a localized description.
 */
package ma.solutions99.fieldscan.next.ui.proof

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.ui.components.FsIcons

val closeIconLambda: @Composable () -> Unit =
    @Composable {
        // The tint is fixed to white, so the icon does not follow the surrounding content color.
        Icon(
            imageVector = FsIcons.close,
            contentDescription = stringResource(R.string.close),
            tint = Color.White,
        )
    }
