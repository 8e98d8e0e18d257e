/*
 * Reports whether the active network has internet capability and is not suspended. A null manager,
 * no active network or missing capabilities all yield false.
 */
package sa.ralrelin.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Comparing with true turns a null from any step into false.
 */
fun ConnectivityManager?.isInternetAvailable(): Boolean = this?.getNetworkCapabilities(activeNetwork)?.run {
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
} == true

fun Context.isInternetAvailable(): Boolean = getSystemService(ConnectivityManager::class.java).isInternetAvailable()
