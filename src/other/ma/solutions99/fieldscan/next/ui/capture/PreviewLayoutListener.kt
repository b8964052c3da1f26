/*
 * Delays camera binding until the preview view is laid out: on the first layout change it detaches
 * itself and passes its stored inputs to bindCamera.
 */
package ma.solutions99.fieldscan.next.ui.capture

import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Holds everything bindCamera needs, so binding can run later from a layout callback.
 */
class PreviewLayoutListener(
    private val future: ListenableFuture<*>,
    private val capture: ImageCapture,
    private val analysis: ImageAnalysis,
    private val previewView: PreviewView,
    private val lifecycleOwner: LifecycleOwner,
    private val failed: MutableState<Boolean>,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // One-shot: bind the camera after the first layout pass.
        view.removeOnLayoutChangeListener(this)
        // Because the listener is removed first, a later layout change cannot bind the camera a
        // second time.
        bindCamera(future, capture, analysis, previewView, lifecycleOwner, failed)
    }
}
