/*
 * Tears down a camera session when its Compose DisposableEffect leaves composition. It marks the
 * shared flag as disposed, cancels pending shot settling, detaches the image analyzer and unbinds
 * every camera use case, in that order.
 */
package ma.solutions99.fieldscan.next.ui.capture

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean
import ma.solutions99.fieldscan.next.core.capture.ShotSettler

class CameraDisposable(private val disposedFlag: AtomicBoolean, private val settler: ShotSettler, private val analysis: ImageAnalysis, private val scope: DisposableEffectScope, private val future: ListenableFuture<ProcessCameraProvider>) : DisposableEffectResult { override fun dispose() { disposedFlag.set(true)
                // The flag is an AtomicBoolean shared with other holders, so work on other threads
                // sees the change right away.
                settler.cancel()
                analysis.clearAnalyzer()
                // future.get() waits for the provider. runCatching swallows any exception from get
                // or unbindAll, so dispose itself never throws.
                scope.runCatching { future.get().unbindAll() } } }
