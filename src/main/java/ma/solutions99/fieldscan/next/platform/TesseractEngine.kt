/*
 * Runs Tesseract over an ARGB pixel array and returns text lines made of words with normalized
 * boxes and confidences. recognize makes a single pass when it is given its own variables.
 * Otherwise it makes one pass per BINARIZATIONS entry and keeps the result that
 * OcrOrientation.score ranks highest. Each recognizeWith pass creates its own TessBaseAPI,
 * initializes it from dataDir, walks the word-level results to group them into lines, and frees
 * the native objects in finally.
 */
package ma.solutions99.fieldscan.next.platform

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import ma.solutions99.fieldscan.next.core.ocr.OcrEngine
import ma.solutions99.fieldscan.next.core.ocr.OcrLine
import ma.solutions99.fieldscan.next.core.ocr.OcrOrientation
import ma.solutions99.fieldscan.next.core.ocr.OcrWord
import ma.solutions99.fieldscan.next.core.ocr.ScriptMerge

/** Android OcrEngine backed by Tesseract (tesseract4android). The app owns
 *  the traineddata bundle and its deployment. */
class TesseractEngine(
    private val context: Context,
    private val modelRoot: File? = null,
    private val variables: Map<String, String> = DEFAULT_VARIABLES,
) : OcrEngine {
    override val id = "tesseract4android-4.9.0-dualbin/tessdata_fast-4.1.0"

    /**
     * A modelRoot is returned as-is with nothing copied. Otherwise the result is the parent of
     * tessdata, and that parent is the path passed to init.
     */
    private fun dataDir(): File {
        modelRoot?.let { return it }
        val dir = File(context.noBackupFilesDir, "ocr")
        val tessdata = File(dir, "tessdata").apply { mkdirs() }
        // Language data ships as APK assets and is copied out on first use.
        for (lang in listOf("eng", "fra", "ara")) {
            val dst = File(tessdata, "$lang.traineddata")
            // A zero-length file counts as missing, so an empty leftover is copied again.
            if (dst.exists() && dst.length() != 0L) continue
            context.assets.open("tessdata/$lang.traineddata").use { input ->
                val tmp = File(tessdata, "$lang.tmp")
                tmp.outputStream().use { input.copyTo(it) }
                tmp.renameTo(dst)
            }
        }
        return dir
    }

    override fun recognize(argb: IntArray, w: Int, h: Int, languages: List<String>): List<OcrLine> {
        // An explicit variables map is used as given, in one run. Otherwise
        // every binarization variant runs and the result with the best
        // orientation score wins.
        if (variables !== DEFAULT_VARIABLES) return recognizeWith(argb, w, h, languages, variables)
        // Results are compared by the first score component, then by the second. On a full tie
        // maxWith keeps the earlier element, which is the default binarization.
        return BINARIZATIONS
            .map { recognizeWith(argb, w, h, languages, it) }
            .maxWith(compareBy({ OcrOrientation.score(it).first }, { OcrOrientation.score(it).second }))
    }

    private fun recognizeWith(
        argb: IntArray, w: Int, h: Int,
        languages: List<String>,
        variables: Map<String, String>,
    ): List<OcrLine> {
        // For example, ["fr", "de", "ar"] becomes "fra+ara". Unknown codes are dropped, and if
        // none remain the list falls back to "eng".
        val langs = languages.mapNotNull { mapOf("en" to "eng", "fr" to "fra", "ar" to "ara")[it] }
            .ifEmpty { listOf("eng") }.joinToString("+")
        val api = TessBaseAPI()
        var iterator: ResultIterator? = null
        var bitmap: Bitmap? = null
        try {
            // A failed init throws IllegalStateException, and finally still releases the API.
            check(api.init(dataDir().path, langs, TessBaseAPI.OEM_LSTM_ONLY)) { "Tesseract init failed" }
            // Fully automatic page segmentation.
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO)
            for ((name, value) in variables) api.setVariable(name, value)
            bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
            api.setImage(bitmap)
            // Reading utF8Text runs recognition, so the result iterator has data afterwards.
            api.utF8Text // force recognition
            iterator = api.resultIterator ?: return emptyList()

            val lines = mutableListOf<OcrLine>()
            var currentWords = mutableListOf<OcrWord>()
            iterator.begin()
            do {
                // A line is closed only when it already holds words, so no empty OcrLine is
                // emitted.
                if (iterator.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE) &&
                    currentWords.isNotEmpty()
                ) {
                    lines += OcrLine(currentWords)
                    currentWords = mutableListOf()
                }
                // Null or whitespace-only word text is skipped and gets no OcrWord.
                val word = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)?.trim().orEmpty()
                if (word.isNotEmpty()) {
                    val rect = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                    // Boxes are divided by the image size and confidence by 100. For example, left
                    // 320 in a 1280-pixel width gives 0.25, and confidence 87 gives 0.87.
                    currentWords += OcrWord(
                        text = word,
                        left = rect.left / w.toDouble(),
                        top = rect.top / h.toDouble(),
                        right = rect.right / w.toDouble(),
                        bottom = rect.bottom / h.toDouble(),
                        confidence = iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) / 100.0,
                    )
                }
            } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
            // The last line has no following line start to close it, so it is flushed here.
            if (currentWords.isNotEmpty()) lines += OcrLine(currentWords)
            return lines.map(ScriptMerge::logicalOrder)
        } finally {
            // Each release sits in its own runCatching, so one failing cleanup neither skips the
            // rest nor replaces an exception from the try block.
            runCatching { iterator?.delete() }
            runCatching { bitmap?.recycle() }
            runCatching { api.recycle() }
        }
    }

    companion object {
        /** No variables: Tesseract defaults. */
        val DEFAULT_VARIABLES: Map<String, String> = emptyMap()

        /** Binarization variants tried when no explicit variables are given:
         *  the default and thresholding method 2. */
        val BINARIZATIONS: List<Map<String, String>> = listOf(
            mapOf(),
            mapOf("thresholding_method" to "2"),
        )

        /** Construct+recycle probe of the native engine, evaluated once per
         *  process; false (with a warning) if it fails. */
        val available: Boolean by lazy {
            runCatching { TessBaseAPI().recycle(); true }
                .onFailure { Log.w("FieldScanOcr", "OCR engine unavailable on this device", it) }
                .getOrDefault(false)
        }
    }
}
