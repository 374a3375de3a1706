/*
 * Downloads a locker item's file over HTTPS on a one-thread executor, resumes from the length of
 * any partial file on disk, and reports progress to the UI and to a notification. DownloadThread2
 * records the item and its list position, then submits a Downloader task. Downloader.run streams
 * bytes into the file and posts message codes to a Handler. The Handler's callback updates a
 * background progress notification or broadcasts the status locally, and on completion or expiry
 * calls into MainActivity and DialogMain. The notification helper, builder and RemoteViews are
 * companion state that every Downloader shares.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.common.service.DownloadNotification
import com.mireren.onplay.common.service.NotificationReceiver
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.data.LockerModel

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ProtocolException
import java.net.SocketException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Tracks the item most recently started along with its list position and a pause flag for callers
 * to read back. The transfer itself happens in Downloader tasks.
 */
class DownloadThread2 {
    val TAG = "OnPlayDownloadThread2"

    /**
     * fileIndex and hash are copied from the item at start time, and clear() leaves them
     * unchanged.
     */
    var fileIndex: Long = 0
    var hash: String = ""
    var lockerItem: LockerModel? = null

    var start_pos = -1 //다운로드 시작한 포지션 idx
    var pause = true //현재 쓰레드 정지 상태 | 시작 상태 플래그
    private val activity: Activity

    constructor(activity: Activity) {
        this.activity = activity

        // Each constructor call replaces the shared companion executor with a new one-thread pool,
        // so tasks submitted through it run one after another in submission order.
        executorService = Executors.newFixedThreadPool(1)
    }

    /**
     * The item and position are recorded before the task is submitted, so getPos and getFileIdx
     * report the new item as soon as this returns, while the transfer begins later on the worker
     * thread.
     */
    fun download_starter(lockerItem: LockerModel, start_pos: Int) {
        this.start_pos = start_pos
        this.lockerItem = lockerItem
        this.fileIndex = lockerItem.fileIndex
        this.hash = lockerItem.hash

        executorService!!.submit(Downloader(activity, lockerItem))
    }

    /**
     * 현재 항목의 상태가 2 또는 0이면 다운로드를 다시 시작한다.
     */
    fun reStart() {
        if (lockerItem != null && activity != null) {
            if (lockerItem!!.status == Define.DOWNLOAD_STOP || lockerItem!!.status == Define.DOWNLOAD_WAIT) {
                // A fresh Downloader is built each time, so its counters start at zero. The byte
                // offset still comes from the file already on disk.
                executorService!!.submit(Downloader(activity, lockerItem!!))
            }
        }
    }

    fun clear() {
        lockerItem = null
        start_pos = -1
    }

    fun setStart() {
        Log.d(TAG, "setStart()")
        pause = false
    }

    fun setStop() {
        Log.d(TAG, "setStop()")
        pause = true
    }

    fun isPause(): Boolean {
        return pause
    }

    fun getPos(): Int {
        return start_pos
    }

    fun getFileIdx(): Long {
        return this.fileIndex
    }

    /**
     * Performs one transfer of one item. It is constructed on the caller's thread and run on the
     * executor thread.
     */
    class Downloader : Runnable {

        val TAG = "OnPlayDownloadThread2"

        /**
         * It is created without a Looper argument, so it binds to the constructing thread's
         * Looper, and the callback runs there rather than on the worker thread that sends the
         * messages.
         */
        private val handler: Handler
        /**
         * This timeout is in milliseconds and applies to both connect and read.
         */
        val CONNECT_TIMEOUT = 10000

        private val lockerItem: LockerModel
        private val activity: Activity
        var current_size: Long = 0
        var filesize: Long = 0
        var percent: Int = 0
        /**
         * This is the minimum gap in milliseconds between progress messages from the loop.
         */
        val UPDATE_TIME = 1100
        var display_total_size: String = ""

