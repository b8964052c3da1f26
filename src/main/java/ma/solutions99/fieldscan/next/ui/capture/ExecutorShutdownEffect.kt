/*
 * Stops the analysis executor when its disposable effect ends; queued tasks still run, new ones
 * are rejected.
 */
package ma.solutions99.fieldscan.next.ui.capture

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class ExecutorShutdownEffect(private val analysisExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() { analysisExecutor.shutdown() }
}
