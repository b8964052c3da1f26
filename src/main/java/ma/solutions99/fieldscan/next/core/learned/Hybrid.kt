package ma.solutions99.fieldscan.next.core.learned

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import ma.solutions99.fieldscan.next.core.imaging.Detection
import ma.solutions99.fieldscan.next.core.imaging.EdgeDetector
import ma.solutions99.fieldscan.next.core.imaging.Raster

/**
 * Live-path orchestration. The learned model runs in a single-thread
 * executor, with at most one inference in flight; a submit while the
 * previous inference is still running past its budget is skipped and
 * counted. Without a model result the edge detector runs on its own.
 */
object Hybrid {

    /**
     * Budget counted from submission time. Both the wait in detect and the stuck-skip rule in
     * submit use it.
     */
    const val MODEL_TIMEOUT_MS = 2000L

    private val lock = Any()
    /**
     * One daemon thread, so inferences run strictly one after another and a hung inference never
     * keeps the JVM from exiting.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fieldscan-model").apply { isDaemon = true }
    }
    /**
     * Volatile because idle reads it without taking the lock.
     */
    @Volatile private var inFlight: Task? = null

    @Volatile var submitted = 0; private set
    @Volatile var skippedStuck = 0; private set

    /** True when no inference is running. */
    val idle: Boolean get() = inFlight?.future?.isDone ?: true

    private class Task(val future: Future<LearnedProposal?>, val submittedAt: Long)

    /**
     * Edge detection, fed with the model proposal if it arrives within
     * [timeoutMs] of submission. Pass runner = null to skip the model.
     */
    fun detect(
        raster: Raster,
        runner: HeatmapRunner?,
        maxSide: Int = 640,
        timeoutMs: Long = MODEL_TIMEOUT_MS,
    ): Detection? {
        if (runner == null) return EdgeDetector.detect(raster, maxSide)
        val task = submit(raster, runner, timeoutMs) ?: return EdgeDetector.detect(raster, maxSide)
        // Waits for the model only until the submission deadline.
        return EdgeDetector.detectDeferred(raster, maxSide) {
            val deadline = task.submittedAt + timeoutMs
            // When the deadline has already passed, remaining is 0, so get returns only an already
            // finished result and otherwise times out at once.
            val remaining = maxOf(0L, deadline - System.currentTimeMillis())
            // Timeout, interruption and execution failure all become null, so the edge detector
            // runs without a proposal.
            val p = runCatching { task.future.get(remaining, TimeUnit.MILLISECONDS) }.getOrNull()
            listOfNotNull(p?.let { EdgeDetector.Proposal(it.quad, it.minPeak) })
        }
    }

    /** Null when skipped (previous inference still running past timeoutMs). */
    private fun submit(raster: Raster, runner: HeatmapRunner, timeoutMs: Long): Task? = synchronized(lock) {
        val prev = inFlight
        if (prev != null && !prev.future.isDone) {
            // Example: previous submitted at t=1000 with the 2000 ms budget, now t=2500, so this
            // waits up to 500 ms while holding the lock.
            val remaining = prev.submittedAt + timeoutMs - System.currentTimeMillis()
            if (remaining <= 0) {
                // Already stuck past the budget: count it so it is observable.
                ++skippedStuck
                return null
            }
            runCatching { prev.future.get(remaining, TimeUnit.MILLISECONDS) }
            // Still running after its whole budget, so no new task is queued behind it.
            if (!prev.future.isDone) { ++skippedStuck; return null }
        }
        val f = runCatching {
            pool.submit(Callable {
                // A throwing inference degrades to null.
                runCatching { LearnedCorners.propose(raster, runner) }.getOrNull()
            })
        }.getOrNull() ?: return null // executor rejected the task: fall back
        ++submitted
        // Timestamp taken after submit. The previous task is done, so the single thread starts
        // this one without waiting behind it.
        val task = Task(f, System.currentTimeMillis())
        inFlight = task
        task
    }

    /**
     * Runs the model synchronously on the calling thread, then runs
     * EdgeDetector with its proposal.
     */
    fun detectSequential(
        raster: Raster, runner: HeatmapRunner?, maxSide: Int = 640,
    ): Detection? {
        val proposal = runner?.let {
            runCatching { LearnedCorners.propose(raster, it) }.getOrNull()
        }
        return EdgeDetector.detect(
            raster, maxSide,
            listOfNotNull(proposal?.let { EdgeDetector.Proposal(it.quad, it.minPeak) }),
        )
    }
}
