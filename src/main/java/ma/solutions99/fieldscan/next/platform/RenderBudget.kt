package ma.solutions99.fieldscan.next.platform

/** Working-resolution ceilings (source side, export side) for import
 *  preparation, scaled to the device's maximum heap size. */
object RenderBudget {
    /**
     * 480L shl 20 is 480 MiB; e.g. a 300 MiB heap gives 3,000 and 2,600.
     */
    fun sides(maxHeapBytes: Long): Pair<Int, Int> = when {
        maxHeapBytes >= 480L shl 20 -> RENDER_SOURCE_SIDE to EXPORT_MAX_SIDE
        maxHeapBytes >= 256L shl 20 -> 3_000 to 2_600
        else -> 2_400 to 2_000
    }
}
