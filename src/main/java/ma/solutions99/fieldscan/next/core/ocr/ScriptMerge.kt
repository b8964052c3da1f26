package ma.solutions99.fieldscan.next.core.ocr

/**
 * **Per-region OCR**: the reader runs one pass per script (Latin, Arabic) and
 * *geometrically merges the results*.
 *
 * The merge keeps every reasonably-confident word, drops word detections that
 * heavily overlap another engine's (duplicates), and re-groups into lines by
 * vertical overlap, with a horizontal guard that keeps columns from collapsing
 * together. A line that reads right-to-left is flipped into **logical reading
 * order**: the engine returns Arabic lines *visually* (left-to-right), so without
 * this the words would come out in visual order, positionally right but not
 * readable as text.
 */
object ScriptMerge {

    fun merge(
        latin: List<OcrLine>,
        arabic: List<OcrLine>,
        minConfidence: Double = 0.3,
    ): List<OcrLine> {
        val words = (latin + arabic).flatMap { it.words }
            .filter { it.confidence >= minConfidence && it.right > it.left && it.bottom > it.top }
            // Drop tiny Arabic "artifact" fragments (see arabicArtifact).
            .filterNot { arabicArtifact(it) }
            .sortedByDescending { it.confidence }

        // Drop a word only when it OVERLAPS one we already kept by enough to be the
        // same detection seen by two engines. Geometric overlap avoids conflating two
        // genuinely different words with identical text.
        val kept = mutableListOf<OcrWord>()
        // Words arrive sorted by confidence, highest first, so of two overlapping detections the
        // more confident one is kept and the later one is dropped.
        for (w in words) {
            val dup = kept.any { overlapsArea(it, w) }
            if (!dup) kept += w
        }

        return group(kept).mapNotNull { dropLoneArabicLetter(it) }
    }

    /**
     * A **lone single Arabic letter** sitting on a row alongside ≥2 other non-Arabic
     * words that contain letters is treated as an OCR artifact and dropped. A row
     * without such company is left untouched: this fires only when an orphan letter
     * is attached to a populated line.
     */
    private fun dropLoneArabicLetter(l: OcrLine): OcrLine? {
        val arabicWords = l.words.filter { w -> w.text.any { c -> isArabic(c) } }
        if (arabicWords.size == 1) {
            val w = arabicWords[0]
            val isLoneSingleLetter = w.text.count { c -> c.isLetter() } == 1
            // This counts only words with no Arabic character at all and at least one letter. The
            // lone Arabic word is never counted.
            val otherLatinWriting = l.words.count { o -> o.text.none { c -> isArabic(c) } && o.text.any { c -> c.isLetter() } }
            if (isLoneSingleLetter && otherLatinWriting >= 2) {
                val without = l.words - w
                // Nothing left after removing the letter: drop the whole line.
                return if (without.isEmpty()) null else OcrLine(without)
            }
        }
        return l
    }

    /**
     * A tiny, short Arabic-script word that is treated as an OCR **artifact**
     * rather than a real value: ≤2 letters with at least one digit (a segmented
     * numeral), or ≤2 letters that the engine wasn't confident about.
     */
    internal fun arabicArtifact(w: OcrWord): Boolean {
        val letters = w.text.count { it.isLetter() }
        val arabic = w.text.count { isArabic(it) }
        // A word with no Arabic characters, or with more than two letters, is never an artifact.
        if (arabic == 0 || letters > 2) return false
        // For example, a two-character Arabic word containing a digit is always dropped. A single
        // Arabic letter is dropped only below 0.8 confidence.
        return w.text.any { it.isDigit() } || w.confidence < 0.8
    }

