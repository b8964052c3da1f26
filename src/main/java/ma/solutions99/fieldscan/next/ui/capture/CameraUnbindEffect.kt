/*
 * Releases camera resources when a disposable effect ends: clears the frame analyzer, then unbinds
 * all use cases.
 */
package ma.solutions99.fieldscan.next.ui.capture

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

class CameraUnbindEffect(
    private val analysis: ImageAnalysis,
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<*>,
) : DisposableEffectResult {
    override fun dispose() {
        analysis.clearAnalyzer()
        // get() blocks until the provider resolves; any exception, including a failed cast, is
        // swallowed.
        runCatching { (future.get() as ProcessCameraProvider).unbindAll() }
    }
}
