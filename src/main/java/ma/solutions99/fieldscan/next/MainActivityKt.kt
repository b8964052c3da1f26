@file:JvmName("MainActivityKt")

package ma.solutions99.fieldscan.next

import androidx.compose.runtime.Composable
import ma.solutions99.fieldscan.next.ui.theme.FieldScanNextTheme

/**
 * Root composable set by MainActivity; all UI sits inside FieldScanNextTheme.
 */
@Composable
fun FieldScanNextApp() {
    FieldScanNextTheme {
    }
}
