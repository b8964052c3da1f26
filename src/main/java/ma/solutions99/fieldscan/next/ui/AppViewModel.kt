package ma.solutions99.fieldscan.next.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.PageOps
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.core.model.PlacedStamp
import ma.solutions99.fieldscan.next.core.model.SignatureAsset
import ma.solutions99.fieldscan.next.core.store.AtomicFiles
import ma.solutions99.fieldscan.next.core.store.DocumentStore
import ma.solutions99.fieldscan.next.platform.AppUpdater
import ma.solutions99.fieldscan.next.platform.Importer
import ma.solutions99.fieldscan.next.platform.LearnedModel
import ma.solutions99.fieldscan.next.platform.OcrService
import ma.solutions99.fieldscan.next.platform.PageRenderer
import ma.solutions99.fieldscan.next.platform.PaperSize
import ma.solutions99.fieldscan.next.platform.PdfExporter
import ma.solutions99.fieldscan.next.platform.StampArt

/**
 * Thin UI-state holder. All real work happens in core/ and platform/; this class
 * sequences it off the main thread, serializes every document write under one lock,
 * and exposes [Busy] and one-shot messages to the screens.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = DocumentStore(File(app.filesDir, "library"))
    val renderer = PageRenderer(store)
    val updater = AppUpdater(app)
    val learned = LearnedModel(app)
    val ocr = OcrService(app, renderer)
    internal val importer = Importer(store, app.contentResolver, learned)
    internal val exportRoot = File(app.cacheDir, "exports")
    internal val exporter = PdfExporter(renderer, exportRoot)

    /** Transient camera captures, kept outside the library root. */
    val captureDir: File
        get() = File(getApplication<Application>().cacheDir, "captures").apply { mkdirs() }

    /** Document writes serialized; reads (refresh) are never blocked by them. */
    private val writeLock = Mutex()

    private val _documents = MutableStateFlow<List<Document>>(emptyList())
    val documents: StateFlow<List<Document>> = _documents.asStateFlow()

    internal val _signatures = MutableStateFlow<List<SignatureAsset>>(emptyList())
    val signatures: StateFlow<List<SignatureAsset>> = _signatures.asStateFlow()

    internal val _busy = MutableStateFlow<Busy?>(null)
    val busy: StateFlow<Busy?> = _busy.asStateFlow()

    /** One-shot user-facing message (errors, confirmations). Read via [consumeMessage]. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** True once startup recovery has completed AND the library is listed — the screen waits
     *  on this rather than trusting an empty list that may just not have loaded yet. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** Gates every mutation on recovery having run. */
    private val ready = CompletableDeferred<Unit>()

    init {
        viewModelScope.launch {
            // FIRST, and under the same write lock every mutation uses: recover the
            // library before anything else in this process can write to it.
            try {
                writeLock.withLock {
                    withContext(Dispatchers.IO) {
                        // Signatures are loaded only after recovery has run on the library.
                        RecoverAndPrune(this@AppViewModel)(this)
                    }
                }
            } catch (e: Exception) {
                say("Library recovery could not finish: ${e.message}. Documents were not deleted.")
            }
            // Runs even when recovery threw, so ready is always completed and later writes are
            // never gated forever.
            refresh()
            // Completed before loaded turns true, so by the time the screen sees loaded, writes
            // are already allowed.
            ready.complete(Unit)
            _loaded.value = true
            // Tell the user once about documents this version could not open.
            val u = store.unreadable
            if (u.isNotEmpty()) {
                // Counted by matching the reason text, so this depends on how the store words that
                // reason.
                val newer = u.count { it.reason.contains("newer") }
                say("${u.size} document(s) could not be opened and were left untouched on disk" +
                    if (newer > 0) " ($newer saved by a newer app version)." else ".")
            }
        }
    }

    /** All disk writes run off the main thread; the lock serializes them among themselves. */
    internal suspend fun <T> locked(block: suspend () -> T): T {
        ready.await()   // no mutation can start against a library that is mid-recovery
        return writeLock.withLock { withContext(Dispatchers.IO) { block() } }
    }

    /** Surface a user-facing message (errors, confirmations) to the Scaffold's snackbar. */
    fun say(text: String) { _message.value = text }
    fun consumeMessage() { _message.value = null }

    fun document(id: String): Document? = _documents.value.firstOrNull { it.id == id }

    internal suspend fun refresh() {
        _documents.value = withContext(Dispatchers.IO) { store.list() }
    }

    internal fun defaultTitle(): String =
        "Scan " + SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.getDefault()).format(Date())

    /** Run a mutating operation under the write lock, then refresh. Serializes all writes. */
    private fun write(label: String? = null, what: String = "That change", block: suspend () -> Unit): Job = viewModelScope.launch {
        // A labelled write returns before the try, so the finally does not clear the Busy that
        // belongs to the operation already running; other writes wait for the lock instead.
        if (label != null) _busy.value?.let { return@launch }   // a busy op is running; ignore re-entrant busy writes from it
        if (label != null) _busy.value = Busy(label)
        try {
            // The block runs on Dispatchers.IO inside the lock, so callbacks invoked from it
            // (onAdded, onFailed, onPlaced) run on an IO thread.
            locked { block() }
            refresh()
        } catch (e: CancellationException) {
            // Rethrown so the coroutine still finishes as cancelled rather than as handled.
            refresh(); throw e
        } catch (e: Exception) {
            refresh()
            say(
                "$what could not be saved: ${e.message}. Return to the library and open " +
                    "that document to retry; no unrelated documents were changed."
            )
        } finally {
            if (label != null) _busy.value = null
        }
    }

    // ---- Scanning ----

    /** Create and persist a draft document that exists before its first page. */
    suspend fun createDraft(): Document =
        locked { store.create(defaultTitle(), true) }.also { refresh() }

    /** Load the document, transform it and save the result; a missing document is skipped. */
    internal fun mutate(docId: String, f: (Document) -> Document) {
        // Not locked itself: callers must already be inside write or locked, or a concurrent
        // load/save pair could lose an update.
        val document = store.load(docId) ?: return
        store.save(f(document))
    }

    /** Append one camera capture to an existing document. [onFailed] runs if the photo
     *  could not be read or stored; [onAdded] gets the new page id. */
    fun addCapture(
        docId: String,
        file: File,
        onFailed: () -> Unit = {},
        onAdded: (String) -> Unit = {},
    ): Job = write("Finding page edges…", "Adding the photo") {
        val page = try {
            val p = importer.cameraFile(docId, file)
                ?: error("The camera returned no readable image")
            // Inside the try, so a failed save also runs onFailed before the error reaches write's
            // message.
            mutate(docId) { it.copy(pages = it.pages + p) }
            p
        } catch (e: Throwable) {
            onFailed()
            throw e
        }
        // Reached only after the page is saved; a failure never calls onAdded.
        onAdded(page.id)
        if (!page.autoCropped) say("No clear page edges found — adjust the corners with Crop.")
    }

    /** Import picked files into the document, one page per file. */
    fun addFiles(docId: String, uris: List<Uri>): Job = write("Importing…", "Import") {
        AddFilesTask(uris, this@AppViewModel, docId)()
    }

    /** Abandon a draft that ended with zero pages. */
    fun discardIfEmpty(docId: String): Job = write {
        // A document that no longer exists is skipped without error.
        val document = store.load(docId) ?: return@write
        if (document.pages.isEmpty()) {
            store.deleteForever(docId)
        }
    }

    fun finishDraft(docId: String): Job = write(what = "Finishing the scan") {
        mutate(docId) { it.copy(draft = false) }
    }

    // ---- Documents ----

    fun rename(docId: String, title: String): Job = write {
        // A blank or whitespace-only title keeps the current one.
        mutate(docId) { it.copy(title = title.trim().ifEmpty { it.title }) }
    }

    /** Replace one page with the result of [f]. */
    fun editPage(docId: String, pageId: String, f: (Page) -> Page): Job =
        write(what = "Saving the page") {
            mutate(docId) { doc ->
                doc.copy(pages = doc.pages.map { if (it.id == pageId) f(it) else it })
            }
        }

    /** Natural page aspect (w/h) for scaling stamps, read from the real processed image. */
    private fun pageAspect(docId: String, p: Page): Double {
        val b = renderer.processed(docId, p, 400)
        // Only the width/height ratio is used; when no processed image is available a fixed
        // fallback aspect is returned.
        return if (b != null) b.width.toDouble() / b.height else 0.77
    }

    /**
     * Write already-rendered PNG bytes into this document's stamp storage, then add the
     * stamp to the page at a default spot. Returns the new stamp id.
     */
    internal suspend fun placeStampBytes(
        docId: String, pageId: String, png: ByteArray,
        w: Int, h: Int, caption: String,
    ): String {
        val id = store.newId()
        // For example, id "abc" stores its bytes as "abc.stamp" in the document's source files.
        val fileName = id + ".stamp"
        // Bytes first, record second: the record must never reference missing bytes.
        AtomicFiles.write(store.sourceFile(docId, fileName), png)
        val stamp = PlacedStamp(
            id = id,
            asset = fileName,
            aspect = w.toDouble() / h, cx = 0.30, cy = 0.86, width = 0.30,
            label = caption,
        )
        mutate(docId) { doc ->
            doc.copy(pages = doc.pages.map { if (it.id == pageId) it.copy(stamps = it.stamps + stamp) else it })
        }
        return id
    }

    /**
     * Render typed lines as a stamp in [color] and place it on the page.
     * [onPlaced] fires with the new stamp id.
     */
    fun addTextStamp(
        docId: String, pageId: String, lines: List<String>,
        color: Int, onPlaced: (String) -> Unit,
    ): Job = write(what = "Adding the stamp") {
        AddTextStampTask(lines, color, onPlaced, this@AppViewModel, docId, pageId)()
    }

    /** Import a PNG stamp the user provides, then place it in one step. */
    fun addImageStamp(docId: String, pageId: String, uri: Uri, onPlaced: (String) -> Unit): Job =
        write(what = "Importing the stamp") {
            val (png, w, h) = StampArt.importPng(
                getApplication<Application>().contentResolver, uri
            )
            onPlaced(placeStampBytes(docId, pageId, png, w, h, caption = "Imported image"))
        }

    /** Stamp initials on the given pages as one batch that can be removed together. */
    fun addParaphs(
        docId: String, pageIds: Set<String>, ink: Ink,
        position: Paraphs.Position, width: Double, margin: Double,
        color: Int,
    ): Job = write(what = "Adding initials") {
        val doc0 = store.load(docId) ?: return@write
        // Aspects are read from doc0 before the transform; any page missing from this map falls
        // back to the same fixed aspect as pageAspect.
        val aspects = doc0.pages.filter { it.id in pageIds }.associate { it.id to pageAspect(docId, it) }
        // One id shared by every stamp in this call, which is what lets removeParaphBatch take
        // them all off together.
        val batch = store.newId()
        mutate(docId) { doc ->
            doc.copy(pages = Paraphs.apply(doc.pages, pageIds, ink, batch, store::newId, position, width, margin, color) { aspects[it.id] ?: 0.77 })
        }
        say("Initials added to ${pageIds.size} page(s). Tap one to adjust or remove the batch.")
    }

    /** Remove a whole paraphs batch from this document. */
    fun removeParaphBatch(docId: String, batch: String): Job =
        write(what = "Removing initials") {
            mutate(docId) { doc -> doc.copy(pages = Paraphs.removeBatch(doc.pages, batch)) }
        }

    fun rotatePage(docId: String, pageId: String): Job =
        editPage(docId, pageId) { PageOps.rotateClockwise(it) }

    fun movePage(docId: String, from: Int, to: Int): Job = write {
        mutate(docId) { doc -> doc.copy(pages = PageOps.move(doc.pages, from, to)) }
    }

    /** Delete one page: save the document without it first, then release the page's
     *  files and prune the document's cache. A missing document or page is skipped. */
    fun deletePage(docId: String, pageId: String): Job = write(what = "Deleting the page") {
        val doc0 = store.load(docId) ?: return@write
        val removed = doc0.pages.firstOrNull { it.id == pageId } ?: return@write
        // The document is saved without the page before its files are released, so a crash in
        // between never leaves a saved page pointing at deleted files.
        val saved = store.save(doc0.copy(pages = doc0.pages - removed))
        store.releaseFiles(saved, listOf(removed))
        store.pruneCache(saved)
        renderer.evict(docId)   // the renumbered pages must not serve another page's image
    }

    // ---- Library ----

    fun trash(ids: Collection<String>): Job = write {
        // Each id is loaded and saved separately; a missing id is skipped, and each gets its own
        // timestamp.
        for (id in ids) mutate(id) { it.copy(trashedAt = System.currentTimeMillis()) }
    }

    fun restore(id: String): Job = write {
        mutate(id) { it.copy(trashedAt = null) }
    }

    fun deleteForever(id: String): Job = write {
        store.deleteForever(id)
        renderer.evict(id)   // drop cached renders of the deleted document
    }

    /** Permanently deletes every document that is in the trash of the current listing,
     *  one document at a time. */
    fun emptyTrash(): Job = write {
        // Works from the last listing held in memory, not a fresh read of the store.
        for (doc in _documents.value.filter { it.inTrash }) {
            store.deleteForever(doc.id)
        }
    }

    // ---- Combine / export ----

    /** Combine whatever still resolves; report how many selected documents were skipped. */
    fun combine(ids: List<String>, onDone: (String) -> Unit): Job = viewModelScope.launch {
        _busy.value = Busy("Combining…")
        // Capture the new id as soon as it exists, so a failure after the combined
        // document was created can delete it.
        val createdId = Ref.ObjectRef<String>()
        try {
            val result = locked { CombineTask(ids, this@AppViewModel, createdId, this)() }
            refresh()
            if (result.second > 0) say("${result.second} selected document(s) could not be read and were skipped.")
            onDone(result.first)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Remove the partially built document; the sources are never touched.
            createdId.element?.let { id -> runCatching { locked { store.deleteForever(id) } } }
            refresh()
            say("Combine failed: ${e.message}. The selected documents are unchanged.")
        } finally {
            _busy.value = null
        }
    }

    /** Export a PDF under the write lock and hand the finished file to [onReady]. */
    fun exportPdf(docId: String, paper: PaperSize, onReady: (File) -> Unit): Job =
        viewModelScope.launch {
            _busy.value = Busy("Building PDF…")
            try {
                // Held under the write lock so no edit can change the document while its pages are
                // rendered.
                val out = locked { buildPdf(docId, paper, this) }
                // Outside locked, so this runs on the viewModelScope dispatcher rather than on IO.
                onReady(out)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say("PDF export failed: ${e.message}. No partial PDF was kept.")
            } finally {
                _busy.value = null
            }
        }

    /** Copy an exported PDF to a user-chosen URI. */
    fun copyTo(file: File, uri: Uri): Job = viewModelScope.launch {
        try {
            // Not under the write lock: it reads only the exported file, never the library.
            withContext(Dispatchers.IO) { CopyToTask(this@AppViewModel, uri, file)(this) }
            say("Saved.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            say("Could not save: ${e.message}. The chosen destination may contain an incomplete file.")
        }
    }

    // ---- Signatures ----

    fun saveSignature(ink: Ink): SignatureAsset {
        val asset = SignatureAsset(store.newId(), ink, System.currentTimeMillis())
        // The in-memory list changes first so the screen updates without waiting for the disk
        // write.
        _signatures.value = _signatures.value + asset
        // Captured now, so the write persists this list even if another change lands before it
        // runs.
        val snapshot = _signatures.value
        write { store.saveSignatures(snapshot) }
        return asset
    }

    fun deleteSignature(id: String) {
        _signatures.value = _signatures.value.filter { it.id != id }
        val snapshot = _signatures.value
        write { store.saveSignatures(snapshot) }
    }
}
