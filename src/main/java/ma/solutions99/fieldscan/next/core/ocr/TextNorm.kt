package ma.solutions99.fieldscan.next.core.ocr

import ma.solutions99.fieldscan.next.core.nfd

/**
 * Text normalization — pure Kotlin, without Android. For Arabic:
 *
 *  - strip **bidi control marks** and **harakat / tatweel** (so `مكُد` matches `مكد`);
 *  - fold **أ إ آ ٱ → ا**, **ى → ي**, **ة → ه**, **ؤ → و**, **ئ → ي**;
 *  - map **Arabic-Indic digits → Western** (so `٠٦` matches `06`);
 *  - then lowercase-fold + accent-strip for Latin.
 *
 * Keep one normalizer between indexing and querying, otherwise a hit silently
 * vanishes.
 */
object TextNorm {
    private val arabicMarks = Regex("[\\u064B-\\u065F\\u0670\\u0640\\u06D6-\\u06ED]") // harakat+tatweel
    private val combining = Regex("\\p{M}+")

    fun normalize(s: String): String {
        // Bidi marks are removed first. They are neither letters nor digits, so if they remained,
        // tokens() would split a word at them.
        var t = s
            .replace(Regex("[\\u200E\\u200F\\u061C\\u202A-\\u202E\\u2066-\\u2069]"), "") // bidi marks
            .replace(arabicMarks, "")
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا') // hamza → alef
            .replace('ى', 'ي')
            .replace('ة', 'ه')
            .replace('ؤ', 'و').replace('ئ', 'ي')
        t = buildString(t.length) {
            for (c in t) {
                val cp = c.code
                when (cp) {
                    in 0x0660..0x0669 -> append(cp - 0x0660) // ٠-٩ → 0-9
                    in 0x06F0..0x06F9 -> append(cp - 0x06F0) // ۰-۹ → 0-9
                    else -> append(c)
                }
            }
        }
        // NFD splits accented Latin letters into base letter plus marks. Removing the marks turns
        // "é" into "e" before lowercasing.
        return nfd(t).replace(combining, "").lowercase()
    }

    fun tokens(s: String): List<String> =
        normalize(s).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}
