/*
 * Adapts OutputStream callers to the PDF and DOCX writers by wrapping the stream with asByteSink
 * and passing other arguments through unchanged.
 */
package ma.solutions99.fieldscan.next.core

import ma.solutions99.fieldscan.next.core.export.DocxWriter
import ma.solutions99.fieldscan.next.core.ocr.OcrPageText
import ma.solutions99.fieldscan.next.core.pdf.PdfStreamWriter

// OutputStream overloads of the ByteSink-based writers.
fun PdfStreamWriter(out: java.io.OutputStream, signerName: String? = null) =
    PdfStreamWriter(out.asByteSink(), signerName)

/**
 * Whatever DocxWriter.write returns is returned as is, with pages kept in list order.
 */
fun writeDocx(pages: List<OcrPageText>, out: java.io.OutputStream, title: String) =
    DocxWriter.write(pages, out.asByteSink(), title)
