/*
 * Accumulates bytes in an array that grows on demand. size counts the bytes written so far, and
 * toByteArray returns a copy trimmed to that count.
 */
package ma.solutions99.fieldscan.next.core

/** Growable byte accumulator. */
class Bytes(initial: Int = 256) {
    private var buf = ByteArray(initial)
    var size = 0
        private set

    fun write(b: Int) {
        ensure(1); buf[size++] = b.toByte()
    }

    fun write(b: ByteArray, off: Int = 0, len: Int = b.size) {
        ensure(len); b.copyInto(buf, size, off, off + len); size += len
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)

    private fun ensure(n: Int) {
        // Grows to double the capacity or to exactly the needed size, whichever is larger: with
        // 256 bytes full and a 300-byte write, the new capacity is 556.
        if (size + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + n))
    }
}
