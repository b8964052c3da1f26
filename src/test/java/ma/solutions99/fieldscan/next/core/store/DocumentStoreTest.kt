/*
 * Drives DocumentStore against a temporary folder with both clocks pinned to one instant, so file
 * ages and trash ages are set exactly by subtracting from it. One test saves and reloads pages to
 * check the stored form keeps crops, curves, looks and adjustments. Another corrupts the saved
 * curves and checks the document is set aside as unreadable. The last seeds a document folder with
 * files of chosen ages and checks what recover() deletes and what it keeps.
 */
package ma.solutions99.fieldscan.next.core.store

import java.io.File
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.SourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The document store: pages persisted through the codec, and startup recovery. */
class DocumentStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val now = 1_800_000_000_000L
    private val day = 24L * 60 * 60 * 1000
    /**
     * Lazy so tmp.root is read only inside a test, after the TemporaryFolder rule has created the
     * folder; reading it at construction would fail.
     */
    private val store by lazy { DocumentStore(tmp.root, clock = { now }, fileClock = { now }) }

    private val quad = Quad(Pt(0.1, 0.12), Pt(0.9, 0.1), Pt(0.88, 0.9), Pt(0.12, 0.86))
    /**
     * Sets curves, adjustments, origin, rotation and a non-default look, so the round trip has
     * these fields to lose.
     */
    private val curved = Page(
        "p1", "p1.src", SourceKind.CAMERA, quad = quad, autoCropped = true, rotation = 1,
        enhancement = Enhancement.VIVID, origin = "scan.pdf", originPage = 2,
        curves = EdgeCurves(Pt(0.0, -0.05), Pt(0.03, 0.0), Pt(0.01, 0.04), Pt(-0.02, 0.0)),
        adjust = Adjustments(brightness = 0.2, hue = -30.0, sharpness = 0.5),
    )

    @Test fun aPageWithCurvesAndALookSurvivesARoundTrip() {
        val doc = store.create("Receipts", draft = false)
        val straight = curved.copy(id = "p2", source = "p2.src", curves = EdgeCurves.STRAIGHT, enhancement = Enhancement.BLACK_WHITE)
        store.save(doc.copy(pages = listOf(curved, straight)))
        val back = store.load(doc.id)!!
        assertEquals(curved, back.pages[0])
        assertEquals(curved.recipeKey, back.pages[0].recipeKey)
        // Straight curves are not stored and read back as none, with the same recipe key.
        assertNull(back.pages[1].curves)
        assertEquals(Enhancement.BLACK_WHITE, back.pages[1].enhancement)
        assertEquals(straight.recipeKey, back.pages[1].recipeKey)
    }

    @Test fun curvesThatDoNotFitTheCropMakeTheDocumentUnreadable() {
        val doc = store.save(store.create("Bent", draft = false).copy(pages = listOf(curved)))
        val file = File(store.docDir(doc.id), "doc.json")
        // Raising the top curve's offset from -0.05 to -0.6 makes a bow too deep for the crop, so
        // load refuses the whole document and returns null.
        file.writeText(file.readText().replace("-0.05", "-0.6"))
        assertNull(store.load(doc.id))
        // The unreadable document drops out of list() but is still reported, by id, through
        // unreadable.
        assertTrue(store.list().isEmpty())
        assertEquals(doc.id, store.unreadable.single().id)
    }

    @Test fun recoverRemovesStaleTempsAndOrphansAndPurgesOldTrash() {
        val kept = store.save(store.create("Kept", draft = false).copy(pages = listOf(curved)))
        val dir = store.docDir(kept.id)
        // Each file's age is set through lastModified, measured against the store's pinned
        // fileClock.
        fun file(name: String, ageMs: Long) = File(dir, name).apply { writeText("x"); setLastModified(now - ageMs) }
        val source = file("p1.src", day)
        val origin = file("scan.pdf", day)
        // No page names old.src or new.src; only the day-old one counts as an orphan, while the
        // minute-old one is still too young to remove.
        val orphan = file("old.src", day)
        val freshOrphan = file("new.src", 60_000)
        // A temp 11 minutes old is stale, and one a minute old must survive.
        val staleTmp = file("doc.json.1.tmp", 11 * 60_000)
        val freshTmp = file("doc.json.2.tmp", 60_000)
        // Thirty-one and twenty-nine days in the trash fall on either side of the purge age.
        val old = store.save(store.create("Old", draft = false).copy(trashedAt = now - 31 * day), touch = false)
        val recent = store.save(store.create("Recent", draft = false).copy(trashedAt = now - 29 * day), touch = false)

        // The three counts match the one stale temp, the one orphan and the one trashed document
        // that are removed.
        assertEquals(DocumentStore.Recovery(1, 1, 1), store.recover())
        assertFalse(staleTmp.exists() || orphan.exists())
        // Files a page names, its source p1.src and its origin scan.pdf, are kept even at a day
        // old.
        assertTrue(freshTmp.exists() && freshOrphan.exists() && source.exists() && origin.exists())
        assertNull(store.load(old.id))
        assertFalse(store.docDir(old.id).exists())
        assertEquals(setOf(kept.id, recent.id), store.list().map { it.id }.toSet())
    }
}
