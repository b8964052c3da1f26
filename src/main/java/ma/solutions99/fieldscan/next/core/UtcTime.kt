/*
 * Converts epoch milliseconds to UTC calendar fields and prints them either as a four-digit-year
 * digit string or as an ASN.1 UTCTime. of floors the timestamp to whole seconds and days, then
 * maps the day count through 400-year eras to year, month and day.
 */
package ma.solutions99.fieldscan.next.core

/**
 * Proleptic-Gregorian UTC calendar fields for a timestamp, computed with the
 * days-to-civil-date conversion.
 */
class UtcTime(
    val year: Int, val month: Int, val day: Int,
    val hour: Int, val minute: Int, val second: Int,
) {
    /** "19700101000000" — four-digit year, then two digits per field. */
    fun compact(): String =
        year.toString().padStart(4, '0') + p2(month) + p2(day) +
            p2(hour) + p2(minute) + p2(second)

    /** "700101000000Z" — the ASN.1 UTCTime format (two-digit year). */
    fun asn1(): String =
        p2(year % 100) + p2(month) + p2(day) + p2(hour) + p2(minute) + p2(second) + "Z"

    private fun p2(v: Int) = v.toString().padStart(2, '0')

    companion object {
        fun of(epochMs: Long): UtcTime {
            val secs = floorDiv(epochMs, 1000L)
            val days = floorDiv(secs, 86_400L)
            val secOfDay = (secs - days * 86_400L).toInt()
            // Rebases day zero to the start of a March-based 400-year era, so February, with any
            // leap day, ends each counted year.
            val z = days + 719_468L
            val era = floorDiv(z, 146_097L)
            val doe = z - era * 146_097L
            val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val day = (doy - (153 * mp + 2) / 5 + 1).toInt()
            val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
            val year = (y + (if (month <= 2) 1 else 0)).toInt()
            return UtcTime(year, month, day, secOfDay / 3600, (secOfDay % 3600) / 60, secOfDay % 60)
        }

        // Rounds toward negative infinity: -1 ms gives -1 second, then day -1 at 23:59:59.
        private fun floorDiv(a: Long, b: Long): Long =
            if ((a % b != 0L) && ((a < 0) != (b < 0))) a / b - 1 else a / b
    }
}
