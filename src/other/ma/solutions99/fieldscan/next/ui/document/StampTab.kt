/*
 * Defines the stamp tabs in declaration order, each pairing an icon with the label to show for it.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.ui.graphics.vector.ImageVector

import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.ui.components.FsIcons

enum class StampTab(
    val icon: ImageVector,
    val label: Int,
) {
    LANGUAGE(FsIcons.globe, R.string.stamp_language),
    INK(FsIcons.inkDrop, R.string.stamp_ink),
    STYLE(FsIcons.stampFrame, R.string.stamp_style),
    DATE(FsIcons.calendar, R.string.stamp_tab_date),
    EFFECTS(FsIcons.wear, R.string.stamp_effects_short),
}
