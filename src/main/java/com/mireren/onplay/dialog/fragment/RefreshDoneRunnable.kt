/*
 * Clears the refreshing state of the listener's fragment if it is still set; ListRefreshListener
 * posts it three seconds after each refresh.
 */
package com.mireren.onplay.dialog.fragment

/** 스와이프 리프레시 완료용 runnable  */
internal class RefreshDoneRunnable(private val listener: ListRefreshListener) : Runnable {

    override fun run() {
        if (listener.fragment.swipe_refresh_layout!!.isRefreshing) {
            listener.fragment.swipe_refresh_layout!!.isRefreshing = false
        }
    }
}
