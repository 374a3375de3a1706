/*
 * Handles the start and stop buttons of download notifications and sends each action to the
 * downloader that owns it. DialogMain runs DownloadThread2, DownloadActivity runs DownloadThread,
 * and DownloadView with DownloadListAdapter runs DownloadThreadVm. Stop actions halt work, either
 * through the dialog or by clearing each list item's downloading flag. Start actions first set
 * that downloader's mNotificationAction and then resume the download.
 */
package com.mireren.onplay.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.down.DownloadActivity
import com.mireren.onplay.down.DownloadAdapter
import com.mireren.onplay.down.DownloadThread
import com.mireren.onplay.down.DownloadThread2
import com.mireren.onplay.mvvm.down.DownloadListAdapter
import com.mireren.onplay.mvvm.down.DownloadThreadVm
import com.mireren.onplay.mvvm.down.DownloadView

class NotificationReceiver : BroadcastReceiver() {
    // 노티피케이션 버튼에서 액션이 등록되었을때
    // 브로드캐스트 리시버
    val TAG = "NotificationReceiver"
    val NOTIFY_STOP = "onplay_download_stop" // 다운로드 중지요청
    val NOTIFY_START = "onplay_download_start" // 다운로드 재시작
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent throws here, and an action that matches no branch is ignored.
        if (intent!!.action.equals(NOTIFY_STOP, ignoreCase = false)) { // 등록된 명령중 중지 요청시~
            Log.d(TAG, "중지요청")
            // With no open dialog, the button does nothing.
            if (DialogMain.context != null) { // 다이얼로그가 있을 때만 중지
                (DialogMain.context as DialogMain).download_stop()
            }
        } else if (intent.action.equals(NOTIFY_START, ignoreCase = false)) {
            Log.d(TAG, "시작요청")
            if (DialogMain.context != null) {
                // The flag is set before download_reStart, so it is already true when the restart
                // runs.
                DownloadThread2.Downloader.mNotificationAction = true
                (DialogMain.context as DialogMain).download_reStart()
            }
        } else if (intent.action == DownloadActivity.NOTIFY_STOP) { // DownloadActivity(DownloadThread)의 알림
            DownloadActivity.download_list.forEach { it.downloading = false }
        } else if (intent.action == DownloadActivity.NOTIFY_START) {
            DownloadThread.Downloader.mNotificationAction = true
            // This throws if the activity's adapter was never set. The restart uses the last
            // position that DownloadAdapter recorded.
            DownloadActivity.download_adapter!!.currentDownloadStart(DownloadAdapter.last_download_pos)
        } else if (intent.action == DownloadView.NOTIFY_STOP) { // DownloadView(DownloadThreadVm)의 알림
            // Each item's downloading must be non-null, or the forEach throws partway through the
            // list.
            DownloadListAdapter.download_list.forEach { it.downloading!!.value = false }
        } else if (intent.action == DownloadView.NOTIFY_START) {
            DownloadThreadVm.Downloader.mNotificationAction = true
            DownloadListAdapter.currentDownloadStart(DownloadListAdapter.last_download_pos)
        }
    }
}
