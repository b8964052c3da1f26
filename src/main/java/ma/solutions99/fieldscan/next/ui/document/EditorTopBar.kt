/*
 * Draws the top bar of the document editor, showing the document title, a page-position subtitle,
 * a back action, an overflow menu and an export action. The compact flag picks icon-only controls
 * over labeled ones for the back and export actions. Whether the overflow menu is open is local
 * state held by the composable, and each menu entry sets it to closed before running its callback.
 * MenuRow builds one dropdown entry and is used for all three overflow actions.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.FsTextAction
import ma.solutions99.fieldscan.next.ui.components.FsTopBar
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/** Editor action bar: navigation, export, and overflow menu. */
@Composable
internal fun EditorTopBar(
    doc: Document,
    index: Int,
    compact: Boolean,
    onBack: () -> Unit,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onCamera: () -> Unit,
    onImport: () -> Unit,
) {
    // Remembered across recompositions, so the dropdown stays open until an entry or a dismiss
    // sets it back to false.
    var menu by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.surface) {
        // The index is zero-based and shown one higher, so index 0 in a three-page document gives
        // page 1 of 3. A document with no pages shows the doc_no_pages string instead.
        FsTopBar(
            title = doc.title,
            subtitle = if (doc.pages.isEmpty()) stringResource(R.string.doc_no_pages)
            else stringResource(R.string.doc_page_of, index + 1, doc.pages.size),
            navigationIcon = {
                if (compact) {
                    // In compact mode the back action is only an icon, so the library string is
                    // its content description.
                    IconButton(onClick = onBack) {
                        Icon(
                            FsIcons.back, contentDescription = stringResource(R.string.library),
                            modifier = Modifier.size(22.dp),
                        )
                    }
                } else {
                    // In the wider layout the back action is a text action with the same library
                    // label and icon.
                    FsTextAction(stringResource(R.string.library), onBack, icon = FsIcons.back)
                }
            },
            onTitleClick = onRename,
            actions = {
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(FsIcons.more, contentDescription = stringResource(R.string.more))
                    }
                    // A dismiss request closes the menu without running any action.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        MenuRow(
                            stringResource(R.string.rename), FsIcons.rename,
                        ) {
                            // The menu is closed before the callback, so it does not stay expanded
                            // over whatever the callback brings up.
                            menu = false
                            onRename()
                        }
                        MenuRow(
                            stringResource(R.string.doc_add_from_camera), FsIcons.camera,
                        ) {
                            menu = false
                            onCamera()
                        }
                        MenuRow(
                            stringResource(R.string.doc_import_images_pdf), FsIcons.import,
                        ) {
                            menu = false
                            onImport()
                        }
                    }
                }
                if (compact) {
                    // Export is disabled while the document has no pages, in both the compact and
                    // the wide branch.
                    FilledIconButton(
                        onClick = onExport,
                        enabled = doc.pages.isNotEmpty(),
                        modifier = Modifier.size(48.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = workbenchRust, contentColor = Color.White,
                        ),
                    ) {
                        Icon(FsIcons.export, contentDescription = stringResource(R.string.export_pdf))
                    }
                } else {
                    // The wide layout uses a labeled primary button with the same enabled rule as
                    // the compact icon button.
                    FsPrimaryButton(
                        stringResource(R.string.export_pdf), onExport,
                        icon = FsIcons.export, enabled = doc.pages.isNotEmpty(),
                        sprite = R.drawable.key_export,
                    )
                }
            },
        )
    }
    // The divider sits after the Surface rather than inside it and uses the outline color at half
    // alpha.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
}

/**
 * The icon has no content description because the text already labels the entry. The minimum
 * height is 48dp, and enabled defaults to true.
 */
@Composable
fun MenuRow(
    text: String,
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(text) },
        leadingIcon = {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
        },
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.heightIn(min = 48.dp),
    )
}
