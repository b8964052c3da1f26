package ma.solutions99.fieldscan.next.platform

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.FileInputStream
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.learned.StillCrop
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.SourceKind
import ma.solutions99.fieldscan.next.core.store.AtomicFiles
import ma.solutions99.fieldscan.next.core.store.DocumentStore

/**
 * Turns picked images, camera captures and PDFs into document pages. Source files
 * are copied into the document, then decoded downsampled and oriented to find the
 * page's crop.
 */
class Importer(
    private val store: DocumentStore,
    private val resolver: ContentResolver,
    /** Optional model handed to the still-image document finder. */
    private val model: LearnedModel? = null,
) {
    /** True when the picked content is a PDF. */
    fun isPdf(uri: Uri): Boolean = resolver.getType(uri) == "application/pdf" || uri.path?.endsWith(".pdf", true) == true

    /**
     * Imports one image: copy it into the document, decode it downsampled and
     * oriented, and cut the quad it seems to show. Returns null only when the image
     * cannot be read or decoded at all.
     */
    fun image(docId: String, uri: Uri, kind: SourceKind = SourceKind.IMAGE): Page? {
        val id = store.newId()
        val sourceName = "$id.src"
        val file = store.sourceFile(docId, sourceName)
        // A null stream from the resolver returns before any file is written.
        resolver.openInputStream(uri)?.use { input ->
            AtomicFiles.writeStream(file) { out -> input.copyTo(out) }
        } ?: return null
        return fromFile(docId, id, sourceName, kind)
    }

    /** Imports a camera capture, deleting the capture file once it is copied. */
    fun cameraFile(docId: String, file: File): Page? {
        val id = store.newId()
        val sourceName = "$id.src"
        AtomicFiles.writeStream(store.sourceFile(docId, sourceName)) { out -> file.inputStream().use { it.copyTo(out) } }
        // Reached only after the copy is written; if the copy throws, the capture file is kept.
        file.delete()
        return fromFile(docId, id, sourceName, SourceKind.CAMERA)
    }

    private fun fromFile(docId: String, id: String, sourceName: String, kind: SourceKind): Page? {
        val t0 = System.nanoTime()
        // A source that cannot be decoded is removed, so no orphaned file stays in the document.
        val bitmap = ImageIo.decodeOriented(store.sourceFile(docId, sourceName), 1024) ?: run {
            store.sourceFile(docId, sourceName).delete()
            return null
        }
        val tDecode = System.nanoTime()
        // Select the document on the small raster; the lambda decodes a larger one on demand.
        val raster = ImageIo.toRaster(bitmap)
        bitmap.recycle()
        val selection = StillCrop.select(
            raster,
            {
                // Runs only if StillCrop asks for it, and yields null when the 2400 px decode
                // fails.
                ImageIo.decodeOriented(store.sourceFile(docId, sourceName), 2400)?.let { full ->
                    ImageIo.toRaster(full).also { full.recycle() }
                }
            },
            model,
        )
        val quad = selection.quad
        val detected = selection.confident
        // Import timings, and the refinement result when one was made.
        val tEnd = System.nanoTime()
        Log.i(
            "FieldScanCapture",
            String.format(
                java.util.Locale.ROOT,
                "import_ms decode=%.0f detect+refine=%.0f total=%.0f confident=%s",
                (tDecode - t0) / 1e6, (tEnd - tDecode) / 1e6, (tEnd - t0) / 1e6, detected,
            ),
        )
        selection.refine?.let { report ->
            Log.i(
                "FieldScanCapture",
                "still_refine sides=${report.sidesRefined} " +
                    "moved_px=${report.movedPx.joinToString(",") { "%.1f".format(java.util.Locale.ROOT, it) }} " +
                    "per_side=${report.sides} detect_conf=${selection.detection?.let { "%.2f".format(java.util.Locale.ROOT, it.confidence) }} " +
                    "src=${selection.detection?.detail?.source}",
            )
        }
        // The crop counts as confirmed only when the selection was confident.
        return Page(
            id = id, source = sourceName, kind = kind, quad = quad, autoCropped = detected,
            enhancement = Enhancement.CLEAN,
        )
    }

    /**
     * Imports a PDF: every page is rendered at up to 200 dpi and 2400 px on the long
     * side, stored as JPEG and handed to [onPage] as it is produced. Returns the pages
     * imported; the copied PDF is deleted when there are none.
     */
    fun pdf(docId: String, uri: Uri, onPage: (Page) -> Unit): Int {
        val pdfName = store.newId() + ".pdf"
        val pdfFile = store.sourceFile(docId, pdfName)
        resolver.openInputStream(uri)?.use { input ->
            AtomicFiles.writeStream(pdfFile) { out -> input.copyTo(out) }
        } ?: return 0
        var count = 0
        try {
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    for (index in 0 until renderer.pageCount) {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // before the next opens.
                        renderer.openPage(index).use { page ->
                            val target = 2400f
                            // 200 dpi at most (PDF units are 1/72 inch).
                            val scale = minOf(2.7777777f, target / maxOf(page.width, page.height))
                            val bitmap = Bitmap.createBitmap(
                                (page.width * scale).toInt().coerceAtLeast(1),
                                (page.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                            try {
                                // Areas the page does not paint come out white rather than
                                // transparent, which a JPEG cannot keep.
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                                val id = store.newId()
                                val sourceName = "$id.src"
                                AtomicFiles.writeStream(store.sourceFile(docId, sourceName)) { out ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                                }
                                onPage(
                                    Page(
                                        id = id, source = sourceName, kind = SourceKind.PDF,
                                        enhancement = Enhancement.ORIGINAL,
                                        origin = pdfName, originPage = index,
                                    ),
                                )
                                // Counted only after onPage returns, so a throwing callback leaves
                                // the page uncounted.
                                count++
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Pages already handed to onPage name this PDF as their origin, so it is deleted only
            // when none were emitted.
            if (count == 0) pdfFile.delete()
            throw e
        }
        // No pages were emitted, so nothing refers to the copied PDF.
        if (count == 0) pdfFile.delete()
        return count
    }

    /**
     * Copies a page and the files behind it into another document. The page gets a
     * new source id; its origin PDF and stamp assets keep their names and are copied
     * only when the target document lacks them.
     */
    fun copyPage(fromDoc: String, page: Page, toDoc: String): Page {
        // A fresh id keeps the copied source from colliding with names in the target document.
        val sourceId = store.newId()
        val sourceName = "$sourceId.src"
        AtomicFiles.writeStream(store.sourceFile(toDoc, sourceName)) { out ->
            FileInputStream(store.sourceFile(fromDoc, page.source)).use { it.copyTo(out) }
        }
        val origin = page.origin
        if (origin != null) {
            // One PDF can back several moved pages; copy its file once.
            val target = store.sourceFile(toDoc, origin)
            // Pages moved earlier may already have copied this PDF.
            if (!target.exists()) {
                AtomicFiles.writeStream(target) { out ->
                    FileInputStream(store.sourceFile(fromDoc, origin)).use { it.copyTo(out) }
                }
            }
        }
        val stamps = page.stamps.map { stamp ->
            val target = store.sourceFile(toDoc, stamp.asset)
            if (!target.exists()) {
                AtomicFiles.writeStream(target) { out ->
                    FileInputStream(store.sourceFile(fromDoc, stamp.asset)).use { it.copyTo(out) }
                }
            }
            // Each stamp is returned unchanged; the map only copies missing asset files.
            stamp
        }
        return page.copy(id = sourceId, source = sourceName, stamps = stamps, origin = origin)
    }

}
