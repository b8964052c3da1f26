/*
 * DocNamer turns OCR page text into a document type, a date, a reference and up to three suggested
 * file names. classify scores each line against per-type keyword lists, giving some lines extra
 * weight, and names a type only when one type clearly leads the others. suggest joins all pages
 * into one text and takes the first date and reference found in it. It then builds the names from
 * the chosen type's label in the requested language, with a generic document word as the last
 * candidate. unique then appends " (2)", " (3)" and so on until a name is not in the existing set.
 */
package ma.solutions99.fieldscan.next.core.ocr

/** Smart-name heuristics: weighted type classification + date/reference
 *  extraction + name suggestions. */
object DocNamer {

    enum class Type(val en: String, val fr: String, val ar: String) {
        INVOICE("Invoice", "Facture", "\u0641\u0627\u062a\u0648\u0631\u0629"), RECEIPT("Receipt", "Re\u00e7u", "\u0625\u064a\u0635\u0627\u0644"), CONTRACT("Contract", "Contrat", "\u0639\u0642\u062f"),
        SUMMONS("Summons", "Convocation", "\u0627\u0633\u062a\u062f\u0639\u0627\u0621"), LETTER("Letter", "Lettre", "\u0631\u0633\u0627\u0644\u0629"),
        REPORT("Report", "Rapport", "\u062a\u0642\u0631\u064a\u0631"), QUOTE("Quote", "Devis", "\u0639\u0631\u0636 \u0633\u0639\u0631"),
        CERTIFICATE("Certificate", "Attestation", "\u0634\u0647\u0627\u062f\u0629"), STATEMENT("Statement", "Relev\u00e9", "\u0643\u0634\u0641 \u062d\u0633\u0627\u0628"),
    }

    /**
     * type is null when no type clearly leads; confidence is the top score's share of the summed
     * scores; scores holds an entry for every Type, including those at zero.
     */
    data class Evidence(val type: Type?, val confidence: Double, val scores: Map<Type, Double>)

    fun classify(pages: List<OcrPageText>): Evidence {
        /**
         * Seeding every type with 0.0 keeps ranked[0] defined even for empty pages, which then
         * give confidence 0.0 and a null type.
         */
        val scores: MutableMap<Type, Double> = Type.values().associateWith { 0.0 }.toMutableMap()
        pages.forEachIndexed { pageIndex, page ->
            page.lines.forEachIndexed { lineIndex, rawLine ->
                val n = TextNorm.normalize(rawLine.text)
                // First-page header lines and short all-caps titles weigh more.
                val w = if (pageIndex == 0) run {
                    // Only page 0 gets extra weight: its first four lines score 3, as do 3 to 40
                    // character lines that contain a letter and are unchanged by uppercasing.
                    when {
                        lineIndex < 4 -> 3.0
                        rawLine.text.length in 3..40 && rawLine.text.uppercase() == rawLine.text && rawLine.text.any { it.isLetter() } -> 3.0
                        else -> 1.0
                    }
                } else 1.0
                // A keyword adds the line weight at most once per line, but several keywords of
                // one type on the same line each add it. A match needs a non-letter or the line
                // edge on both sides, so "tva" inside a longer word does not count.
                for ((type, words) in keywords) for (kw in words) {
                    val pat = "(^|[^\\p{L}])${Regex.escape(TextNorm.normalize(kw))}([^\\p{L}]|$)"
                    if (Regex(pat).containsMatchIn(n)) scores[type] = (scores[type] ?: 0.0) + w
                }
            }
        }
        /**
         * sortedByDescending is stable, so types with equal scores stay in declaration order.
         */
        val ranked = scores.entries.sortedByDescending { it.value }
        val top = ranked[0]; val second = ranked.getOrNull(1)?.value ?: 0.0
        val total = scores.values.sum()
        val confidence = if (total > 0) top.value / total else 0.0
        /**
         * A type needs a score of at least 3 and 1.6 times the runner-up. For example, 6 against 3
         * passes (6 ≥ 4.8), while 4 against 3 fails (4 < 4.8) and gives null.
         */
        val type = if (top.value >= 3 && top.value >= second * 1.6) top.key else null
        return Evidence(type, confidence, scores)
    }

    /** ISO-normalized first date found in the text (dd/mm/yyyy etc., month/day validated). */
    fun firstDate(text: String): String? {
        // An ISO date in the raw text wins and is returned as written.
        isoDate.find(text)?.let { return "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" }
        val n = TextNorm.normalize(text)
        // Only the first numeric match is checked, read as day then month. "5.3.2024" becomes
        // "2024-03-05", and if that match fails the day or month range the result is null.
        numericDate.find(n)?.let {
            val d = it.groupValues[1].toInt(); val mo = it.groupValues[2].toInt(); val y = it.groupValues[3]
            if (d in 1..31 && mo in 1..12) return "$y-${mo.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
        }
        return null
    }

