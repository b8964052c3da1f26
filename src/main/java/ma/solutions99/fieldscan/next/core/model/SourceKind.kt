package ma.solutions99.fieldscan.next.core.model

/** Where a page input comes from. */
enum class SourceKind { CAMERA, IMAGE, PDF }
