/*
 * Handles a pull-to-refresh on a TotalFragment according to the tab it was built for, then always
 * schedules a RefreshDoneRunnable to stop the spinner after three seconds.
 */
package com.mireren.onplay.dialog.fragment

import android.util.Log

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mireren.onplay.common.Define
import com.mireren.onplay.common.ServerConnection

/** 각 리스트 프래그먼트에서의 스와이프 리프레시 처리  */
internal class ListRefreshListener(val fragment: TotalFragment, private val currentTab: Int) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        // 다운로드 보관함
        if (currentTab == Define.LOCKER || currentTab == Define.DOWNLOAD) {
            Log.d(fragment.TAG, "보관함, 다운로드")
            fragment.lockerAdapter!!.notifyDataSetChanged()
            fragment.swipe_refresh_layout!!.isRefreshing = false // 애니메이션을 끈다.
        } else if (currentTab == Define.PURCHASE) {
            Log.d(fragment.TAG, "구매자료 새로고침")
            // Purchase and wish tabs drop the old items before asking the server for a fresh list.
            fragment.lockerItems.clear()
            ServerConnection.getData(Define.H_PURCHASE_LIST, "")
        } else if (currentTab == Define.WISH) {
            Log.d(fragment.TAG, "찜한자료 새로고침")
            fragment.lockerItems.clear()
            ServerConnection.getData(Define.H_WISH_LIST, "")
        }

        // 스와이프 리프레시 완료인 runnable 3초후 실행
        fragment.swipe_refresh_layout!!.postDelayed(RefreshDoneRunnable(this), 3000)
    }
}
