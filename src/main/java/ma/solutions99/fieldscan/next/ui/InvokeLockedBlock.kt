package ma.solutions99.fieldscan.next.ui

import kotlinx.coroutines.CoroutineScope

/** Runs [block] and returns its result. */
internal suspend inline fun <T> CoroutineScope.invokeLockedBlock(crossinline block: suspend () -> T): T {
    // Runs block directly in the calling coroutine; the receiver scope is not used.
    return block()
}
