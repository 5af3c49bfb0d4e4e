/*
 * Opens the app's private preferences file on each call and writes single ints to it; apply()
 * saves asynchronously, so the value may not be on disk when putInt returns.
 */
package app.utils

import android.content.Context
import android.content.SharedPreferences
import org.dravenex.szmjtv.MyApp

object PrefsUtils {
    private const val NAME = "szmjtv"

    /** The app's preferences file, shared with app.user.UserChannelStore. */
    fun prefs(): SharedPreferences =
        MyApp.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) {
        prefs().edit().putInt(key, value).apply()
    }
}
