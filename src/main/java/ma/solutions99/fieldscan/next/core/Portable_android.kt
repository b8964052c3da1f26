/*
 * Supplies JVM-backed helpers: wall-clock milliseconds, NFD Unicode normalization, locale
 * medium-style date text, and an adapter that exposes an OutputStream as a ByteSink.
 */
package ma.solutions99.fieldscan.next.core

fun nowMs(): Long = System.currentTimeMillis()

fun nfd(s: String): String =
    java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)

/**
 * The text uses the JVM default time zone, because the DateFormat is never given one.
 */
fun mediumDate(languageTag: String, epochMs: Long): String =
    java.text.DateFormat.getDateInstance(
        java.text.DateFormat.MEDIUM, java.util.Locale.forLanguageTag(languageTag),
    ).format(java.util.Date(epochMs))

/** Bridge a JVM/Android [java.io.OutputStream] into the portable [ByteSink]. */
fun java.io.OutputStream.asByteSink(): ByteSink = object : ByteSink {
    override fun write(b: ByteArray, off: Int, len: Int) = this@asByteSink.write(b, off, len)
    override fun flush() = this@asByteSink.flush()
}
