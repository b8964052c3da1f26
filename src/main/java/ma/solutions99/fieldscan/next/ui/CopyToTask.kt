/*
 * Copies a local file into a picked URI through the app's content resolver, opened in "wt" mode so
 * existing content is truncated; a null stream fails through error.
 */
package ma.solutions99.fieldscan.next.ui

import android.app.Application
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope

/** Copy the file to a picked destination. */
internal class CopyToTask(private val model: AppViewModel, private val uri: Uri, private val file: File) {
    suspend operator fun invoke(scope: CoroutineScope): Long {
        val out = model.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")
            ?: error("Destination unavailable")
        // use closes both streams even if the copy throws; the result is the byte count returned
        // by copyTo.
        return out.use { target -> FileInputStream(file).use { it.copyTo(target) } }
    }
}