        constructor(activity: Activity, lockerItem: LockerModel) {
            this.activity = activity
            this.lockerItem = lockerItem

            // The notification helper, the progress builder and the RemoteViews live in the
            // companion object. All Downloader instances share them, and each is created only
            // once.
            if (mNotificationHelper == null) {
                mNotificationHelper = DownloadNotification(activity)
                mNotificationHelper!!.downloadComplete()
                mNotificationHelper!!.downloadProcess()
            }

            if (downloadView == null) {
                downloadView = RemoteViews(activity.packageName, R.layout.notification_download_view)
            }

            // When the app is in the background and the flag is not set, a leftover progress
            // notification from an earlier download is removed. The flag is cleared right after,
            // so it spares only one construction.
            if (DialogMain.isBackground && !mNotificationAction) {
                if (mNotificationDownProcess != null) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                }
            }

            mNotificationAction = false

            handler = Handler(Handler.Callback {
                (DialogMain.context as DialogMain).diaLogLoading = false

                // Every message, errors included, ends in this broadcast carrying method 2, the
                // file index and the last measured size. A status extra is added only on the
                // foreground paths and for expiry.
                val upDateApp = Intent(Define.EVENT_RECEIVE)
                upDateApp.putExtra("method", 2)
                upDateApp.putExtra("file_idx", lockerItem.fileIndex)
                upDateApp.putExtra("down_size", current_size)

                when (it.what) {
                    DOWNLOAD_ING -> {

                        // The field written by the worker thread is read once here, so the check
                        // and the text below use one value. For example, 2,500 of 10,000 bytes
                        // gives 25.
                        val percent = percent

                        if (DialogMain.isBackground && SharedPrefUtil.getSharedPreference(activity, "setupDownloadNotify") == "0") {//어플이 background, 알림을 전송한다.
                            if (mNotificationDownProcess == null) {
                                mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadView!!)
                            }

                            // At 100 the progress notification is withdrawn, and the completion
                            // notice is left to DOWNLOAD_END.
                            if (percent == 100) {
                                if (mNotificationDownProcess != null) {
                                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                                    mNotificationDownProcess = null
                                }
                            } else {
                                val lockerPiece = File(lockerItem.realName)
                                mNotificationDownProcess!!.setOngoing(true)
                                // The size text uses the file's length at the moment the message
                                // is handled, which can be ahead of the percent measured by the
                                // worker.
                                val downItemText = "전송중 " + Common.displaySize(lockerPiece.length()) + "/" + Common.displaySize(lockerItem.fileSize) + " (" + percent + "%)"
                                if (lockerPiece.exists()) {
                                    downloadView!!.setTextViewText(R.id.notify_download_filename, lockerItem.fileName)
                                    downloadView!!.setTextViewText(R.id.notify_download_percent, downItemText)
                                    downloadView!!.setTextColor(R.id.notify_download_percent, activity.resources.getColor(R.color.text_blue))
                                    downloadView!!.setProgressBar(R.id.notify_download_progressbar, 100, percent, false)
                                    downloadView!!.setImageViewResource(R.id.notify_download_btn, android.R.drawable.ic_media_pause)
                                    val pause = Intent(activity, NotificationReceiver::class.java)
                                    pause.setAction(NOTIFY_STOP)

                                    // This shares request code 0 with the play intent below.
                                    // Because their actions differ they are distinct
                                    // PendingIntents, and FLAG_UPDATE_CURRENT refreshes an
                                    // existing one in place.
                                    val pauseIntent = PendingIntent.getBroadcast(activity, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT)
                                    downloadView!!.setOnClickPendingIntent(R.id.notify_download_btn, pauseIntent)

                                    // Progress is posted under the fixed id DOWNLOAD_ING, so each
                                    // update replaces the previous one instead of stacking.
                                    mNotificationHelper!!.manager.notify(DOWNLOAD_ING, mNotificationDownProcess!!.build())

                                    // DestroyService is started only when its flag says it is not
                                    // running. From Android O, a background app has to use
                                    // startForegroundService.
                                    if (!DestroyService.service_flag) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            activity.startForegroundService(Intent(activity, DestroyService::class.java))
                                        } else {
                                            activity.startService(Intent(activity, DestroyService::class.java))
                                        }
                                    }
                                }
                            }
                        } else {
                            if (mNotificationDownProcess != null) {
                                Log.d(TAG, "다운로드중 알림 삭제")
                                mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                                mNotificationDownProcess = null
                            }
                            upDateApp.putExtra("status", Define.DOWNLOAD_ING)
                        }
                    }

