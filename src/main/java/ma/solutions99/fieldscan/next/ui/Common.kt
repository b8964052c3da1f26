/*
 * Compose helpers for showing captured pages. Two composables load a page bitmap on a background
 * dispatcher through the view model's renderer and yield null until it arrives or if loading
 * fails. PageThumb shows that processed bitmap, or a spinner while it is null. fitRect gives the
 * centred image rect that drawInk uses to map ink strokes onto the canvas.
 */
package ma.solutions99.fieldscan.next.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.Page
import kotlin.math.max
import kotlin.math.min

/**
 * renderKey(page) is one of the keys, so a change in it restarts the load; produceState keeps the
 * previous bitmap visible until the new one replaces it.
 */
@Composable
fun rememberProcessed(vm: AppViewModel, docId: String, page: Page, maxSide: Int): Bitmap? =
    produceState<Bitmap?>(null, docId, page.id, vm.renderer.renderKey(page), maxSide) {
        value = withContext(Dispatchers.Default) {
            // Any renderer exception becomes null, which callers cannot tell apart from still
            // loading.
            runCatching { vm.renderer.processed(docId, page, maxSide) }.getOrNull()
        }
    }.value

/**
 * Unlike rememberProcessed, renderKey is not a key here, so this reloads only when the document,
 * page id or size changes.
 */
@Composable
fun rememberSource(vm: AppViewModel, docId: String, page: Page, maxSide: Int): Bitmap? =
    produceState<Bitmap?>(null, docId, page.id, maxSide) {
        value = withContext(Dispatchers.Default) {
            runCatching { vm.renderer.source(docId, page, maxSide) }.getOrNull()
        }
    }.value

/** Captured page rendered as a thumbnail / preview (filters applied). */
@Composable
fun PageThumb(
    vm: AppViewModel,
    docId: String,
    page: Page,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    val bmp = rememberProcessed(vm, docId, page, 360)
    Box(modifier, contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // The spinner fills 30% of the box and stays while the bitmap is null, including after
            // a failed load.
            CircularProgressIndicator(Modifier.fillMaxSize(0.3f), strokeWidth = 2.dp)
        }
    }
}

/** Draw an [Ink] overlay inside [box] (an already-fitted image rect). */
fun DrawScope.drawInk(ink: Ink, box: Rect, color: Color) {
    // Width is 1.2% of the box width, floored at 1.5: a 300-wide box gives 3.6, a 100-wide box
    // gives 1.5.
    val stroke = Stroke(
        width = max(1.5f, (box.right - box.left) * 0.012f),
        cap = StrokeCap.Round, join = StrokeJoin.Round,
    )
    for (s in ink.strokes) {
        // Empty or single-point strokes are skipped because they form no segment.
        if (s.size <= 1) continue
        val path = Path()
        // Point coordinates are fractions of the box: x = 0.5 in a box with left 20 and width 200
        // maps to 120.
        path.moveTo(box.left + s[0].x.toFloat() * (box.right - box.left),
            box.top + s[0].y.toFloat() * (box.bottom - box.top))
        for (i in 1 until s.size) {
            path.lineTo(
                box.left + s[i].x.toFloat() * (box.right - box.left),
                box.top + s[i].y.toFloat() * (box.bottom - box.top),
            )
        }
        drawPath(path, color, style = stroke)
    }
}

/** Image rect fitted (contain) and centred inside a w×h canvas. */
fun fitRect(imgW: Int, imgH: Int, w: Float, h: Float): Rect {
    // Example: a 400×200 image in a 300×300 canvas gives s = min(0.75, 1.5) = 0.75, a 300×150
    // rect, offset (0, 75).
    val s = min(w / imgW, h / imgH)
    val dw = imgW * s; val dh = imgH * s
    return Rect(Offset((w - dw) / 2f, (h - dh) / 2f), Size(dw, dh))
}

@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
