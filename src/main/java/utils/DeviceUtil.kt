/*
 * Tells whether the app is running in television UI mode.
 */
package utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object DeviceUtil {
    /**
     * 是否以电视界面运行
     */
    fun isTvUi(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Reads the current mode type, so a TV device set to another mode gives false.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
