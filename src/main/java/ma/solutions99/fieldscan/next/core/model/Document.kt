/*
 * Immutable document record; pages default to empty, and a non-null trashedAt timestamp marks it
 * trashed.
 */
package ma.solutions99.fieldscan.next.core.model

data class Document(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pages: List<Page> = emptyList(),
    val draft: Boolean = false,
    val trashedAt: Long? = null,
) {
    val inTrash: Boolean get() = trashedAt != null
}
