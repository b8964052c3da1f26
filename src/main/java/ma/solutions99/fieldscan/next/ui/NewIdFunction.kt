/*
 * Wraps the store's newId call as a plain () -> String function value.
 */
package ma.solutions99.fieldscan.next.ui

import ma.solutions99.fieldscan.next.core.store.DocumentStore

internal class NewIdFunction(private val store: DocumentStore) : () -> String {
    override fun invoke(): String = store.newId()
}
