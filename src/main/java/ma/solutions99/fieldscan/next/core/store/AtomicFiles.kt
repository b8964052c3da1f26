package ma.solutions99.fieldscan.next.core.store

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

internal object AtomicFiles {

    internal const val TMP_SUFFIX = ".tmp"

    /**
     * Atomically overwrites [target] with [bytes].
     * The data is written into a same-directory temp file, which is then renamed
     * over the target — replacement is atomic, and a crash leaves either
     * the old file or the new one, never a mix. The temp file is removed if
     * anything fails.
     */
    fun write(target: File, bytes: ByteArray) {
        writeStream(target) { it.write(bytes) }
    }

    /**
     * Streaming variant of [write]: [block] receives the temp file's output
     * stream. The same atomic-rename and sync guarantees apply.
     */
    fun writeStream(target: File, block: (FileOutputStream) -> Unit) {
        // Creating the parent lets the first write into a new folder succeed, and the temp file
        // always lives in that same folder.
        target.parentFile?.mkdirs()
        val temp = tempFor(target)
        try {
            FileOutputStream(temp).use { out ->
                block(out)
                // Push through to disk before the rename makes it visible.
                out.fd.sync()
            }
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an exception here.
            if (!temp.renameTo(target)) throw IOException("Could not commit ${target.name}")
        } catch (e: Throwable) {
            // Catching Throwable removes the temp file even on errors; the original exception is
            // rethrown unchanged.
            temp.delete()
            throw e
        }
    }

    /**
     * A random UUID in the name keeps concurrent writers to one target from sharing a temp file.
     */
    private fun tempFor(target: File) =
        File(target.parentFile, "${target.name}.${UUID.randomUUID()}$TMP_SUFFIX")
}
