/*
 * Permanently deletes one project by passing its id to the store's deleteForever.
 */
package ma.solutions99.fieldscan.next.ui

/** Permanently delete a project. */
internal class DeleteForeverTask(private val model: AppViewModel, private val id: String) {
    suspend operator fun invoke(): Unit {
        model.store.deleteForever(id)
    }
}
