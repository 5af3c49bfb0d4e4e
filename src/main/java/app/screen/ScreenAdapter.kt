/*
 * Lazily created singleton holding the design width that layouts scale against, plus a helper that
 * turns a pixel size into a physical diagonal in inches.
 */
package app.screen

import kotlin.math.sqrt
import org.dravenex.szmjtv.MyApp

/**
 * 屏幕适配的设置：界面按设计宽度（默认 1280）排版，见 utils.ScreenUtils
 */
class ScreenAdapter private constructor() {

    private var width = DEFAULT_DESIGN_WIDTH

    val designWidth: Float
        get() = width

    fun setDesignWidth(designWidth: Float) {
        width = designWidth
    }

    fun release() {
        instance = null
    }

    companion object {
        private const val DEFAULT_DESIGN_WIDTH = 1280f

        @Volatile
        private var instance: ScreenAdapter? = null

        /**
         * release() clears the instance, so the next call builds a new one back at 1280.
         */
        fun getInstance(): ScreenAdapter =
            instance ?: synchronized(this) {
                instance ?: ScreenAdapter().also { instance = it }
            }

        /**
         * 按本机屏幕的物理像素密度，算出 widthPx x heightPx 像素的对角线长度（英寸）
         */
        fun getScreenSizeInch(widthPx: Int, heightPx: Int): Double {
            val metrics = MyApp.appContext.resources.displayMetrics
            // xdpi and ydpi are physical pixels per inch; for example, 1920 x 1080 at 160 dpi
            // gives 12 x 6.75 inches, a diagonal of about 13.77.
            val w = widthPx / metrics.xdpi.toDouble()
            val h = heightPx / metrics.ydpi.toDouble()
            return sqrt(w * w + h * h)
        }
    }
}
