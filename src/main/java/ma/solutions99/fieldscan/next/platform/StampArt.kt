/*
 * Produces stamp art as PNG bytes with its width and height, either from an image picked through a
 * ContentResolver or by drawing text lines into a framed bitmap. Both routes end in png, which
 * compresses the bitmap and then recycles it, so only the bytes outlive the call.
 */
package ma.solutions99.fieldscan.next.platform

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/** Stamp art as PNG bytes with its pixel size. */
object StampArt {
    /** A picked image as a PNG stamp. */
    fun importPng(resolver: ContentResolver, uri: Uri): Triple<ByteArray, Int, Int> {
        // A missing stream and undecodable data both end in the same error.
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: error("The image could not be read")
        return png(bitmap)
    }

    /** [lines] centred in [color] inside a rounded frame of the same color, on a transparent ground. */
    fun textStamp(lines: List<String>, color: Int): Triple<ByteArray, Int, Int> {
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = 72f
            typeface = Typeface.DEFAULT_BOLD
        }
        val pad = 40f
        // Width is the widest line at 72 px bold plus 40 px on each side, rounded up, so a 300 px
        // line gives 380; an empty list makes maxOf throw.
        val width = ceil(lines.maxOf { text.measureText(it) } + 2 * pad).toInt()
        val height = ceil(lines.size * text.fontSpacing + 2 * pad).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 8f
        }
        // The frame is inset by 4 px, half the 8 px stroke, so the border is not clipped at the
        // bitmap edges.
        canvas.drawRoundRect(RectF(4f, 4f, width - 4f, height - 4f), 16f, 16f, border)
        // Line i's baseline is pad minus the negative ascent plus i line spacings, so the first
        // line's top sits at the padding.
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, (width - text.measureText(line)) / 2f, pad - text.ascent() + i * text.fontSpacing, text)
        }
        return png(bitmap)
    }

    private fun png(bitmap: Bitmap): Triple<ByteArray, Int, Int> {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // Width and height are read into the Triple before the bitmap is recycled.
        return Triple(out.toByteArray(), bitmap.width, bitmap.height).also { bitmap.recycle() }
    }
}
