package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import ma.solutions99.fieldscan.next.core.model.SignatureAsset
import ma.solutions99.fieldscan.next.ui.drawInk

/**
 * Draws the ink of a saved signature as large as fits the canvas while
 * keeping its aspect ratio, centered.
 */
internal class SignatureInkDrawer(
    private val asset: SignatureAsset,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Width is capped by the canvas width and by height times aspect. For a 300x100 canvas
        // with aspect 2, width is 200, height 100, and left offset 50.
        val fit = minOf(canvas.size.width, (canvas.size.height * asset.ink.aspect.toFloat()))
        val renderHeight = fit / asset.ink.aspect.toFloat()
        val area = Rect(
            offset = Offset(((canvas.size.width - fit) / 2f), ((canvas.size.height - renderHeight) / 2f)),
            size = Size(fit, renderHeight),
        )
        canvas.drawInk(asset.ink, area, InkBlue)
    }
}
