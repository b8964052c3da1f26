package ma.solutions99.fieldscan.next.core.update

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs blocks strictly one at a time. */
class SingleFlight {
    private val mutex = Mutex()
    val running: Boolean get() = mutex.isLocked

    /** Waits for the in-flight run to finish, then runs [block]. */
    suspend fun run(block: suspend () -> Unit) {
        mutex.withLock { block() }
    }

    /** Runs [block] only if nothing else is running; returns false if skipped. */
    suspend fun tryRun(block: suspend () -> Unit): Boolean {
        // Fails at once rather than suspending when a run holds the lock.
        if (!mutex.tryLock()) return false
        // Unlocks even when block throws; the exception propagates instead of returning true.
        try { block() } finally { mutex.unlock() }
        return true
    }
}
