package ma.solutions99.fieldscan.next.ui.nav

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Opens the system picker for images and PDFs; what is picked goes to document [docId]. */
internal fun launchImport(
    importer: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    pendingImportDoc: MutableState<String?>,
    docId: String,
) {
    pendingImportDoc.value = docId
    importer.launch(arrayOf("image/*", "application/pdf"))
}
