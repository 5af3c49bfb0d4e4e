/*
 * Reads an image file twice: a bounds-only decode gets its size without allocating pixels, and a
 * second decode uses the sample size worked out between them; a file whose size cannot be read
 * gives null before any pixels are decoded.
 */
package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object ImageDecoder {
    /**
     * Decodes the image file scaled down by a power of two so it still covers
     * [reqWidth] x [reqHeight]; null when it cannot be decoded.
     */
    fun decodeFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Example: 4000x3000 asked for 1000x700 doubles to 2, then to 4 (1000x750 still covers the
        // request), and stops before 8, which would give 500x375.
        while (bounds.outWidth / (sampleSize * 2) >= reqWidth &&
            bounds.outHeight / (sampleSize * 2) >= reqHeight
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(path, options)
    }
}
