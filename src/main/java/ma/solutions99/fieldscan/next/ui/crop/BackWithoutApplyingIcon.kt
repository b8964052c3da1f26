/*
 * Renders the back icon tinted with workbench ink, and tells screen readers that it goes back
 * without applying.
 */
package ma.solutions99.fieldscan.next.ui.crop

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.theme.workbenchInk

@Composable
fun BackWithoutApplyingIcon() {
    Icon(FsIcons.back, contentDescription = "Back without applying", tint = workbenchInk)
}
