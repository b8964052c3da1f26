package ma.solutions99.fieldscan.next.core.learned

/**
 * Runs a corner-heatmap network on a preprocessed [INPUTxINPUT x 3] CHW
 * float tensor and returns the [4 x HEATxHEAT] float heatmap.
 */
fun interface HeatmapRunner {
    /** Returns the heatmap, or null when no result is produced. */
    fun run(input: FloatArray): FloatArray?
}
