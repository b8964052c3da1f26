package ma.solutions99.fieldscan.next.platform

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import ma.solutions99.fieldscan.next.core.imaging.Detection
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.learned.HeatmapRunner
import ma.solutions99.fieldscan.next.core.learned.Hybrid

/**
 * ONNX Runtime wrapper around the bundled DocAligner model. Loads lazily, once,
 * and degrades to "unavailable" on any failure so the detector keeps working on
 * the geometric path. Outputs are copied out per call so each call only holds
 * its own transient native buffers.
 */
class LearnedModel(private val context: Context) : HeatmapRunner {

    @Volatile var available: Boolean = false
        private set

    /**
     * Once set, this stays true for the life of the instance: run never retries loading or
     * inference.
     */
    @Volatile private var failed = false

    /** Wall-clock ms of the most recent successful inference, for diagnostics. */
    @Volatile var lastInferenceMs: Double = 0.0
        private set

    private val env: OrtEnvironment? by lazy {
        runCatching { OrtEnvironment.getEnvironment() }.getOrNull()
    }

    /**
     * Built on the first run call. A failure is cached as null by lazy, so the asset is read at
     * most once.
     */
    private val session: OrtSession? by lazy {
        try {
            val bytes = context.assets.open(ASSET).use { it.readBytes() }
            val options = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
            // A null environment throws here and takes the same unavailable path as a missing
            // asset.
            val s = env!!.createSession(bytes, options)
            available = true
            Log.i(TAG, "model loaded ${bytes.size} bytes")
            s
        } catch (t: Throwable) {
            failed = true
            Log.w(TAG, "model unavailable, geometric fallback: ${t.message}")
            null
        }
    }

    /** Runs the model on a 1x3x256x256 input; returns the first output as floats or null. */
    override fun run(input: FloatArray): FloatArray? {
        if (failed) return null
        val s = session ?: return null
        return try {
            val t0 = System.nanoTime()
            // The input must hold exactly 3 * 256 * 256 = 196608 floats to match this fixed shape.
            val out = OnnxTensor.createTensor(
                env, FloatBuffer.wrap(input), longArrayOf(1, 3, 256, 256),
            ).use { tensor ->
                s.run(mapOf("img" to tensor)).use { result ->
                    val t = result.get(0) as OnnxTensor
                    val floatBuffer = t.floatBuffer
                    // Copied into a fresh array because the tensor and result are closed when
                    // these use blocks exit.
                    FloatArray(floatBuffer.remaining()).also { floatBuffer.get(it) }
                }
            }
            lastInferenceMs = (System.nanoTime() - t0) / 1e6
            out
        } catch (t: Throwable) {
            // One failed inference disables the model for all later calls.
            failed = true
            Log.w(TAG, "inference failed, geometric fallback: ${t.message}")
            null
        }
    }

    /** Detects the document corners: learned when available, geometric otherwise. */
    fun detect(raster: Raster, maxSide: Int = 640): Detection? = Companion.detect(raster, this, maxSide)

    companion object {
        const val TAG = "FieldScanModel"
        const val ASSET = "models/docaligner_lcnet100_h_e_bifpn_256_fp32.onnx"

        fun detect(raster: Raster, runner: HeatmapRunner?, maxSide: Int = 640): Detection? =
            Hybrid.detect(raster, runner, maxSide)
    }
}
