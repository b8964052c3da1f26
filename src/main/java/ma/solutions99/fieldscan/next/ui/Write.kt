package ma.solutions99.fieldscan.next.ui

import java.util.concurrent.CancellationException

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Runs a write under the internal lock, showing [label] while it runs and reporting
 * a failure of [what]; afterwards the busy state is cleared and the data refreshed.
 */
internal fun AppViewModel.write(label: String?, what: String, block: suspend () -> Unit) {
    viewModelScope.launch {
        if (label != null) _busy.value = Busy(label)
        try {
            locked { block() }
        } catch (cause: CancellationException) {
            // Cancellation is not a failure: let it propagate without a message.
            throw cause
        } catch (cause: Exception) {
            // Falls back to the exception's class name when it has no message, e.g. "Export
            // failed: NullPointerException."
            say("$what failed: ${cause.message ?: cause.javaClass.simpleName}.")
        } finally {
            // Runs on success, failure and cancellation alike, so the busy label is cleared and
            // data refreshed every time.
            _busy.value = null
            refresh()
        }
    }
}
