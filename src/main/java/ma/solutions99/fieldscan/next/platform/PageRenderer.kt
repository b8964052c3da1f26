package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import ma.solutions99.fieldscan.next.core.imaging.Enhancer
import ma.solutions99.fieldscan.next.core.imaging.PerspectiveWarp
import ma.solutions99.fieldscan.next.core.imaging.rotated
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.store.AtomicFiles
import ma.solutions99.fieldscan.next.core.store.DocumentStore

/**
 * Turns a page's stored source into pictures: the oriented source, and the processed page
 * (crop, curves, rotation, enhancement and adjustments), which is kept in the document's cache.
 */
class PageRenderer(private val store: DocumentStore) {
    /** The stored source, oriented, with its long side at most [maxSide]. */
    fun source(docId: String, page: Page, maxSide: Int): Bitmap? =
        ImageIo.decodeOriented(store.sourceFile(docId, page.source), maxSide)

    /** Changes whenever the processed page would. DocumentStore.pruneCache keeps cache files that start with it. */
    fun renderKey(page: Page): String = "${page.id}-${page.recipeKey}"

    /** The processed page with its long side at most [maxSide]; null when the source cannot be decoded. */
    fun processed(docId: String, page: Page, maxSide: Int): Bitmap? {
        val cached = File(store.cacheDir(docId), "${renderKey(page)}-$maxSide.jpg")
        if (cached.exists()) BitmapFactory.decodeFile(cached.path)?.let { return it }
        val file = store.sourceFile(docId, page.source)
        // Twice the output size, so a crop of part of the source keeps its detail.
        val source = ImageIo.decodeOriented(file, minOf(maxSide * 2, RENDER_SOURCE_SIDE)) ?: return null
        val raster = ImageIo.toRaster(source).also { source.recycle() }
        val warped = PerspectiveWarp.warp(raster, page.quad, maxSide, ImageIo.focal35mm(file), page.curves)
            .rotated(page.rotation)
        val bitmap = ImageIo.toBitmap(Enhancer.apply(warped, page.enhancement, page.adjust))
        AtomicFiles.writeStream(cached) { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return bitmap
    }

    /** Drops the document's cached renders. */
    fun evict(docId: String) {
        // Not through cacheDir, which would make the folder of a deleted document again.
        File(store.docDir(docId), "cache").deleteRecursively()
    }

    /** A stamp's art (the PNG stored as [asset]); null when it cannot be decoded. */
    fun stamp(docId: String, asset: String): Bitmap? = BitmapFactory.decodeFile(store.sourceFile(docId, asset).path)
}
