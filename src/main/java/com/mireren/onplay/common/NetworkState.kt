/*
 * Maps the active network from ConnectivityManager to one of three app codes: a connected Wi-Fi
 * network gives TYPE_WIFI, a connected mobile network gives TYPE_MOBILE, and no network, a
 * disconnected one or any other type gives TYPE_NOT_CONNECTED.
 */
package com.mireren.onplay.common

import android.content.Context
import android.net.ConnectivityManager

/**
 * Current network type: TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED.
 */
object NetworkState {
    const val TYPE_NOT_CONNECTED = 0
    const val TYPE_WIFI = 1
    const val TYPE_MOBILE = 2

    fun getConnectivityState(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info != null && info.isConnected) {
            if (info.type == ConnectivityManager.TYPE_WIFI) return TYPE_WIFI
            if (info.type == ConnectivityManager.TYPE_MOBILE) return TYPE_MOBILE
        }
        return TYPE_NOT_CONNECTED
    }
}