    /** A reference number (invoice no. etc.) with a digit in it, else null. */
    fun reference(text: String): String? =
        refRx.find(text)?.groupValues?.get(1)?.takeIf { c -> c.any { it.isDigit() } }

    /**
     * Up to 3 suggested names in the app language, guaranteed unique within
     * [existing]. The last resort is a language-correct "Document <date>".
     */
    fun suggest(pages: List<OcrPageText>, lang: String, fallbackDate: String, existing: Set<String> = emptySet()): List<String> {
        val ev = classify(pages)
        val joined = pages.joinToString("\n") { it.text }
        val date = firstDate(joined)
        val ref = reference(joined)
        val typeLabel = ev.type?.let {
            when (lang) { "fr" -> it.fr; "ar" -> it.ar; else -> it.en }
        }
        // Candidate order is type+date, type+reference, type+fallback date (only when neither of
        // the first two exists), then the document word with the date or the fallback.
        val cands = mutableListOf<String>()
        if (typeLabel != null) {
            if (date != null) cands.add("$typeLabel $date")
            if (ref != null) cands.add("$typeLabel $ref")
            if (cands.isEmpty()) cands.add("$typeLabel $fallbackDate")
        }
        val docWord = when (lang) { "fr" -> "Document"; "ar" -> "\u0645\u0633\u062a\u0646\u062f"; else -> "Document" }
        cands.add("$docWord ${date ?: fallbackDate}")
        // Each kept name is cut to 60 characters and trimmed before being checked against
        // existing.
        return cands.distinct().take(3).map { c -> unique(c.take(60).trim(), existing) }
    }

    /**
     * With existing {"A", "A (2)"}, "A" becomes "A (3)".
     */
    fun unique(name: String, existing: Set<String>): String {
        if (name !in existing) return name
        var i = 2
        while ("$name ($i)" in existing) i++
        return "$name ($i)"
    }

    private val numericDate = Regex("\\b([0-3]?\\d)[/.-]([01]?\\d)[/.-]((?:19|20)\\d\\d)\\b")
    private val isoDate = Regex("\\b((?:19|20)\\d\\d)-([01]\\d)-([0-3]\\d)\\b")
    /**
     * Under (?i), the captured code is 3 to 16 characters of letters in either case, digits, '/'
     * or '-'. "Invoice #A-1024" yields "A-1024".
     */
    private val refRx = Regex(
        "(?i)(?:invoice|facture|n\u00b0|no\\.|n\u00ba|r[e\u00e9]f[e\u00e9]rence|r[e\u00e9]f\\.?)\\s*[:#]?\\s*([A-Z0-9][A-Z0-9/-]{2,15})"
    )

    /**
     * Keywords go through TextNorm.normalize, like the lines they are matched against, and
     * multi-word phrases must match as a whole.
     */
    private val keywords: Map<Type, List<String>> = mapOf(
        Type.INVOICE to listOf("invoice", "facture", "\u0641\u0627\u062a\u0648\u0631\u0629", "vat", "tva", "total ttc", "montant ht", "amount due", "invoice number", "numero de facture"),
        Type.RECEIPT to listOf("receipt", "recu", "ticket", "\u0625\u064a\u0635\u0627\u0644", "\u0648\u0635\u0644", "paid", "paye", "cash", "especes"),
        Type.CONTRACT to listOf("contract", "contrat", "\u0639\u0642\u062f", "agreement", "parties", "clause", "article", "signataires", "termination", "resiliation", "\u0627\u062a\u0641\u0627\u0642\u064a\u0629"),
        Type.SUMMONS to listOf("summons", "convocation", "\u0627\u0633\u062a\u062f\u0639\u0627\u0621", "convoque", "comparaitre", "audience", "tribunal", "hearing", "court", "\u0645\u062d\u0643\u0645\u0629"),
        Type.LETTER to listOf("dear", "madame", "monsieur", "sincerely", "cordialement", "salutations", "objet", "subject", "\u0627\u0644\u0633\u064a\u062f", "\u062a\u062d\u064a\u0629"),
        Type.REPORT to listOf("report", "rapport", "\u062a\u0642\u0631\u064a\u0631", "summary", "resume", "findings", "conclusion", "analysis", "analyse"),
        Type.QUOTE to listOf("quote", "quotation", "devis", "estimate", "\u0639\u0631\u0636 \u0633\u0639\u0631", "valid until", "valable"),
        Type.CERTIFICATE to listOf("certificate", "attestation", "certify", "certifie", "\u0634\u0647\u0627\u062f\u0629", "atteste"),
        Type.STATEMENT to listOf("statement", "releve", "balance", "solde", "\u0643\u0634\u0641", "account", "compte"),
    )
}
