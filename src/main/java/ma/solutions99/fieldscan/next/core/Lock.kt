package ma.solutions99.fieldscan.next.core

import java.util.concurrent.locks.ReentrantLock

/** lock()/unlock() lock backed by a `ReentrantLock`. */
class Lock {
    private val lock = ReentrantLock()

    /**
     * Reentrant: a thread may lock again, and it must unlock once per lock.
     */
    fun lock() {
        lock.lock()
    }

    fun unlock() {
        lock.unlock()
    }
}
