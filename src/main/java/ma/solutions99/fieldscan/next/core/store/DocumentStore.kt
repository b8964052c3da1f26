package ma.solutions99.fieldscan.next.core.store

import java.io.File
import java.util.UUID

import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.Recipes
import ma.solutions99.fieldscan.next.core.model.SignatureAsset

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores documents as `docs/<id>/doc.json` under [root]. Every `doc.json`
 * write goes through [save], which publishes the JSON atomically.
 */
class DocumentStore(
    private val root: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fileClock: () -> Long = { System.currentTimeMillis() },
) {
    private val docsDir = File(root, "docs").apply { mkdirs() }
    private val signaturesFile = File(root, "signatures.json")

    /**
     * Unreadable document folders found by the most recent [list] call.
     */
    var unreadable: List<Unreadable> = emptyList()
        private set

    fun newId(): String = UUID.randomUUID().toString()

    fun docDir(id: String): File = File(docsDir, id)

    fun sourceFile(docId: String, name: String) = File(docDir(docId), name)

    // Calling this creates the cache folder, even for an id that has no document.
    fun cacheDir(docId: String) = File(docDir(docId), "cache").apply { mkdirs() }

    /**
     * Startup recovery:
     * 1. deletes stale `.tmp` files anywhere under the root;
     * 2. deletes `.src`, `.pdf` and `.stamp` files in a document folder that no
     *    page references and that are at least [minAgeMs] old;
     * 3. permanently deletes documents trashed more than [trashRetentionMs] ago.
     */
    @Synchronized
    fun recover(trashRetentionMs: Long = 30L * 24 * 60 * 60 * 1000, minAgeMs: Long = 10L * 60 * 1000): Recovery {
        val now = fileClock()
        // File ages are measured with fileClock against lastModified, and a file exactly minAgeMs
        // old counts as stale. With the 10-minute default (600,000 ms), a file written 9 minutes
        // ago survives, so a write or import still in progress keeps its temp or asset file.
        fun stale(f: File) = now - f.lastModified() >= minAgeMs
        val tempRemoved = root.walkTopDown()
            .filter { it.isFile && it.name.endsWith(AtomicFiles.TMP_SUFFIX) && stale(it) }
            .count { it.delete() }
        var orphanRemoved = 0
        // This call also replaces unreadable. Folders that fail to parse are left out here, so
        // their assets are never orphan-checked and their trash is never purged.
        val docs = list()
        docs.forEach { doc ->
            val referenced = doc.pages.flatMap { listOfNotNull(it.source, it.origin) + it.stamps.map { s -> s.asset } }.toSet()
            docDir(doc.id).listFiles().orEmpty().forEach { f ->
                val isAsset = f.isFile && (f.name.endsWith(".src") || f.name.endsWith(".pdf") || f.name.endsWith(".stamp"))
                // Only plain files directly in the document folder are checked, so the cache
                // subfolder and doc.json are never deleted here.
                if (isAsset && f.name !in referenced && stale(f) && f.delete()) orphanRemoved++
            }
        }
        // Trash expiry uses clock, not fileClock, and needs strictly more than trashRetentionMs
        // (default 2,592,000,000 ms, 30 days).
        val now2 = clock()
        val expired = docs.filter { it.trashedAt != null && now2 - it.trashedAt > trashRetentionMs }
        expired.forEach { deleteForever(it.id) }
        return Recovery(tempRemoved, orphanRemoved, expired.size)
    }

    data class Recovery(val tempFilesRemoved: Int, val orphansRemoved: Int, val trashPurged: Int)

    /** All readable documents, most recently updated first. */
    @Synchronized
    fun list(): List<Document> {
        val bad = mutableListOf<Unreadable>()
        val docs = docsDir.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull {
            val file = File(it, "doc.json")
            // A folder without doc.json is skipped silently and is not reported as unreadable.
            if (!file.exists()) return@mapNotNull null
            try {
                // An unsupported schema or a corrupt doc.json is recorded as unreadable.
                Codec.document(JSONObject(file.readText()))
            } catch (e: UnsupportedSchemaException) {
                bad.add(Unreadable(it.name, e.message ?: "unsupported schema"))
                null
            } catch (e: Exception) {
                bad.add(Unreadable(it.name, e.message ?: e::class.java.simpleName))
                null
            }
        }
        unreadable = bad
        return docs.sortedByDescending { it.updatedAt }
    }

    @Synchronized
    fun load(id: String): Document? {
        val file = File(docDir(id), "doc.json")
        if (!file.exists()) return null
        // A doc.json that cannot be read is treated as absent.
        return try {
            Codec.document(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Encodes the document and atomically publishes its `doc.json`. With
     * [touch], `updatedAt` is set to the current clock time first.
     */
    @Synchronized
    fun save(doc: Document, touch: Boolean = true): Document {
        // Every page recipe must already be valid: quad and rotation are checked, never fixed here.
        doc.pages.forEach { p ->
            require(Recipes.isValidQuad(p.quad) && Recipes.isValidRotation(p.rotation)) {
                "Invalid page recipe ${p.id}"
            }
        }
        val stamped = if (touch) doc.copy(updatedAt = clock()) else doc
        AtomicFiles.write(File(docDir(stamped.id), "doc.json"), Codec.document(stamped).toString().toByteArray())
        return stamped
    }

    fun create(title: String, draft: Boolean): Document {
        val now = clock()
        // createdAt and updatedAt already share the same time, so touch is off.
        return save(Document(newId(), title, now, now, draft = draft), touch = false)
    }

    @Synchronized
    fun deleteForever(id: String) {
        docDir(id).deleteRecursively()
    }

    /**
     * Deletes the files referenced by [removed] pages that no page of [doc]
     * references any more. A file another page still cites is left in place.
     */
    @Synchronized
    fun releaseFiles(doc: Document, removed: List<Page>) {
        val keep = doc.pages.flatMap { listOfNotNull(it.source, it.origin) + it.stamps.map { s -> s.asset } }.toSet()
        // A file is deleted only if no page left in doc cites it as a source, origin or stamp
        // asset.
        removed.flatMap { listOfNotNull(it.source, it.origin) + it.stamps.map { s -> s.asset } }
            .filter { it !in keep }
            .forEach { sourceFile(doc.id, it).delete() }
    }

    /**
     * Deletes cache files whose name does not start with the
     * `<page id>-<recipeKey>` of a current page.
     */
    fun pruneCache(doc: Document) {
        // A cache file is kept when its name starts with any of these keys.
        val currentKeys = doc.pages.map { page -> "${page.id}-${page.recipeKey}" }.toSet()
        cacheDir(doc.id).listFiles().orEmpty().forEach { file ->
            if (currentKeys.none { file.name.startsWith(it) }) file.delete()
        }
    }

    // Signature assets, stored in signatures.json; an unreadable file yields an empty list.
    @Synchronized
    fun signatures(): List<SignatureAsset> {
        if (!signaturesFile.exists()) return emptyList()
        return try {
            val a = JSONArray(signaturesFile.readText())
            // One malformed entry makes the catch below return an empty list, not a partial one.
            List(a.length()) { a.getJSONObject(it) }.map {
                SignatureAsset(it.getString("id"), Codec.ink(it.getJSONObject("ink")), it.getLong("createdAt"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun saveSignatures(list: List<SignatureAsset>) {
        val arr = JSONArray().apply {
            list.forEach { put(JSONObject().put("id", it.id).put("ink", Codec.ink(it.ink)).put("createdAt", it.createdAt)) }
        }
        AtomicFiles.write(signaturesFile, arr.toString().toByteArray())
    }
}
