/*
 * LiveData of connectivity. While observed, it listens to the system default network and posts
 * connected and Wi-Fi flags; it stops listening once it has no active observers.
 */
package org.dravenex.szmjtv.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import org.dravenex.szmjtv.MyApp

/**
 * 网络状态：有观察者时监听默认网络，发出是否联网、是否 Wi-Fi
 */
class ConnectionLiveData : LiveData<ConnectionLiveData.Status>() {

    data class Status(val isConnected: Boolean, val isWifi: Boolean)

    private val connectivityManager =
        MyApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Callbacks arrive off the main thread, hence postValue rather than setValue.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Re-reads the active network, since onAvailable carries no capabilities.
            postValue(currentStatus())
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            postValue(statusOf(capabilities))
        }

        override fun onLost(network: Network) {
            // Reports disconnected with no Wi-Fi; a later onAvailable replaces this status.
            postValue(Status(isConnected = false, isWifi = false))
        }
    }

    override fun onActive() {
        super.onActive()
        // The current status is posted before registering, so a new observer gets a value right
        // away.
        postValue(currentStatus())
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(callback)
    }

    private fun currentStatus(): Status {
        val network = connectivityManager.activeNetwork ?: return Status(false, false)
        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return Status(false, false)
        return statusOf(capabilities)
    }

    /**
     * Connected means the network declares internet capability, not that internet access was
     * confirmed; Wi-Fi means any Wi-Fi transport.
     */
    private fun statusOf(capabilities: NetworkCapabilities): Status = Status(
        isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    )
}
