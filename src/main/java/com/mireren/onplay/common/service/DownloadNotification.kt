/*
 * Registers the two download notification channels and builds the progress and completion
 * notifications that the downloaders post. One cached NotificationManager, reached through
 * manager, is shared by channel creation and by callers that post or cancel notifications with it.
 * On Android O and later, downloadProcess and downloadComplete should run before a built
 * notification is posted, because the platform does not show a notification whose channel does not
 * exist. Both builders open MainActivity when tapped, using a PendingIntent made from
 * MainActivity.activity and marked with an extra that tells which notification was tapped.
 */
package com.mireren.onplay.common.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R

// 다운로드 노티피케이션
class DownloadNotification(base: Context) : ContextWrapper(base) { // 외부 매니저를 관리할 수 있는 클래스
    /**
     * This ID is both the ID of the channel created in downloadProcess and the channel passed to
     * the progress builder, so the two must stay equal or progress notifications lose their
     * channel.
     */
    val DOWNLOAD_PROCESS_CHANNEL_ID =
        "onplay_download_process_id" // 다운로드 진행율을 표시할 수 있는 channel id
    val DOWNLOAD_PROCESS_CHANNEL_NAME = "온플레이 다운로드 진행 알림" // 노티피케이션의 name
    val DOWNLOAD_COMPLATE_CHANNEL_ID = "onplay_download_complete_id"
    val DOWNLOAD_COMPLATE_CHANNEL_NAME = "온플레이 다운로드 완료 알림"
    /**
     * Stays null until the first read of manager fills it.
     */
    var mNotificationManager: NotificationManager? = null

    // 사용할 노티피케이션 매니저를 초기화 해서 반환해주는 함수
    val manager: NotificationManager
        get() {
            // Lazy fill, so every later read returns the same manager instance instead of asking
            // the system again.
            if (mNotificationManager == null) {
                mNotificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            return mNotificationManager!!
        }

    // 다운로드가 완료 되었을때 사용할 노티피케이션을 생성하는 채널
    @TargetApi(Build.VERSION_CODES.O)
    fun downloadComplete() {
        // Channels exist only from API 26, so on older versions this does nothing and
        // NotificationCompat ignores the channel ID given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                DOWNLOAD_COMPLATE_CHANNEL_ID,  // 채널 ID
                DOWNLOAD_COMPLATE_CHANNEL_NAME, // 이름
                NotificationManager.IMPORTANCE_HIGH
            ) // 중요도 설정
            // Once a channel with this ID exists, creating it again does not change its lights,
            // vibration or importance, so edits here reach only fresh installs.
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(mChannel)
        }
    }

    // 다운로드 진행상항을 나타낼때 사용할 노티피케이션을 생성하는 채널
    @TargetApi(Build.VERSION_CODES.O)
    fun downloadProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the frequent progress updates from making a sound, unlike the
            // high-importance completion channel.
            val mChannel = NotificationChannel(
                DOWNLOAD_PROCESS_CHANNEL_ID,
                DOWNLOAD_PROCESS_CHANNEL_NAME,  // 이름
                NotificationManager.IMPORTANCE_LOW
            ) // 중요도 설정
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(mChannel)
        }
    }

    @SuppressLint("ResourceAsColor")
    fun getDownCompleteNotification(
        title: String,
        count: String
    ): NotificationCompat.Builder { // 다운로드 완료시 나타날 알림
        // Request code 1 here and 0 in the progress notification keep the two PendingIntents
        // apart, so FLAG_UPDATE_CURRENT on one does not replace the other's extra. For example,
        // count "3" gives the text "다운로드 완료 / 총 3개".
        return NotificationCompat.Builder(applicationContext, DOWNLOAD_COMPLATE_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("다운로드 완료 / 총 " + count + "개")
            .setSmallIcon(R.drawable.onplay_icon_1)
            .setChannelId(DOWNLOAD_COMPLATE_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(
                PendingIntent.getActivity(
                    MainActivity.activity,
                    1, Intent(
                        MainActivity.activity,
                        MainActivity::class.java
                    ).setAction(
                        Intent.ACTION_MAIN
                    ).addCategory(Intent.CATEGORY_LAUNCHER)
                        .putExtra("locker", true), PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setAutoCancel(true)
    }

    // 다운로드 시작했을때 나타나는 noti
    fun getDownloadProcessNotification(downloadView: RemoteViews): NotificationCompat.Builder { // 다운로드 시작시 나타날 알림
        // The caller's RemoteViews is shown inside the system decoration, and auto-cancel removes
        // the notification once the user taps it.
        return NotificationCompat.Builder(applicationContext, DOWNLOAD_PROCESS_CHANNEL_ID)
            .setContentTitle("온플레이 다운로드")
            .setSmallIcon(R.drawable.onplay_icon_1)
            .setChannelId(DOWNLOAD_PROCESS_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // 커스텀 뷰 사용할 때 필요한 스타일링
            .setContentIntent(
                PendingIntent.getActivity(
                    MainActivity.activity,0,
                    Intent(
                        MainActivity.activity,
                        MainActivity::class.java
                    ).setAction(
                        Intent.ACTION_MAIN
                    ).addCategory(Intent.CATEGORY_LAUNCHER)
                        .putExtra("download", true), PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setCustomContentView(downloadView) // 넘어온 RemoteViews를 빌드해서 반환
            .setAutoCancel(true)
    }
}
