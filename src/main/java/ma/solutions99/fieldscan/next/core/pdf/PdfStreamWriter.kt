package ma.solutions99.fieldscan.next.core.pdf

import java.io.OutputStream
import java.util.Locale

/**
 * A PDF writer that pages can be added to one at a time.
 *
 * Each page gets one JPEG image XObject, one content stream (the image plus optional strokes) and a
 * page object; the xref offsets are recorded as objects are written. [finish] writes the single flat
 * page tree, the catalog, the xref and the trailer.
 */
class PdfStreamWriter(out: OutputStream) {
    private val out = CountingStream(out)
    private val offsets = HashMap<Int, Long>()
    private val pageIds = ArrayList<Int>()
    /**
     * Catalog and page tree are written last, but pages already point at 2 via /Parent, so both
     * ids are reserved up front.
     */
    private var nextId = 3    // 1=catalog, 2=page tree, then (image, content, page) triples as pages come
    private var finished = false

    init {
        raw("%PDF-1.4\n%âãÏÓ\n")
    }

    /**
     * Append one page. [jpeg] is that page's JPEG with pixel size [imgW]x[imgH].
     * [x],[y],[w],[h] place the image on the page in y-down points; [strokes] are drawn over it in the
     * same page-relative y-down coords as stroked polylines.
     */
    fun addPage(
        widthPt: Float, heightPt: Float,
        jpeg: ByteArray, imgW: Int, imgH: Int,
        x: Float, y: Float, w: Float, h: Float,
        strokes: List<PdfStroke> = emptyList(),
    ) {
        check(!finished)
        require(widthPt > 0f && heightPt > 0f && imgW > 0 && imgH > 0 && jpeg.isNotEmpty())
        // y-down page points flip to the PDF bottom-left origin in the content stream.
        val imgId = nextId
        val contentId = nextId + 1
        val pageId = nextId + 2
        nextId += 3
        // The xref needs the byte offset where each obj line starts.
        offsets[imgId] = out.count
        raw("$imgId 0 obj\n")
        raw(
            "<< /Type /XObject /Subtype /Image /Width $imgW /Height $imgH " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\n",
        )
        raw("stream\n")
        out.write(jpeg)
        raw("\nendstream")
        raw("\nendobj\n")

        val cs = StringBuilder()
        // Scales the unit image square to w x h and moves its bottom-left corner there; e.g.
        // heightPt 842, y 20, h 100 gives 722.
        cs.append("q ${f(w)} 0 0 ${f(h)} ${f(x)} ${f(heightPt - y - h)} cm /Im0 Do Q\n")               // y-flip
        for (st in strokes) {
            // A single point draws no segment.
            if (st.points.size < 2) continue
            // Alpha bits are ignored; the PDF stroke color is plain RGB.
            val r = ((st.argb shr 16) and 0xFF) / 255f; val g = ((st.argb shr 8) and 0xFF) / 255f
            val b = (st.argb and 0xFF) / 255f
            cs.append("q ${f(r)} ${f(g)} ${f(b)} RG ${f(st.width)} w 1 J 1 j ")
            st.points.forEachIndexed { i, (px, py) ->
                cs.append("${f(px)} ${f(heightPt - py)} ${if (i == 0) "m" else "l"} ")               // y-flip
            }
            cs.append("S Q\n")
        }
        // Length must count bytes; the stream holds only ASCII since numbers are formatted with
        // Locale.ROOT.
        val streamBytes = cs.toString().toByteArray(Charsets.US_ASCII)
        offsets[contentId] = out.count
        raw("$contentId 0 obj\n")
        raw("<< /Length ${streamBytes.size} >>\nstream\n")
        out.write(streamBytes)
        raw("\nendstream")
        raw("\nendobj\n")

        offsets[pageId] = out.count
        raw("$pageId 0 obj\n")
        raw(
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${f(widthPt)} ${f(heightPt)}] " +
                "/Resources << /XObject << /Im0 $imgId 0 R >> >> /Contents $contentId 0 R >>",
        )
        raw("\nendobj\n")
        pageIds.add(pageId)
        out.flush()
    }

    val pageCount: Int get() = pageIds.size

    /** Write the catalog / page tree / xref / trailer and seal the file. */
    fun finish() {
        check(!finished)
        require(pageIds.isNotEmpty()) { "PDF needs at least one page" }
        finished = true
        offsets[2] = out.count
        raw("2 0 obj\n")
        val kidsRef = pageIds.joinToString(" ") { "$it 0 R" }
        raw("<< /Type /Pages /Kids [$kidsRef] /Count ${pageIds.size} >>")
        raw("\nendobj\n")
        offsets[1] = out.count
        raw("1 0 obj\n")
        raw("<< /Type /Catalog /Pages 2 0 R >>")
        raw("\nendobj\n")

        val xrefOffset = out.count
        // Ids 1 to nextId-1 all exist now; getValue throws if any offset went unrecorded.
        val total = nextId
        val xref = StringBuilder("xref\n0 $total\n0000000000 65535 f \n")
        for (i in 1 until total) {
            // Each xref entry must be exactly 20 bytes, newline included.
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets.getValue(i)))
        }
        xref.append("trailer\n<< /Size $total /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        raw(xref.toString())
        out.flush()
    }

    private fun obj(id: Int, body: () -> Unit) {
        offsets[id] = out.count
        raw("$id 0 obj\n")
        body()
        raw("\nendobj\n")
    }

    /**
     * ISO-8859-1 writes one byte per char, so the header stays byte-exact and offsets match.
     */
    private fun raw(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    private fun f(v: Float): String = String.format(Locale.ROOT, "%.2f", v)

    private class CountingStream(private val inner: OutputStream) : OutputStream() {
        var count = 0L
            private set
        override fun write(b: Int) { inner.write(b); count++ }
        // Counts only the bytes handed on, so offsets match the file.
        override fun write(b: ByteArray, off: Int, len: Int) { inner.write(b, off, len); count += len }
        override fun flush() = inner.flush()
    }
}
