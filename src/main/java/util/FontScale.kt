/*
 * Keeps the font scale at 1, either by wrapping a context in a copied configuration or by updating
 * a Resources object in place.
 */
package util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/**
 * 保持字体缩放为 1，界面不随系统字体大小变化
 */
object FontScale {

    fun wrapContext(context: Context?): Context? {
        if (context == null) return null
        val config = Configuration(context.resources.configuration)
        // When the scale is already 1, the same context comes back and no new one is made; a scale
        // of 1.3 gives a new context set to 1.0.
        if (config.fontScale == 1f) return context
        config.fontScale = 1f
        return context.createConfigurationContext(config)
    }

    @Suppress("UNUSED_PARAMETER", "DEPRECATION")
    fun adjustResources(context: Context, res: Resources): Resources {
        if (res.configuration.fontScale != 1f) {
            val config = Configuration(res.configuration)
            config.fontScale = 1f
            // Changes res itself through the deprecated updateConfiguration, so every user of this
            // Resources object sees scale 1; the same object is returned.
            res.updateConfiguration(config, res.displayMetrics)
        }
        return res
    }
}
