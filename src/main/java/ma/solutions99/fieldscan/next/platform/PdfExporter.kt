/*
 * Exports a document as a PDF with one JPEG image per page, scaled to fit the chosen paper and
 * centred. Stamps are drawn into the page image, while signatures are added as vector strokes in
 * page coordinates. The cancel and progress callbacks are called before each page and again at the
 * end. Output goes into a folder named by document id and revision, and that folder is deleted if
 * anything throws.
 */
package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream
import java.io.File
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.pdf.PdfStreamWriter
import ma.solutions99.fieldscan.next.core.pdf.PdfStroke
import ma.solutions99.fieldscan.next.core.store.AtomicFiles

class PdfExporter(private val renderer: PageRenderer, private val exportRoot: File) {
    fun export(
        doc: Document,
        paper: PaperSize,
        revision: Long,
        checkCancelled: () -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): File {
        require(doc.pages.size <= MAX_PAGES) { "Exports are limited to $MAX_PAGES pages in this version" }
        // Characters other than letters, digits, space, dot, underscore and hyphen become "_". A
        // blank result falls back to "Scan", and the name is cut to 60 characters.
        val safeTitle = doc.title.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_")
            .trim().ifEmpty { "Scan" }.take(60)
        val dir = File(exportRoot, "${doc.id}-$revision")
        val finished = File(dir, "$safeTitle.pdf")
        var success = false
        try {
            AtomicFiles.writeStream(finished) { output ->
                val writer = PdfStreamWriter(output.buffered(65536))
                doc.pages.forEachIndexed { index, page ->
                    checkCancelled()
                    onProgress(index, doc.pages.size)
                    val source = renderer.processed(doc.id, page, 2400)
                        ?: error("Page ${index + 1} could not be rendered")
                    val ratio = source.width.toFloat() / source.height.toFloat()
                    val pageSize = when (paper) {
                        // Sizes are in PDF points. Here a 2000x1000 source (ratio 2) gives an
                        // 842x421 page. Ratio 1 takes the landscape branch here, but portrait for
                        // A4 and Letter.
                        PaperSize.FIT -> if (ratio >= 1f) 842f to 842f / ratio else 595f to 595f / ratio
                        PaperSize.A4 -> if (ratio > 1f) 842f to 595f else 595f to 842f
                        PaperSize.LETTER -> if (ratio > 1f) 792f to 612f else 612f to 792f
                    }
                    // For example, a 1000x2000 source on A4 portrait gets scale min(0.595, 0.421)
                    // = 0.421. That gives 421x842, with ox ≈ 87 and oy = 0.
                    val scale = minOf(pageSize.first / source.width, pageSize.second / source.height)
                    val width = source.width * scale; val height = source.height * scale
                    val ox = (pageSize.first - width) / 2f; val oy = (pageSize.second - height) / 2f
                    // Pixel width for about 200 dpi at the printed size. For example, 421 pt
                    // becomes 1169 px. Smaller sources are never upscaled.
                    val target = (width / 72f * 200f).toInt().coerceAtLeast(1)
                    var resized = if (source.width > target) Bitmap.createScaledBitmap(source, target, ((target / ratio).toInt()).coerceAtLeast(1), true) else source
                    if (page.stamps.isNotEmpty()) {
                        // Stamps must not be drawn onto the renderer's bitmap, so a mutable copy
                        // is made first.
                        if (resized === source) resized = source.copy(Bitmap.Config.ARGB_8888, true)
                        val canvas = Canvas(resized)
                        for (stamp in page.stamps) {
                            val art = renderer.stamp(doc.id, stamp.asset) ?: continue
                            ImageIo.drawStamp(canvas, art, stamp, resized.width, resized.height)
                        }
                    }
                    val encoded = ByteArrayOutputStream()
                    // These are read before recycle, because the writer needs the JPEG's pixel
                    // size.
                    val jpegWidth = resized.width; val jpegHeight = resized.height
                    try { resized.compress(Bitmap.CompressFormat.JPEG, 85, encoded) }
                    finally { if (resized !== source) resized.recycle() }
                    val strokes = ArrayList<PdfStroke>()
                    for (signature in page.signatures) {
                        val strokeWidth = ImageIo.strokeWidth(signature, width)
                        for (stroke in ImageIo.signatureStrokes(signature, width, height, ox, oy)) strokes.add(PdfStroke(stroke, signature.color, strokeWidth))
                    }
                    writer.addPage(pageSize.first, pageSize.second, encoded.toByteArray(), jpegWidth, jpegHeight, ox, oy, width, height, strokes)
                }
                // A cancel after the last page still stops the export before the file is
                // completed.
                checkCancelled()
                writer.finish()
                onProgress(doc.pages.size, doc.pages.size)
            }
            success = true
            return finished
        } finally {
            // This also runs when checkCancelled throws, so no partial export folder is left
            // behind.
            if (!success) dir.deleteRecursively()
        }
    }

    companion object { const val MAX_PAGES = 500 }
}
