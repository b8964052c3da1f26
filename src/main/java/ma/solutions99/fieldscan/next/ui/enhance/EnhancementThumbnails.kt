/*
 * Builds one preview ImageBitmap for each Enhancement entry from a single downscaled copy of the
 * raster. It returns them keyed by mode.
 */
package ma.solutions99.fieldscan.next.ui.enhance

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.imaging.Enhancer
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.imaging.downscaled
import ma.solutions99.fieldscan.next.platform.ImageIo

internal class EnhancementThumbnails(private var b: Raster) : suspend (CoroutineScope) -> Map<Enhancement, ImageBitmap> {
    override suspend fun invoke(scope: CoroutineScope): Map<Enhancement, ImageBitmap> {
        // Downscaling once before the loop means every mode is rendered from the same smaller
        // raster instead of the full one.
        val small = b.downscaled(150)
        // LinkedHashMap keeps insertion order, so the map iterates in Enhancement.entries
        // declaration order.
        val destination = LinkedHashMap<Enhancement, ImageBitmap>()
        for (mode in Enhancement.entries) {
            // Entries are distinct, so each put adds a new key and nothing is overwritten.
            destination.put(mode, Enhancer.apply(small, mode).let { ImageIo.toBitmap(it) }.asImageBitmap())
        }
        return destination
    }
}
