/*
 * Produces the geometry-corrected raster for one page. It loads the page source through the view
 * model's renderer, perspective-warps it using the page's quad, curves and a focal value read from
 * the stored source file, then rotates it. Any failure gives null.
 */
package ma.solutions99.fieldscan.next.ui.enhance

import kotlinx.coroutines.CoroutineScope
import ma.solutions99.fieldscan.next.core.imaging.PerspectiveWarp
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.imaging.rotated
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.platform.ImageIo
import ma.solutions99.fieldscan.next.ui.AppViewModel

internal class GeometryBaseRaster(private var vm: AppViewModel, private var docId: String, private var page: Page) : suspend (CoroutineScope) -> Raster? {
    override suspend fun invoke(scope: CoroutineScope): Raster? {
        // runCatching turns any exception from loading, warping or rotating into a null result.
        return runCatching {
            // A missing source leaves the lambda early with null, so no warp is attempted.
            val base = (vm.renderer.source(docId, page, 1400) ?: return@runCatching null).let { ImageIo.toRaster(it) }
            // The warp runs before the rotation, so the quad is applied to the unrotated source.
            PerspectiveWarp.warp(base, page.quad, 900, ImageIo.focal35mm(vm.store.sourceFile(docId, page.source)), page.curves).rotated(page.rotation)
        }.getOrNull()
    }
}
