/*
 * Lists the paper choices for export, each with a display label.
 */
package ma.solutions99.fieldscan.next.platform

enum class PaperSize(val label: String) { FIT("Fit to page"), A4("A4"), LETTER("Letter") }
