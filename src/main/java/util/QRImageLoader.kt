/*
 * Renders text as a 300 by 300 QR code, writes it as a PNG into the app cache directory, then
 * shows that file in an ImageView. The encoding and file writing run on the IO dispatcher, and
 * Glide loads the finished file back in the launching scope.
 */
package util

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.tvremote.QrCodeEncoder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import files.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object QRImageLoader {
    /**
     * 生成 text 的二维码图片，存为缓存目录下的 fileName（useCache 且文件已存在时直接用），再显示到
     * imageView 上。
     */
    fun loadQRImage(text: String, useCache: Boolean, imageView: ImageView, fileName: String) {
        // Using the application context keeps the IO block from holding the view's activity.
        val context = imageView.context.applicationContext
        // Tied to the view's owner (the fragment's view), so nothing loads into a destroyed page.
        val scope = ViewTreeLifecycleOwner.get(imageView)?.lifecycleScope ?: MainScope()
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                val target = File(FileUtils.getAppCacheDir(context), fileName)
                // With useCache, an existing file is shown as it is, even if it was made from
                // other text; without useCache, the file is always rewritten.
                if (useCache && target.exists()) return@withContext target
                // When the encoder returns null, nothing is written and the view keeps its old
                // image.
                val bitmap = QrCodeEncoder.createQrBitmap(text, 300, 300) ?: return@withContext null
                target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                target
            } ?: return@launch
            // The same file name is rewritten with new codes, so Glide's memory and disk caches
            // are skipped; otherwise an older image could be shown for that path.
            Glide.with(imageView)
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView)
        }
    }
}