                    DOWNLOAD_STOP -> {
                        if (DialogMain.isBackground && SharedPrefUtil.getSharedPreference(activity, "setupDownloadNotify") == "0") {//어플이 background, 알림을 전송한다.
                            if (mNotificationDownProcess == null) {
                                mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadView!!)
                            }

                            Log.d(TAG, "다운로드 중지")
                            // Not ongoing, so the user can dismiss the paused notification.
                            mNotificationDownProcess!!.setOngoing(false)
                            val lockerPiece = File(lockerItem.realName)
                            if (lockerPiece.exists()) {
                                Log.d(TAG, "다운로드 중지 업데이트 알림")
                                downloadView!!.setTextViewText(R.id.notify_download_filename, lockerItem.fileName)
                                downloadView!!.setTextViewText(R.id.notify_download_percent, "대기 " + Common.displaySize(lockerPiece.length()) + "/" + Common.displaySize(lockerItem.fileSize) + " (" + percent + "%)")
                                downloadView!!.setTextColor(R.id.notify_download_percent, activity.resources.getColor(R.color.text_gray))
                                downloadView!!.setProgressBar(R.id.notify_download_progressbar, 100, percent, false)
                                // The button switches to play and sends NOTIFY_START, the
                                // counterpart of the pause action set while downloading.
                                downloadView!!.setImageViewResource(R.id.notify_download_btn, android.R.drawable.ic_media_play)
                                val play = Intent(activity, NotificationReceiver::class.java)
                                play.setAction(NOTIFY_START)

                                val playIntent = PendingIntent.getBroadcast(activity, 0, play, PendingIntent.FLAG_UPDATE_CURRENT)
                                downloadView!!.setOnClickPendingIntent(R.id.notify_download_btn, playIntent)

                                mNotificationHelper!!.manager.notify(DOWNLOAD_ING, mNotificationDownProcess!!.build())
                            }
                        } else {
                            if (mNotificationDownProcess != null) {
                                Log.d(TAG, "다운로드중지 중 알림 삭제")
                                mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                                mNotificationDownProcess = null
                            }
                            upDateApp.putExtra("status", Define.DOWNLOAD_STOP)
                        }
                    }

                    DOWNLOAD_END -> {
                        Log.d(TAG, "DOWNLOAD_END")
                        // The status becomes complete here on the handler's thread, after the
                        // finally block in run had set it to STOP.
                        lockerItem.status = Define.DOWNLOAD_COMPLETE
                        (MainActivity.activity as MainActivity).updateItemStatus(lockerItem.hash, lockerItem.status)

                        (DialogMain.context as DialogMain).downloadListUpdate(lockerItem.hash)
                        (DialogMain.context as DialogMain).nextDownloadCheck()

                        if (DialogMain.isBackground && SharedPrefUtil.getSharedPreference(activity, "setupDownloadNotify") == "0") {//어플이 background, 알림을 전송한다.
                            if (DestroyService.service_flag) {
                                Log.d(TAG, "서비스 알림 지우기")
                                activity.stopService(Intent(activity, DestroyService::class.java))
                            }

                            mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                            mNotificationDownProcess = null

                            val filename = lockerItem.fileName
                            // The counter is incremented before use, so each completion gets a new
                            // value, yet the notice is posted under the fixed id DOWNLOAD_END, so
                            // a later completion replaces an earlier one.
                            val notification_id = (++DialogMain.notification_count).toString()
                            val downEndBuilder = mNotificationHelper!!.getDownCompleteNotification(filename!!, notification_id)
                            mNotificationHelper!!.manager.notify(DOWNLOAD_END, downEndBuilder.build())
                        } else {
                            upDateApp.putExtra("status", Define.DOWNLOAD_COMPLETE)
                        }
                        (DialogMain.context as DialogMain).updateBadge()
                        (DialogMain.context as DialogMain).updateBadgeNewFile(1, true)
                        (DialogMain.context as DialogMain).lockerListUpdate(lockerItem)
                    }

