package ma.solutions99.fieldscan.next.ui.capture

/** Capture tuning values; the switches are @Volatile for safe cross-thread reads. */
internal object CaptureTuning {
    const val SETTLE_MS = 700L

    const val MIN_SHARPNESS = 30.0

    /**
     * When true, the logged mode is latency, whatever exclusiveStill holds.
     */
    @Volatile var latencyMode: Boolean = false

    /** Only reported as the capture mode when [latencyMode] is false. */
    @Volatile var exclusiveStill: Boolean = false

    const val MAX_AUTO_ABORTS: Int = 3
}
