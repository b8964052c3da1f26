package ma.solutions99.fieldscan.next.platform

// Imaging pipeline constants, kept in one place.

// Working resolution on the long edge for import preparation: raster imports
// and rendered PDF pages are bounded to this size.
const val RENDER_SOURCE_SIDE = 4_224

// Export masters: A4 long edge at 300 DPI.
const val EXPORT_DPI = 300f
/**
 * 297 mm is 11.69 in; at 300 DPI that rounds to 3,508 px.
 */
const val EXPORT_MAX_SIDE = 3_508

// JPEG quality for exported page masters.
const val EXPORT_JPEG_QUALITY = 92

// Input size ceilings.
const val MAX_PDF_BYTES = 300L * 1024 * 1024
const val MAX_IMAGE_BYTES = 200L * 1024 * 1024