    internal fun overlapsArea(a: OcrWord, b: OcrWord): Boolean {
        val ix = (minOf(a.right, b.right) - maxOf(a.left, b.left)).coerceAtLeast(0.0)
        val iy = (minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)).coerceAtLeast(0.0)
        val inter = ix * iy
        if (inter <= 0.0) return false
        val aa = (a.right - a.left) * (a.bottom - a.top)
        val bb = (b.right - b.left) * (b.bottom - b.top)
        // Duplicate when the shared area exceeds half of the smaller box. For example, a 10×10 box
        // lying inside a 40×10 box shares 100, which is more than 50, so they count as one
        // detection.
        return inter > 0.5 * minOf(aa, bb)
    }

    private fun group(words: List<OcrWord>): List<OcrLine> {
        val groups = mutableListOf<MutableList<OcrWord>>()
        // Words are placed left to right, so a group's right edge only grows. A word joins the
        // first group created that qualifies, not the best-fitting one.
        for (w in words.sortedBy { it.left }) {
            val h = w.bottom - w.top
            val target = groups.firstOrNull { g ->
                val gt = g.minOf { it.top }
                val gb = g.maxOf { it.bottom }
                val overlap = (minOf(gb, w.bottom) - maxOf(gt, w.top))
                // Vertical overlap is measured against the shorter of group and word. For example,
                // a group spanning 10..30 and a word spanning 20..40 share 10 out of 20, exactly
                // 0.5, which is not more than 0.5, so the word is rejected.
                if (!(overlap / minOf(gb - gt, h) > 0.5)) return@firstOrNull false
                // HORIZONTAL GUARD: a group is a single-column row, so reject a word that
                // is far to the right of the group's right edge. Without this, rows from
                // different columns at the same y stack into one group.
                val gRight = g.maxOf { it.right }
                (w.left - gRight) < (3 * h)
            }
            if (target != null) target.add(w) else groups.add(mutableListOf(w))
        }
        return groups.map { logicalOrder(OcrLine(it)) }
            .sortedWith(compareBy({ it.top }, { it.words.minOf { x -> x.left } }))
    }

    private fun isRtl(w: OcrWord): Boolean = arabicShare(w.text) > 0.5

    /** Fraction of letters in [s] that are Arabic script (ignoring digits/space/punct). */
    fun arabicShare(s: String): Double {
        val letters = s.filter { it.isLetter() }
        if (letters.isEmpty()) return 0.0
        // For example, "ab جد" has 4 letters, 2 of them Arabic, giving 0.5. That is not above 0.5,
        // so isRtl is false.
        return letters.count { isArabic(it) }.toDouble() / letters.length
    }

    /**
     * Return [l] with its words in **logical reading order**. The engines return an
     * Arabic line visually (leftmost word first) and a Latin line left-to-right
     * already. A line that is RTL gets **two** corrections: its runs are ordered
     * right-to-left, and the words of each maximal RTL run are put in right-to-left
     * order. Pure (no Android types).
     */
    fun logicalOrder(l: OcrLine): OcrLine {
        val geom = l.words.sortedBy { it.left }
        // RTL iff at least one edge word is RTL, and either both edge words are RTL
        // or the line's dominant script is Arabic.
        val isRtl = geom.isNotEmpty() && (isRtl(geom.first()) || isRtl(geom.last())) && ((isRtl(geom.first()) && isRtl(geom.last())) || (arabicShare(l.text) > 0.5))

        // Split the (positionally left-to-right) words into maximal runs of
        // same-direction words, so a leading/trailing Latin token (e.g. the "2"
        // in "... المشروع 2") keeps its place instead of being mangled mid-string.
        val runs = mutableListOf<MutableList<OcrWord>>()
        for (w in geom) {
            // A word is in the same run as the previous one when both are RTL or both are not. A
            // digits-only word has no letters, so its share is 0 and it is never RTL.
            if (runs.isNotEmpty() && isRtl(runs.last().last()) == isRtl(w)) runs.last() += w
            else runs += mutableListOf(w)
        }
        // An RTL line reads right-to-left: emit its runs in reverse and, within each
        // run, put the RTL words in reading order (right-to-left). Any other line
        // keeps its positional (left-to-right) run order. Latin runs always keep
        // their own internal word order.
        val out = ArrayList<OcrWord>(geom.size)
        for (run in (if (isRtl) runs.asReversed() else runs)) {
            // Any RTL run is reversed here, even inside a line that is not RTL. Only the run order
            // depends on the line direction.
            out += if (isRtl(run.first())) run.asReversed() else run
        }
        return OcrLine(out)
    }

    /**
     * These are the Arabic, Arabic Supplement and Arabic Presentation Forms-A and -B blocks.
     */
    fun isArabic(c: Char): Boolean = c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F || c.code in 0xFB50..0xFDFF || c.code in 0xFE70..0xFEFF
}
