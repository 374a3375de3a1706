package com.mireren.onplay.common.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.mireren.onplay.MainActivity
import com.mireren.onplay.down.DownloadThread
import com.mireren.onplay.down.DownloadThread2
import com.mireren.onplay.mvvm.down.DownloadThreadVm

class DestroyService : Service() {
    // 다운로드 노티피케이션이 있으면 포그라운드로 실행하는 서비스
    val TAG = "OnPlayDestroyService"

    // 서비스 생성
    override fun onCreate() {
        super.onCreate()
    }

    // 서비스 시작 시 호출
    override fun onStartCommand(intent: Intent?, flags: Int, startid: Int): Int {
        service_flag = true // 서비스가 실행중인 것을 true로 체크
        Log.d(TAG, "onStartCommand")

        // 포그라운드 상태를 유지하기 위해(프로세스 킬링 방지 및 실행시간 확보)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 안드로이드 버전 오레오 이상일때
            if (MainActivity.vm_flag) { // VM방식 true일때
                if (DownloadThreadVm.Downloader.mNotificationDownProcess != null) // 현재 노티피케이션이 빌드되어있고
                    // The foreground notification reuses the progress notification and its id
                    // DOWNLOAD_ING, so both are the same entry in the shade.
                    startForeground(                           // 실행중일때
                        DownloadThreadVm.Downloader.DOWNLOAD_ING,
                        DownloadThreadVm.Downloader.mNotificationDownProcess!!.notification
                    )
            } else {
                // Below Oreo, or with no progress notification built yet, the service keeps
                // running without being promoted to the foreground.
                if (DownloadThread2.Downloader.mNotificationDownProcess != null) // vm false일때
                    startForeground(
                        DownloadThread2.Downloader.DOWNLOAD_ING,
                        DownloadThread2.Downloader.mNotificationDownProcess!!.notification
                    )
                else if (DownloadThread.Downloader.mNotificationDownProcess != null) // DownloadActivity의 다운로드
                    startForeground(
                        DownloadThread.Downloader.DOWNLOAD_ING,
                        DownloadThread.Downloader.mNotificationDownProcess!!.notification
                    )
            }
        }
        // START_STICKY lets the system restart the service with a null intent after killing it,
        // which is harmless because the intent is never read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? { // 바인드 서비스 아님
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        service_flag = false // 서비스가 실행중일때는 True
    }

    override fun onTaskRemoved(rootIntent: Intent?) { // 최근앱 목록에서 앱을 제거할 때(완전 종료)
        Log.d(TAG, "onTaskRemoved")
        if (MainActivity.vm_flag) { // true면 vmDownloader방식
            // mNotificationDownProcess != null이면 현재 다운로드 진행율을 나타내는 View가 있다는 것
            if (DownloadThreadVm.Downloader.mNotificationDownProcess != null) {
                // 그러면 현재 노티피케이션을 종료시켜야지
                DownloadThreadVm.Downloader.mNotificationHelper!!.manager.cancel(DownloadThreadVm.Downloader.DOWNLOAD_ING)
                // Clearing this keeps a later onStartCommand from promoting the service with a
                // cancelled notification.
                DownloadThreadVm.Downloader.mNotificationDownProcess = null
            }
        } else { // false면 downloader방식
            if (DownloadThread2.Downloader.mNotificationDownProcess != null) {
                DownloadThread2.Downloader.mNotificationHelper!!.manager.cancel(DownloadThread2.Downloader.DOWNLOAD_ING)
                DownloadThread2.Downloader.mNotificationDownProcess = null
            }
            if (DownloadThread.Downloader.mNotificationDownProcess != null) {
                DownloadThread.Downloader.mNotificationHelper!!.manager.cancel(DownloadThread.Downloader.DOWNLOAD_ING)
                DownloadThread.Downloader.mNotificationDownProcess = null
            }
        }
        // onDestroy clears it again after stopSelf.
        service_flag = false // 서비스가 없다는 뜻
        stopSelf()
    }

    companion object {
        /**
         * Process-wide flag that resets to false whenever the process restarts.
         */
        var service_flag = false // 서비스의 상태를 가진 변수
    }
}
