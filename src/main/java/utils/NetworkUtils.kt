/*
 * Reports whether the active network is connected, using the application context; a missing
 * ConnectivityManager or no active network gives false.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager
import org.dravenex.szmjtv.MyApp

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = MyApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
