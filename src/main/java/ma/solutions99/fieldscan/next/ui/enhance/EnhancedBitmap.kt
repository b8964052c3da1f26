/*
 * Runs one raster through Enhancer using the enhancement and adjustments held in two Compose
 * states, then converts the result into an ImageBitmap for display. It is a suspend function
 * object that takes a CoroutineScope.
 */
package ma.solutions99.fieldscan.next.ui.enhance

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.imaging.Enhancer
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.platform.ImageIo

internal class EnhancedBitmap(private var b: Raster, private var look: MutableState<Enhancement>, private var adj: MutableState<Adjustments>) : suspend (CoroutineScope) -> ImageBitmap {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap {
        // Both states are read when invoke runs, not when the object is built, so each run uses
        // the current look and adjustments.
        return ImageIo.toBitmap(Enhancer.apply(b, look.value, adj.value)).asImageBitmap()
    }
}
