/*
 * Builds a User-Agent from the given app name, the app's version name, and the device's Android
 * release and model.
 */
package common

import android.content.Context
import android.os.Build
import app.tvremote.AppVersion

object UserAgentUtil {
    /**
     * 例如 "szmjtv/1.0.0 (Android 14; Model)"
     */
    fun getUserAgent(context: Context, appNameEn: String): String =
        "$appNameEn/${AppVersion.getVersionName(context)} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
