package ma.solutions99.fieldscan.next.core.store

/** An entry that could not be read, with the reason why. */
data class Unreadable(val id: String, val reason: String)
