/*
 * Compares dotted version strings, reads the app's label, and builds an install intent for an apk
 * file.
 */
package utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object AppUtils {
    /**
     * True when [other] is a higher dotted version than [current] ("1.2.10" > "1.2.9"); parts are
     * compared as numbers, a missing part counts as 0. A blank [other] is never newer.
     */
    fun isNewerVersion(current: String, other: String): Boolean {
        if (other.isBlank()) return false
        val a = parts(current)
        val b = parts(other)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first part that differs decides. For current "1.2.9" and other "1.2.10", the
            // parts 9 and 10 differ, so the result is true; "1.2" and "1.2.0" never differ, so the
            // result is false.
            if (x != y) return y > x
        }
        return false
    }

    private fun parts(version: String): List<Int> =
        version.trim().split('.').map { part ->
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * ACTION_VIEW of the apk through the app's FileProvider ("<package>.fileprovider").
     */
    fun getInstallIntent(context: Context, file: File): Intent {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK lets a context
            // that isn't an activity start the intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
