/*
 * Delays camera binding until the preview view has been laid out. On the first layout change it
 * removes itself as a listener, then hands all its captured objects and states to
 * bindCameraContent.
 */
package ma.solutions99.fieldscan.next.ui.capture

import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Removing the listener before binding makes sure binding happens once per attachment, even though
 * later layout passes fire this callback again.
 */
class CameraLayoutListener(private val future: ListenableFuture<ProcessCameraProvider>, private val analysis: ImageAnalysis, private val previewView: PreviewView, private val lifecycleOwner: LifecycleOwner, private val capture: ImageCapture, private val exclusive: Array<() -> Unit>, private val camera: MutableState<Camera?>, private val scope: DisposableEffectScope, private val failed: MutableState<Boolean>) : View.OnLayoutChangeListener { override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) { view.removeOnLayoutChangeListener(this)
                // The camera and failed states and the exclusive array are passed through
                // unchanged, so bindCameraContent decides how they are written.
                bindCameraContent(future, analysis, previewView, lifecycleOwner, capture, exclusive, camera, scope, failed) } }
