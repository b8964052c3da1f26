/*
 * Recognises a page's text from its processed render at long side 2400 and keeps one result per
 * page id in a concurrent map, tagged with the render key it came from. A later call returns that
 * entry while it is current for the renderer's present key. Otherwise it renders the page,
 * recognises upright text and replaces the entry.
 */
package ma.solutions99.fieldscan.next.platform

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.ocr.OcrLanguages
import ma.solutions99.fieldscan.next.core.ocr.OcrOrientation
import ma.solutions99.fieldscan.next.core.ocr.OcrPageText

/** Reads a page's text from its processed image; a result is reused while the page's render key is unchanged. */
class OcrService(private val context: Context, private val renderer: PageRenderer) {
    private val engine by lazy { TesseractEngine(context) }
    private val results = ConcurrentHashMap<String, OcrPageText>()

    suspend fun current(docId: String, page: Page): OcrPageText = withContext(Dispatchers.Default) {
        val key = renderer.renderKey(page)
        results[page.id]?.takeIf { it.isCurrentFor(key) }?.let { return@withContext it }
        val t0 = System.currentTimeMillis()
        // A null render ends the call with an error and leaves any cached entry in place.
        val raster = ImageIo.toRaster(renderer.processed(docId, page, 2400) ?: error("The page could not be rendered"))
        val languages = OcrLanguages.used(null)
        val (lines, _) = OcrOrientation.recognizeUpright(raster.pixels, raster.width, raster.height, languages, engine::recognize)
        // The elapsed time covers both rendering and recognition, since t0 is taken before either
        // starts.
        OcrPageText(page.id, key, engine.id, languages, lines, System.currentTimeMillis() - t0)
            .also { results[page.id] = it }
    }
}
