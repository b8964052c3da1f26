/*
 * Turns taps on the camera preview into metering requests. For each tap, it reports the current
 * wall-clock time to the metering policy and moves the focus ring to the tap position. It then
 * asks cameraContentMeterAt to meter at that point, passing along the page-focus time and quad
 * states.
 */
package ma.solutions99.fieldscan.next.ui.capture

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import ma.solutions99.fieldscan.next.core.capture.MeteringPolicy
import ma.solutions99.fieldscan.next.core.geometry.Quad

internal class CameraTapHandler(private val metering: MeteringPolicy, private val focusRing: MutableState<Offset?>, private val previewView: PreviewView, private val camera: MutableState<Camera?>, private val context: Context, private val pageFocusedAt: MutableState<Long>, private val pageFocusedQuad: MutableState<Quad?>) : PointerInputEventHandler { override suspend fun PointerInputScope.invoke() = detectTapGestures { pos -> metering.onUserTap(System.currentTimeMillis()); focusRing.value = pos
            // pos is in the pointer-input node's pixel coordinates. Its x and y go to
            // cameraContentMeterAt as plain floats, together with the preview view and the current
            // camera state.
            cameraContentMeterAt(previewView, camera, context, pageFocusedAt, pageFocusedQuad, pos.x, pos.y) } }
