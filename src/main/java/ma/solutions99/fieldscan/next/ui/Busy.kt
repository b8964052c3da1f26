package ma.solutions99.fieldscan.next.ui

/** Progress of a long-running task: a label with done/total counts. */
data class Busy(val label: String, val done: Int = 0, val total: Int = 0)
