/*
 * Minimal target for writing byte ranges; flush does nothing unless overridden.
 */
package ma.solutions99.fieldscan.next.core

/** Output byte sink. */
interface ByteSink {
    fun write(b: ByteArray, off: Int = 0, len: Int = b.size)
    fun flush() {}
}
