package ma.solutions99.fieldscan.next.core

import kotlin.math.PI

/** Runs [block] holding the lock, releasing it afterwards. */
inline fun <T> Lock.withLock(block: () -> T): T {
    lock()
    try {
        return block()
    } finally {
        unlock()
    }
}

/** `Math.pow` equivalent. */
fun powD(a: Double, b: Double): Double = Math.pow(a, b)

/** Fixed-point formatting, round-half-up on the magnitude. */
fun fmt(v: Double, decimals: Int): String {
    if (v.isNaN()) return "NaN"
    if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
    var f = 1.0
    repeat(decimals) { f *= 10.0 }
    // Rounds the magnitude half-up, e.g. 1.25 with 1 decimal gives 13 tenths, printed "1.3"; -1.25
    // gives "-1.3".
    val scaled = Math.floor(kotlin.math.abs(v) * f + 0.5)
    val intPart = Math.floor(scaled / f).toLong()
    val fracPart = (scaled - intPart * f).toLong()
    // 1 / v < 0 catches negative zero, so -0.0 with 2 decimals prints "-0.00".
    val neg = v < 0 || (v == 0.0 && 1 / v < 0)
    return buildString {
        if (neg) append('-')
        append(intPart)
        // padStart keeps leading zeros of the fraction: 5 hundredths becomes "05", as in "1.05".
        if (decimals > 0) append('.').append(fracPart.toString().padStart(decimals, '0'))
    }
}

fun fmt(v: Float, decimals: Int): String = fmt(v.toDouble(), decimals)

/** `%02X`-style uppercase hexadecimal (e.g. "1F"). */
fun hex(v: Int, width: Int): String =
    v.toUInt().toString(16).uppercase().padStart(width, '0')

/** One byte per UTF-16 unit, keeping its low 8 bits (ISO-8859-1 for Latin-1 text). */
fun latin1(s: String): ByteArray = ByteArray(s.length) { s[it].code.toByte() }

/** Unicode code points of [s], with UTF-16 surrogate pairs joined as in `String.codePoints()`. */
fun codePointsOf(s: String): IntArray {
    val out = ArrayList<Int>(s.length)
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
            // Example: D83D DE00 gives 0x10000 + (0x3D shl 10) + 0x200 = 0x1F600.
            out.add(0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00))
            i += 2
        } else {
            // An unpaired surrogate is kept as its own code unit.
            out.add(c.code); i++
        }
    }
    return out.toIntArray()
}

/** UTF-16 code units of a code point: 1 unit for BMP, a surrogate pair above it. */
fun utf16Units(cp: Int): List<Int> =
    if (cp < 0x10000) listOf(cp)
    else {
        // Splits the offset into two 10-bit halves, the inverse of the join in codePointsOf.
        val v = cp - 0x10000
        listOf(0xD800 + (v shr 10), 0xDC00 + (v and 0x3FF))
    }

/** `Character.isLetter` for BMP code points; code points above the BMP count as letters. */
fun isLetterCp(cp: Int): Boolean =
    if (cp < 0x10000) (cp.toChar()).isLetter() else true

/** Radians → degrees. */
fun deg(rad: Double): Double = rad * 180.0 / PI

/** Degrees → radians. */
fun rad(deg: Double): Double = deg * PI / 180.0
