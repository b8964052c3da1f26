package ma.solutions99.fieldscan.next.core.store

/** A document whose schema this build cannot read. */
class UnsupportedSchemaException(val found: Int) :
    Exception("Document schema $found is newer than this app supports (1)")
