/*
 * Wraps an import launcher and a nullable pending-document state as a one-argument function, so
 * each call hands both, with the given document id, to launchImport.
 */
package ma.solutions99.fieldscan.next.ui.nav

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchImportAction2(
    private val importer: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingImportDoc: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(docId: String) {
        launchImport(importer, pendingImportDoc, docId)
    }
}
