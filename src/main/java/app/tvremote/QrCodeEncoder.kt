/*
 * Turns a string into a QR code bitmap with ZXing by copying each matrix cell into one pixel.
 * Returns null when encoding throws.
 */
package app.tvremote

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.util.HashMap

object QrCodeEncoder {
    @JvmStatic
    fun createQrBitmap(content: String, width: Int, height: Int): Bitmap? {
        val writer = QRCodeWriter()
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "utf-8"
        try {
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // The buffer is row-major, so pixel (x, y) sits at y * width + x. For example, (3, 2)
            // at width 100 lands at index 203.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // A set cell becomes 0 (black), and a clear cell becomes -1 (all bits set),
                    // which is white in RGB_565.
                    pixels[y * width + x] = if (bitMatrix[x, y]) 0 else -1
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }
}
