/*
 * Shuts down the analysis executor on disposal; queued tasks may finish, but new submissions are
 * rejected.
 */
package ma.solutions99.fieldscan.next.ui.capture

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class CameraExecutorDisposable(private val analysisExecutor: ExecutorService) : DisposableEffectResult { override fun dispose() { analysisExecutor.shutdown() } }
