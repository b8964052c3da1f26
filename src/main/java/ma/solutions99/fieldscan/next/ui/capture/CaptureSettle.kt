package ma.solutions99.fieldscan.next.ui.capture

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.capture.CaptureHint
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.imaging.rotated

/**
 * Logs which JPEG outputs this camera advertises next to the resolution [capture] is bound with.
 *
 * `max_jpeg` is the largest advertised JPEG output, `highres_jpeg` the largest high-resolution JPEG
 * output when present. `chosen`, `crop` and `rot` come from the capture's resolution info. Any failure
 * is logged as a warning.
 */
internal fun logStillCapabilities(cam: Camera, capture: ImageCapture) {
    // Diagnostics only: any exception from the characteristic or resolution lookups is logged as a
    // warning and never reaches the caller.
    runCatching {
        val camera2 = Camera2CameraInfo.from(cam.cameraInfo)
        val map =
            camera2.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Picks the largest size by pixel area, computed in Long; it is null when the map is
        // absent or lists no JPEG size.
        val maxJpeg = map?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width.toLong() * it.height }
        val highResJpeg = map?.getHighResolutionOutputSizes(ImageFormat.JPEG)
            ?.maxByOrNull { it.width.toLong() * it.height }
        val level =
            camera2.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        // This is null until the use case is bound, so chosen, crop and rot are then logged as
        // null.
        val chosen = capture.resolutionInfo
        Log.i(
            "FieldScanCapture",
            "still_caps camera_id=${camera2.cameraId} chosen=${chosen?.resolution} crop=${chosen?.cropRect} " +
                "rot=${chosen?.rotationDegrees} max_jpeg=$maxJpeg highres_jpeg=$highResJpeg hw_level=$level " +
                "mode=${if (CaptureTuning.latencyMode) "latency" else if (CaptureTuning.exclusiveStill) "exclusive" else "quality"}",
        )
    }.onFailure { t -> Log.w("FieldScanCapture", "still_caps unavailable", t) }
}

@Composable
internal fun hintText(hint: CaptureHint, auto: Boolean): String =
    stringResource(
        when (hint) {
            CaptureHint.SEARCHING -> R.string.hint_searching
            CaptureHint.HOLD_STEADY -> R.string.hint_hold_steady
            CaptureHint.TOO_BLURRY -> R.string.hint_too_blurry
            CaptureHint.CAPTURE -> if (auto) R.string.hint_capturing else R.string.hint_tap_shutter
            CaptureHint.CAPTURING -> R.string.hint_saving
            CaptureHint.MOVE_TO_NEXT_PAGE -> R.string.hint_next_page
        }
    )

/**
 * Reads plane 0 of an RGBA frame (`pixelStride` bytes per pixel, R, G, B first) inside
 * [ImageProxy.getCropRect] into opaque ARGB pixels and returns it as an upright [Raster].
 */
internal fun ImageProxy.toUprightRaster(): Raster {
    val plane = planes[0]
    val buffer = plane.buffer
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    val crop = cropRect
    val width = crop.width()
    val height = crop.height()
    val raster = Raster(width, height)
    val row = ByteArray(rowStride)
    var out = 0
    for (y in 0 until height) {
        // Seek to each row by rowStride, since rows may carry padding beyond width times
        // pixelStride.
        buffer.position((crop.top + y) * rowStride)
        // The last row can be shorter than rowStride, so copy only what remains instead of reading
        // past the buffer end.
        buffer.get(row, 0, minOf(rowStride, buffer.remaining()))
        var base = crop.left * pixelStride
        for (x in 0 until width) {
            val r = row[base].toInt() and 0xFF
            val g = row[base + 1].toInt() and 0xFF
            val b = row[base + 2].toInt() and 0xFF
            // Alpha is forced opaque and any fourth byte is ignored: r=0x12, g=0x34, b=0x56 gives
            // 0xFF123456.
            raster.pixels[out++] = (0xFF000000.toInt() or (r shl 16) or (g shl 8) or b)
            base += pixelStride
        }
    }
    // Rotate by the frame's reported rotation so the raster is upright.
    return raster.rotated(imageInfo.rotationDegrees / 90)
}
