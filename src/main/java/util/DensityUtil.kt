/*
 * Converts density-independent pixels to device pixels.
 */
package util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object DensityUtil {
    /**
     * dp 转像素；没有 context 时用系统的显示参数
     */
    fun dp2px(context: Context?, dp: Float): Float {
        val metrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
        // At density 2.0, 10 dp gives 20 px; the result is a float and isn't rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }
}
