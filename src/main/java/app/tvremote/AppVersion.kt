/*
 * Reads the installed package's version name from the PackageManager and falls back to a fixed
 * default when the lookup fails.
 */
package app.tvremote

import android.content.Context
import android.content.pm.PackageManager

object AppVersion {
    fun getVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
}