                    // This is sent for an HTTP 403. The item is removed from MainActivity's list
                    // and its partial file is deleted. Because the early return in run still
                    // passes through finally, a STOP message follows this one.
                    DOWNLOAD_EXPIRETIME -> {
                        upDateApp.putExtra("status", 2)
                        Toast.makeText(activity, "다운로드 유효기간이 지났습니다.\n리스트에서 삭제됩니다.", Toast.LENGTH_LONG).show()
                        (MainActivity.activity as MainActivity).setDeleteItem(lockerItem.hash)
                        Utils.deleteFiles(lockerItem.realName)
                        (DialogMain.context as DialogMain).downloadListUpdate(lockerItem.hash)
                        (DialogMain.context as DialogMain).updateBadge()
                    }

                    DOWNLOAD_ERR -> {
                        // Only a toast is shown here, and the broadcast below still goes out
                        // without a status extra.
                        Toast.makeText(activity, "서버와의 연결이 끊겼습니다.\n재시도 해주세요.", Toast.LENGTH_LONG).show()
                    }

                }
                LocalBroadcastManager.getInstance(activity).sendBroadcast(upDateApp)

                // Returning true marks the message as handled.
                true
            })
        }

        override fun run() {
            DialogMain.autoDownloadStart = false
            Log.d(TAG, "download start : " + lockerItem.realName)

            val lockerPiece = File(lockerItem.realName)
            // With no file present, filesize stays 0, so an item whose fileSize is 0 is treated as
            // already complete.
            if (lockerPiece.exists()) {
                filesize = lockerPiece.length()
            }

            // This path returns before the try, so no finally block runs and END is the only
            // message posted.
            if (lockerItem.fileSize == filesize) {
                Log.d(TAG, "이미 완료된파일")
                lockerItem.status = Define.DOWNLOAD_COMPLETE
                handler.sendEmptyMessage(DOWNLOAD_END)
                return
            }

            var input: BufferedInputStream? = null
            var output: FileOutputStream? = null
            display_total_size = Common.displaySize(lockerItem.fileSize)
            try {
                val url = URL(lockerItem.down_url)
                val urlConnection = url.openConnection() as HttpsURLConnection
                urlConnection.setDoInput(true)
                // A partial file resumes from its length, e.g. 4,000 of 10,000 bytes sends
                // "bytes=4000-". The stream below continues from that offset when the server
                // answers with the range (206).
                if (filesize > 0L && filesize < lockerItem.fileSize) {
                    urlConnection.setRequestProperty("Accept-Ranges", "bytes")
                    urlConnection.setRequestProperty("Range", "bytes=" + filesize + "-")
                }
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT)
                urlConnection.setReadTimeout(CONNECT_TIMEOUT)

                // getResponseCode sends the request. A 403 is reported as an expired link instead
                // of an error.
                if (urlConnection.getResponseCode() == 403) {
                    handler.sendEmptyMessage(DOWNLOAD_EXPIRETIME)
                    return
                }

                input = BufferedInputStream(urlConnection.getInputStream())
                // A ranged (206) answer opens in append mode, so bytes from earlier sessions stay
                // ahead of the new ones. A server that ignores Range sends the whole file, which
                // replaces them.
                output = FileOutputStream(lockerPiece.getAbsolutePath(), urlConnection.getResponseCode() == 206)

                val data = ByteArray(8192)
                var count = 0
                // handlerTime starts at 0, so the first pass always posts a progress update.
                var handlerTime = 0L

                lockerItem.status = Define.DOWNLOAD_ING
                (DialogMain.context as DialogMain).download_start()
                while (count != -1) {
                    // A pause request ends the loop, and finally then reports STOP or END based on
                    // the file length.
                    if ((DialogMain.context as DialogMain).download_isPause()) {
                        break
                    }

                    val curTime = System.currentTimeMillis()
                    // Each pass writes the chunk read in the previous pass, which is nothing on
                    // the first pass where count is 0, then reads the next. A pause break falls
                    // between a read and its write, so that chunk is dropped, but the next run
                    // resumes from the file length and requests those bytes again.
                    output.write(data, 0, count)
                    count = input.read(data)

                    // This throttles updates. For example, with the last update at t=5,000, the
                    // next is posted at or after 6,100.
                    if (curTime >= handlerTime + UPDATE_TIME) {
                        // The length on disk includes earlier sessions. For example, 4,000 bytes
                        // resumed plus 1,000 new of 10,000 gives 50.
                        current_size = lockerPiece.length()
                        percent = (current_size.toDouble() / lockerItem.fileSize.toDouble() * 100.0).toInt()

                        handler.sendEmptyMessage(DOWNLOAD_ING)
                        handlerTime = curTime
                    }

                    // Reaching -1 means end of stream. The last real chunk was already written at
                    // the top of this pass.
                    if (count < 0)
                        break
                }

            } catch (e: ProtocolException) {
                Log.d(TAG, "ProtocolException : " + e.message + " / " + e.printStackTrace())
                handler.sendEmptyMessage(DOWNLOAD_ERR)
                return
            } catch (se: SSLException) {
                Log.d(TAG, "SSLException : " + se.message + " / " + se.printStackTrace())
                handler.sendEmptyMessage(DOWNLOAD_ERR)
                return
            } catch (sc: SocketException) {
                Log.d(TAG, "SocketException : " + sc.message + " / " + sc.printStackTrace())
                handler.sendEmptyMessage(DOWNLOAD_ERR)
                return
            } catch (ex: Exception) {
                Log.d(TAG, "Exception : " + ex.message + " / " + ex.printStackTrace())
                handler.sendEmptyMessage(DOWNLOAD_ERR)
                return
            } finally {
                Log.d(TAG, "Thread finally")
                // The status is set to STOP before the outcome is known. The DOWNLOAD_END handler
                // raises it to complete.
                lockerItem.status = Define.DOWNLOAD_STOP

                (DialogMain.context as DialogMain).download_stop()

                // The streams are closed before measuring, so the length counts every byte
                // written.
                output?.flush()
                output?.close()
                input?.close()

                current_size = lockerPiece.length()
                percent = (current_size.toDouble() / lockerItem.fileSize.toDouble() * 100.0).toInt()

                // Only exactly 100 counts as done. Truncation matters here, since 9,999 of 10,000
                // gives 99 and the run ends as STOP.
                if (percent == 100) {
                    // The service and the progress notification are removed here on the worker
                    // thread before END is posted, so the handler is left with the completion
                    // notice only.
                    if (DestroyService.service_flag) {
                        activity.stopService(Intent(activity, DestroyService::class.java))
                    }

                    if (mNotificationDownProcess != null) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null
                    }

                    handler.sendEmptyMessage(DOWNLOAD_END)
                } else {
                    handler.sendEmptyMessage(DOWNLOAD_STOP)
                }
            }
        }

        fun getHandler(): Handler {
            return handler
        }

        companion object {
            /**
             * These fields are shared by all instances and are changed from the constructor, from
             * the handler callback and from the worker thread's finally block.
             */
            var mNotificationHelper: DownloadNotification? = null
            var mNotificationDownProcess: NotificationCompat.Builder? = null
            var downloadView: RemoteViews? = null

            /**
             * These are the message codes for the handler. DOWNLOAD_ING and DOWNLOAD_END also
             * serve as notification ids.
             */
            val DOWNLOAD_ING = 1
            val DOWNLOAD_STOP = 2
            val DOWNLOAD_END = 3
            val DOWNLOAD_EXPIRETIME = 4
            val DOWNLOAD_ERR = 5
            /**
             * When true, the next Downloader construction skips cancelling the background progress
             * notification, and that construction then resets it.
             */
            var mNotificationAction = false
        }
    }

    companion object {
        /**
         * Every DownloadThread2 instance submits to whichever executor the latest constructor
         * created.
         */
        internal var executorService: ExecutorService? = null
        internal var downloader: Downloader? = null
        /**
         * These actions are set on the NotificationReceiver intents that the notification button
         * fires.
         */
        val NOTIFY_START = "onplay_download_start"
        val NOTIFY_STOP = "onplay_download_stop"
    }
}
