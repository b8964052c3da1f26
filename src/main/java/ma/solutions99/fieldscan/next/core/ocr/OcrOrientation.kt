package ma.solutions99.fieldscan.next.core.ocr

/** Orientation detection + rotation for OCR. */
object OcrOrientation {
    // Below this word-confidence we treat the upright pass as poor.
    const val WEAK = 0.6
    const val MIN_CHARS = 12
    const val MARGIN = 0.15

    /** Confidence weighted by word length: (mean confidence, chars) */
    fun score(lines: List<OcrLine>): Pair<Double, Int> {
        var num = 0.0
        var chars = 0
        for (l in lines) for (w in l.words) {
            val n = w.text.length
            num += w.confidence * n
            chars += n
        }
        // An empty reading scores 0.0 with 0 chars instead of dividing by zero.
        return (if (chars != 0) num / chars else 0.0) to chars
    }

    /** Share of words (3+ chars) whose on-page height exceeds 1.2x their width
     *  (vertical text). */
    fun verticalShare(lines: List<OcrLine>, w: Int, h: Int): Double {
        val words = lines.flatMap { it.words }.filter { it.text.length >= 3 }
        if (words.isEmpty()) return 0.0
        val vert = words.count {
            (it.bottom - it.top) * h > (it.right - it.left) * w * 1.2
        }
        return vert.toDouble() / words.size
    }

    /** Rotate pixels by the given number of quarter turns. Returns (pixels, w2, h2). */
    fun rotate(px: IntArray, w: Int, h: Int, quarter: Int): Triple<IntArray, Int, Int> {
        // Brings any turn count into 0..3, so -1 becomes 3 and 5 becomes 1.
        val q = ((quarter % 4) + 4) % 4
        if (q == 0) return Triple(px, w, h)
        val w2 = if (q % 2 == 0) w else h
        val h2 = if (q % 2 == 0) h else w
        val out = IntArray(px.size)
        for (y in 0 until h) for (x in 0 until w) {
            val (nx, ny) = when (q) {
                1 -> (h - 1 - y) to x
                2 -> (w - 1 - x) to (h - 1 - y)
                else -> y to (w - 1 - x)
            }
            // Odd turns swap the sides: a 4x2 grid turned once is 2 wide and 4 high, so rows use
            // stride w2.
            out[ny * w2 + nx] = px[y * w + x]
        }
        return Triple(out, w2, h2)
    }

    /** Map a normalised point from rotated space back to original space. */
    fun unrotate(x: Double, y: Double, quarter: Int): Pair<Double, Double> = when ((((quarter % 4) + 4) % 4)) {
        // Inverse of the pixel mapping in rotate for each turn: 1 sends (x, y) to (1 - y, x), and
        // this maps it back.
        1 -> y to (1 - x)
        2 -> (1 - x) to (1 - y)
        3 -> (1 - y) to x
        else -> x to y
    }

    fun mapBack(lines: List<OcrLine>, quarter: Int): List<OcrLine> {
        if (quarter % 4 == 0) return lines
        return lines.map { ln ->
            OcrLine(ln.words.map { w ->
                val (lx, ly) = unrotate(w.left, w.top, quarter)
                // Rotated corners trade places, so min/max rebuilds left <= right and top <=
                // bottom.
                val (rx, ry) = unrotate(w.right, w.bottom, quarter)
                OcrWord(
                    w.text,
                    minOf(lx, rx), minOf(ly, ry),
                    maxOf(lx, rx), maxOf(ly, ry),
                    w.confidence
                )
            })
        }
    }

    /**
     * Orientation-aware OCR. Reads the upright pass first; if it is weak,
     * short or mostly vertical, tries other quarter rotations and keeps the
     * clearly better reading. The rotation is applied to the pixel grid here.
     *
     * @param languages language list; "ar" (or null) enables the Arabic pass
     *   and Arabic merge
     * @param recognize pixels (w,h) -> lines
     */
    fun recognizeUpright(
        px: IntArray,
        w: Int,
        h: Int,
        languages: List<String>? = null,
        recognize: (IntArray, Int, Int, List<String>) -> List<OcrLine>
    ): Pair<List<OcrLine>, Int> {
        val norm = OcrLanguages.normalize(languages)
        // With no language list, the Latin pass uses en and fr and the Arabic pass also runs.
        val latin: List<String> = norm?.filter { it != "ar" } ?: listOf("en", "fr")
        val arabic: Boolean = (norm == null || norm.contains("ar"))
        // An Arabic-only list reads with "ar" here and skips the second Arabic pass below.
        val primary = latin.ifEmpty { listOf("ar") }
        val upright = recognize(px, w, h, primary)
        var (bestConf, bestChars) = score(upright)
        var bestLines = upright
        var bestQ = 0
        // An upright reading passes only if it is long enough, confident
        // enough and not mostly vertical; otherwise try rotations.
        val likelyVertical = verticalShare(upright, w, h) > 0.5
        val needsPass =
            (bestConf < WEAK && bestChars >= MIN_CHARS) || likelyVertical || bestChars < MIN_CHARS
        if (needsPass) {
            // likely-vertical: try only the sideways rotations, and any better
            // score wins.
            if (likelyVertical) bestConf = -1.0
            val rotations = if (likelyVertical) intArrayOf(1, 3) else intArrayOf(2, 1, 3)
            for (q in rotations) {
                val (rp, rw, rh) = rotate(px, w, h, q)
                val lines = recognize(rp, rw, rh, primary)
                val (conf, nchars) = score(lines)
                val realRows = verticalShare(lines, rw, rh) <= 0.5
                // Outside the vertical case a rotation must beat the best by MARGIN: after 0.50,
                // it needs more than 0.65. Ties keep the earlier turn in 2, 1, 3 order.
                val isBetter = nchars >= MIN_CHARS && realRows && conf > bestConf + (
                    if (likelyVertical) 0.0 else MARGIN
                    )
                if (isBetter) {
                    bestConf = conf
                    bestLines = lines
                    bestQ = q
                }
            }
        }
        // Mixed Latin+Arabic: read the same rotation with the Arabic model too
        // and merge the two word sets.
        if (latin.isNotEmpty() && arabic) {
            val (rp, rw, rh) = rotate(px, w, h, bestQ)
            val arab = recognize(rp, rw, rh, listOf("ar"))
            return mapBack(ScriptMerge.merge(bestLines, arab), bestQ) to bestQ
        }
        // Single-script: merge with nothing, then map back to the original orientation.
        return mapBack(ScriptMerge.merge(bestLines, emptyList()), bestQ) to bestQ
    }
}
