package ma.solutions99.fieldscan.next.ui

/** Stamps the given documents with the current time as their trash time. */
internal fun AppViewModel.trash(ids: Collection<String>) {
    // Read once so every document in the batch gets the same trashedAt.
    val now = System.currentTimeMillis()
    ids.forEach { id -> mutate(id) { it.copy(trashedAt = now) } }
}
