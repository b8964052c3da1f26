/*
 * Builds a preview of the cropped page. The raster is warped by the current quad and curves,
 * rotated by the current rotation, and converted to a Compose ImageBitmap.
 */
package ma.solutions99.fieldscan.next.ui.crop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.imaging.PerspectiveWarp
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.imaging.rotated
import ma.solutions99.fieldscan.next.platform.ImageIo

internal fun warpCropPreview(
    raster: Raster,
    curves: EdgeCurves,
    quad: MutableState<Quad>,
    rotation: MutableIntState,
): ImageBitmap? =
    runCatching {
        ImageIo.toBitmap(
            PerspectiveWarp.warp(raster, cropEditorQuad(quad), 700, curves = curves).rotated(cropEditorRotation(rotation)),
        ).asImageBitmap()
    }.getOrNull()
