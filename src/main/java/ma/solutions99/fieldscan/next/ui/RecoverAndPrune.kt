package ma.solutions99.fieldscan.next.ui

import kotlinx.coroutines.CoroutineScope
import ma.solutions99.fieldscan.next.core.store.ExportRetention

/** Recover the store, prune old exports and reload the signatures. */
internal class RecoverAndPrune(private val model: AppViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        // Reloaded last so the published signatures come from the recovered store.
        model.store.recover()
        ExportRetention.prune(model.exportRoot, System.currentTimeMillis())
        model._signatures.value = model.store.signatures()
    }
}
