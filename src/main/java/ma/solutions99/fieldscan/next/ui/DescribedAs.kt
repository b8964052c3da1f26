package ma.solutions99.fieldscan.next.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Gives the element the spoken description of string [id] formatted with [args]. */
@Composable
fun Modifier.describedAs(@StringRes id: Int, vararg args: Any): Modifier {
    val text = stringResource(id, *args)
    return semantics { contentDescription = text }
}
