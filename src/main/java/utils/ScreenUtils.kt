/*
 * Overrides display metrics from ScreenAdapter's design width; dp sizes converted after setup, as
 * during layout inflation, use the new density, while views built earlier keep their pixel sizes.
 */
package utils

import android.app.Activity
import android.util.DisplayMetrics
import app.screen.ScreenAdapter

object ScreenUtils {
    /**
     * 让屏幕宽度等于设计宽度（dp）：按屏幕像素宽度重设 activity 和 application 的 density
     */
    @Suppress("DEPRECATION")
    fun setup(activity: Activity) {
        val activityMetrics = activity.resources.displayMetrics
        val density = activityMetrics.widthPixels / ScreenAdapter.getInstance().designWidth
        // For example, 1920 pixels on a design width of 960 gives density 2 and densityDpi 2 × 160
        // = 320.
        val densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
        listOf(activityMetrics, activity.application.resources.displayMetrics).forEach { metrics ->
            metrics.density = density
            // The font scale is kept at 1 (util.FontScale), so text scales like everything else.
            metrics.scaledDensity = density
            metrics.densityDpi = densityDpi
        }
    }
}
