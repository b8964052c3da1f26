package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import java.io.File
import ma.solutions99.fieldscan.next.core.imaging.Raster
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.core.model.PlacedStamp

/** Decoding stored images and moving pixels between Android bitmaps and the core's rasters. */
object ImageIo {
    /**
     * Decodes [file] with its long side at most [maxSide] and its EXIF orientation applied;
     * null when the file is not a readable image.
     */
    fun decodeOriented(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Power-of-two subsampling keeps a large photo from being decoded whole; the matrix below
        // makes the exact size.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val matrix = Matrix()
        val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1f) matrix.postScale(scale, scale)
        runCatching { ExifInterface(file) }.getOrNull()?.let { exif ->
            matrix.postRotate(exif.rotationDegrees.toFloat())
            if (exif.isFlipped) matrix.postScale(-1f, 1f)
        }
        if (matrix.isIdentity) return bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    }

    /** The EXIF 35 mm equivalent focal length, or null when the file has none. */
    fun focal35mm(file: File): Double? =
        runCatching { ExifInterface(file).getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0) }
            .getOrDefault(0).takeIf { it > 0 }?.toDouble()

    fun toRaster(bitmap: Bitmap): Raster {
        val raster = Raster(bitmap.width, bitmap.height)
        bitmap.getPixels(raster.pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return raster
    }

    fun toBitmap(raster: Raster): Bitmap =
        Bitmap.createBitmap(raster.pixels, raster.width, raster.height, Bitmap.Config.ARGB_8888)

    /** Draws [art] into the stamp's frame on a [w]x[h] page. */
    fun drawStamp(canvas: Canvas, art: Bitmap, stamp: PlacedStamp, w: Int, h: Int) {
        val frame = stamp.frame
        val fw = (frame.width * w).toFloat()
        val fh = (fw / frame.aspect).toFloat()
        // Art scaled to the frame about its center, turned by the frame's rotation (clockwise, y
        // down, as OverlayFrame.toPage), then moved to the frame's center on the page.
        val matrix = Matrix().apply {
            setScale(fw / art.width, fh / art.height)
            postTranslate(-fw / 2f, -fh / 2f)
            postRotate(frame.rotation.toFloat())
            postTranslate((frame.cx * w).toFloat(), (frame.cy * h).toFloat())
        }
        canvas.drawBitmap(art, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /** Line width in points of a signature placed on an image [placedWidthPt] wide. */
    fun strokeWidth(signature: PlacedSignature, placedWidthPt: Float): Float =
        maxOf(1f, (signature.width * placedWidthPt * 0.012 * signature.thickness).toFloat())

    /**
     * The signature's strokes in page points (y down) on an image of [w]x[h] points placed at
     * ([ox], [oy]); strokes of fewer than two points draw nothing and are left out.
     */
    fun signatureStrokes(signature: PlacedSignature, w: Float, h: Float, ox: Float, oy: Float): List<List<Pair<Float, Float>>> {
        val frame = signature.frame
        return signature.ink.strokes.filter { it.size > 1 }.map { stroke ->
            stroke.map { p ->
                val q = frame.toPage(p.x, p.y, w.toDouble(), h.toDouble())
                (ox + q.x.toFloat()) to (oy + q.y.toFloat())
            }
        }
    }
}
