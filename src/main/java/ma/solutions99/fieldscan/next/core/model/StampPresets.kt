package ma.solutions99.fieldscan.next.core.model

import java.util.Locale
import ma.solutions99.fieldscan.next.core.mediumDate
import ma.solutions99.fieldscan.next.core.nowMs

/**
 * Built-in document stamps:
 *  - the wording lists hold one label per [Kind] for each stamp language
 *    (en/fr/ar);
 *  - stamp text is uppercased, and dates render through [mediumDate] for the
 *    stamp's language tag (`ar` → `ar-MA`, bidi marks removed and the text
 *    wrapped in a left-to-right isolate).
 */
object StampPresets {

    /**
     * AR formats dates with "ar-MA". defaultLang maps UI code "ar" here.
     */
    enum class Lang(val tag: String) { EN("en"), FR("fr"), AR("ar-MA") }

    enum class Kind { CONFIDENTIAL, APPROVED, TO_REVIEW, DRAFT, RECEIVED, REJECTED, PAID, COPY, URGENT }

    /** Labels per language, in [Kind] order. */
    private val text: Map<Lang, List<String>> = mapOf(
        Lang.EN to listOf("Confidential", "Approved", "To review", "Draft", "Received", "Rejected", "Paid", "Copy", "Urgent"),
        Lang.FR to listOf("Confidentiel", "Approuv\u00e9", "\u00c0 revoir", "Brouillon", "Re\u00e7u", "Rejet\u00e9", "Pay\u00e9", "Copie", "Urgent"),
        Lang.AR to listOf("\u0633\u0631\u064a", "\u0645\u0648\u0627\u0641\u0642 \u0639\u0644\u064a\u0647", "\u0644\u0644\u0645\u0631\u0627\u062c\u0639\u0629", "\u0645\u0633\u0648\u062f\u0629", "\u062a\u0645 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645", "\u0645\u0631\u0641\u0648\u0636", "\u0645\u062f\u0641\u0648\u0639", "\u0646\u0633\u062e\u0629", "\u0639\u0627\u062c\u0644"),
    )

    /**
     * Lookup is by ordinal, so every list must keep [Kind] declaration order with nine entries. A
     * language missing from the map throws from getValue.
     */
    fun label(kind: Kind, lang: Lang): String = text.getValue(lang)[kind.ordinal]

    /** The stamp's printed text — uppercased. */
    fun stampText(kind: Kind, lang: Lang): String = label(kind, lang).uppercase(Locale.ROOT)

    /**
     * Medium date for the stamp language. For `ar` the RLM/LRM/ALM marks are
     * removed and the date is wrapped in a left-to-right isolate.
     */
    fun date(lang: Lang, atMs: Long = nowMs()): String {
        val d = mediumDate(lang.tag, atMs)
        if (lang != Lang.AR) return d
        // Strips RLM, LRM and ALM, then wraps the date in LRI…PDI so it reads left to right inside
        // Arabic stamp text.
        return "\u2066" + d.filterNot { it == '\u200F' || it == '\u200E' || it == '\u061C' } + "\u2069"
    }

    /** Stamp language for a UI language code; English unless `fr` or `ar`. */
    fun defaultLang(language: String): Lang = when (language) {
        "fr" -> Lang.FR
        "ar" -> Lang.AR
        else -> Lang.EN
    }
}
