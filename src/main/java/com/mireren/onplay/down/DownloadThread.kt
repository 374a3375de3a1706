/*
 * Downloads files one at a time and reports their progress to the download list and to a
 * status-bar notification. DownloadThread makes a one-thread pool and submits one Downloader for
 * each DownloadObject. Downloader.run resumes from the bytes already on disk, copies the response
 * to the file and posts DOWNLOAD_ING, STOP, END or EXPIRETIME codes to its Handler. The Handler
 * refreshes DownloadActivity's adapter, updates or cancels the notification, and after a stop or
 * finish lets the adapter pick the next download. The notification builder, helper and RemoteViews
 * sit in a companion object, so every Downloader shares them.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.common.service.DownloadNotification
import com.mireren.onplay.common.service.NotificationReceiver
import com.mireren.onplay.db.DBController
import com.mireren.onplay.db.DownloadObject

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/*
ExecutorService는 작업을 실행하고 관리하는 메서드를 제공
ExecutorService는 작업을 실행하기 위해 스레드 풀을 관리하고 각 스레드에 작업을 할당
스레드 풀은 미리 생성된 스레드의 집합을 나타냄
ExecutorService는 이 스레드 풀에서 작업을 분배하고 작업이 완료되면 스레드를 반환
*/

class DownloadThread (internal var activity: Activity){
    val TAG = "OnPlayDownloadThread"

    public var hash = "";

    companion object {
        /**
         * Shared by all DownloadThread instances; each construction replaces it with a new pool,
         * and the old pool is not shut down here.
         */
        internal var executorService: ExecutorService? = null
        internal var downloader: Downloader? = null
    }

    /**
     * Runnable for one DownloadObject; its fields are written on the pool thread by run() and read
     * by the handler when it formats progress.
     */
    class Downloader(private val activity: Activity, private val downloadObject: DownloadObject) : Runnable {
        val TAG = "OnPlayDownloadThread"
        val DOWN_ACTIVITY = "DownloadActivity"

        /**
         * Milliseconds, used for both the connect timeout and the read timeout; UPDATE_TIME is the
         * minimum gap in milliseconds between two progress messages.
         */
        val CONNECT_TIMEOUT = 10000
        val UPDATE_TIME = 1200

        /**
         * Bytes already on disk when run() starts, which is the resume offset; the expected total
         * is downloadObject.filesize.
         */
        var filesize: Long = 0
        var current_size: Long = 0
        /**
         * Whole percent from file length over expected size, truncated: 5,000,000 of 20,000,000
         * bytes gives 25, and 19,999,999 gives 99.
         */
        var percent: Int = 0
        var display_total_size = ""

        /**
         * Wi-Fi state captured at construction, 1 if Wi-Fi was up; on a stop, a download begun
         * without Wi-Fi lets the adapter start its Wi-Fi downloads once Wi-Fi is up.
         */
        var connect_flag = 0

        companion object {
            /**
             * These codes are also notification IDs: progress is always posted under 1 and the
             * completion notice under 3, so cancelling 1 removes only the progress notification.
             */
            val DOWNLOAD_ING = 1
            val DOWNLOAD_STOP = 2
            val DOWNLOAD_END = 3
            val DOWNLOAD_EXPIRETIME = 4

            var mNotificationAction = false
            var mNotificationDownProcess: NotificationCompat.Builder? = null
            var mNotificationHelper: DownloadNotification? = null
            var downloadView: RemoteViews? = null
        }
        /**
         * Only the first Downloader creates the shared helper and the RemoteViews; later ones
         * reuse them. When Common.getActivityCheck reports false for DownloadActivity and the
         * action flag is clear, a leftover progress notification is cancelled before the new
         * download starts.
         */
        init {
            connect_flag = if (DownloadAdapter.wifi_connection) {
                1
            } else {
                0
            }

            if (mNotificationHelper == null) {
                mNotificationHelper = DownloadNotification(activity)

                mNotificationHelper!!.downloadComplete()
                mNotificationHelper!!.downloadProcess()
            }

            if (downloadView == null) {
                downloadView = RemoteViews(activity.packageName, R.layout.notification_download_view)
            }

            if (!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                if (mNotificationAction == false && mNotificationDownProcess != null) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                }
            }

            mNotificationAction = false
        }

        /**
         * This constructor binds the handler to the Looper of the thread that builds the
         * Downloader, so messages sent from run() on the pool thread are handled there. That
         * thread must have a Looper.
         */
        val handler = Handler(Handler.Callback { msg ->
            when {
                // Progress: the list is redrawn every time, but the notification is shown only
                // while getActivityCheck is false; otherwise any progress notification is
                // cancelled.
                msg.what == DOWNLOAD_ING -> {
                    DownloadActivity.download_adapter!!.notifyDataSetChanged()

                    if (!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                        if (mNotificationDownProcess == null) {
                            mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadView!!)
                        }
                        // At 100% the progress notification is removed instead of updated; the
                        // completion notice comes from DOWNLOAD_END.
                        if (percent == 100) {
                            if (mNotificationDownProcess != null) {
                                mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                                mNotificationDownProcess = null
                            }
                        } else {
                            val file = File(downloadObject.filepath)
                            mNotificationDownProcess!!.setOngoing(true)

                            // Reads the file length again at this moment, so the byte count can be
                            // ahead of the percent computed on the pool thread.
                            val percent_text = "전송중 ${Common.displaySize(file.length())}/${Common.displaySize(downloadObject.filesize!!)} ($percent%)"

                            // If the file is missing, nothing is posted, though the builder was
                            // already marked ongoing.
                            if (file.exists()) {
                                downloadView!!.setTextViewText(R.id.notify_download_filename, downloadObject.filename.toString())
                                downloadView!!.setTextViewText(R.id.notify_download_percent, percent_text)
                                downloadView!!.setTextColor(R.id.notify_download_percent, activity.resources.getColor(R.color.text_blue))
                                downloadView!!.setProgressBar(R.id.notify_download_progressbar, 100, percent, false)
                                downloadView!!.setImageViewResource(R.id.notify_download_btn, android.R.drawable.ic_media_pause)

                                val playerClickIntent = Intent(activity, NotificationReceiver::class.java)
                                playerClickIntent.action = DownloadActivity.NOTIFY_STOP
                                // Request code 0 serves both pause and resume; their different
                                // actions keep the two PendingIntents apart, and
                                // FLAG_UPDATE_CURRENT refreshes the existing one.
                                val pendingPlayerClickIntent = PendingIntent.getBroadcast(activity, 0, playerClickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                downloadView!!.setOnClickPendingIntent(R.id.notify_download_btn, pendingPlayerClickIntent)

                                mNotificationHelper!!.manager.notify(DOWNLOAD_ING, mNotificationDownProcess!!.build())

                                // Starts DestroyService once while a notified download runs; from
                                // Android O a background app must use startForegroundService.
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
                            mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                            mNotificationDownProcess = null
                        }
                    }
                }
                // Stop: the notification is no longer ongoing, so the user can dismiss it, and the
                // button switches to play with the NOTIFY_START action.
                msg.what == DOWNLOAD_STOP -> {
                    if (!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                        if (mNotificationDownProcess == null) {
                            mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadView!!)
                        }

                        mNotificationDownProcess!!.setOngoing(false)

                        val file = File(downloadObject.filepath)
                        if (file.exists()) {
                            downloadView!!.setTextViewText(R.id.notify_download_filename, downloadObject.filename.toString())
                            downloadView!!.setTextViewText(R.id.notify_download_percent, "대기 ${Common.displaySize(file.length())}/${Common.displaySize(downloadObject.filesize!!)} ($percent%)")
                            downloadView!!.setTextColor(R.id.notify_download_percent, activity.resources.getColor(R.color.text_gray))
                            downloadView!!.setProgressBar(R.id.notify_download_progressbar, 100, percent, false)
                            downloadView!!.setImageViewResource(R.id.notify_download_btn, android.R.drawable.ic_media_play)

                            val playerClickIntent = Intent(activity, NotificationReceiver::class.java)
                            playerClickIntent.action = DownloadActivity.NOTIFY_START
                            val pendingPlayerClickIntent = PendingIntent.getBroadcast(activity, 0, playerClickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                            downloadView!!.setOnClickPendingIntent(R.id.notify_download_btn, pendingPlayerClickIntent)

                            mNotificationHelper!!.manager.notify(DOWNLOAD_ING, mNotificationDownProcess!!.build())
                        }
                    } else {
                        if (mNotificationDownProcess != null) {
                            mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                            mNotificationDownProcess = null
                        }
                    }

                    // A download started without Wi-Fi hands over to the adapter once Wi-Fi is up.
                    if (connect_flag == 0) {
                        if (DownloadAdapter.wifi_connection) {
                            DownloadActivity.download_adapter!!.wifiDownloadStart()
                        }
                    }

                    DownloadActivity.checkSpace()
                    DownloadActivity.download_adapter!!.notifyDataSetChanged()
                }
                // Marks the item complete before nextDownloadCheck so that the adapter sees it as
                // finished when it picks the next item.
                msg.what == DOWNLOAD_END -> {
                    downloadObject.download_complete = true

                    DownloadActivity.download_adapter!!.nextDownloadCheck()

                    if (!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null

                        // The completion notice uses the incremented
                        // DownloadActivity.notification_count as text, so each finished file gets
                        // a new number.
                        val builder = mNotificationHelper!!.getDownCompleteNotification(
                            downloadObject.filename!!,
                            (++DownloadActivity.notification_count).toString()
                        )

                        mNotificationHelper!!.manager.notify(DOWNLOAD_END, builder.build())
                    }
                    DownloadActivity.checkSpace()
                    DownloadActivity.download_adapter!!.notifyDataSetChanged()
                }
                // Sent when the server answers 403; the item is dropped from both the database (by
                // filehash) and the in-memory list.
                msg.what == DOWNLOAD_EXPIRETIME -> {
                    Toast.makeText(activity, "다운로드 유효기간이 지났습니다.\n리스트에서 삭제됩니다.", Toast.LENGTH_LONG).show()
                    DBController.deleteDownloadList(downloadObject.filehash!!)
                    DownloadActivity.download_list.remove(downloadObject)

                    DownloadActivity.download_adapter!!.notifyDataSetChanged()
                }
            }

            // Returning true marks every message as handled.
            true
        })

        /**
         * Order: ensure the file exists, skip finished files, open a possibly ranged HTTPS
         * request, copy the stream, then in finally report END or STOP from the final file length.
         */
        override fun run() {
            val file = File(downloadObject.filepath)
            if(!file.exists()){
                try {
                    // A missing file is created empty so that the stream can open it; filesize
                    // stays 0 and the whole file is requested.
                    Common.directoryCheck()

                    if (!file.createNewFile()) {
                        activity.runOnUiThread { Toast.makeText(activity, "파일 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: IOException) {
                    Log.d(TAG, "${e.message} / ${e.printStackTrace()}")
                    handler.sendEmptyMessage(DOWNLOAD_STOP)
                }
            } else {
                // An existing partial file's length becomes the resume offset.
                this.filesize = file.length()
            }

            // If the file on disk is already at least the expected size, no request is made. The
            // flags are cleared and the item is reported complete, which starts the next one.
            if(downloadObject.filesize!! <= this.filesize){
                downloadObject.downloading = false
                DownloadAdapter.download_flag = false
                handler.sendEmptyMessage(DOWNLOAD_END)

                return
            }

            var bis: BufferedInputStream? = null
            var fos: FileOutputStream? = null

            // Formatted once per run from the expected total.
            display_total_size = Common.displaySize(downloadObject.filesize!!)

            try {
                val url = URL(downloadObject.download_url)
                // The cast admits only HTTPS URLs; any other connection type throws, which the
                // last catch logs before finally reports a stop.
                val con = url.openConnection() as HttpsURLConnection
                con.doInput = true
                // resume from the bytes already on disk
                if (this.filesize > 0 && this.filesize < downloadObject.filesize!!) {
                    // With 3,000,000 bytes on disk this asks for "bytes=3000000-", the remainder
                    // of the file.
                    con.setRequestProperty("Accept-Ranges", "bytes")
                    con.setRequestProperty("Range", "bytes=" + this.filesize + "-")
                }
                con.connectTimeout = CONNECT_TIMEOUT
                con.readTimeout = CONNECT_TIMEOUT

                // Reading responseCode sends the request. After this return the finally block
                // still runs and, since the file is short of the total, also sends DOWNLOAD_STOP.
                if(con.responseCode == 403){
                    handler.sendEmptyMessage(DOWNLOAD_EXPIRETIME)

                    return
                }

                bis = BufferedInputStream(con.inputStream)
                // Append mode only for a ranged (206) response, which is added after the partial
                // bytes already on disk. A server that ignores Range sends the whole file, which
                // replaces them.
                fos = FileOutputStream(file.absolutePath, con.responseCode == 206)

                // Each pass writes the bytes from the previous read, so the first pass writes 0
                // bytes and the -1 at end of stream is never written.
                val buffer = ByteArray(8192)
                var count = 0
                var timer: Long = 0
                // Both flags are set only once the stream is open; clearing
                // downloadObject.downloading elsewhere ends the loop after the current chunk.
                downloadObject.downloading = true
                DownloadAdapter.download_flag = true

                while (count != -1 && downloadObject.downloading) {
                    val cur_time = System.currentTimeMillis()
                    fos.write(buffer, 0, count)
                    count = bis.read(buffer)

                    // timer starts at 0, so the first pass always reports; after that reports are
                    // at least 1200 ms apart, with the percent taken from the real file length.
                    if (cur_time >= timer + UPDATE_TIME) {
                        current_size = file.length()
                        percent = ((current_size.toDouble()) / (downloadObject.filesize!!.toDouble()) * 100).toInt()
                        handler.sendEmptyMessage(DOWNLOAD_ING)

                        timer = cur_time
                    }

                    if (count < 0) {
                        break
                    }
                }
            } catch (e: ProtocolException) {
                // Each failure is only logged; finally then decides from the bytes written whether
                // the item counts as stopped or complete.
                Log.d(TAG, "ProtocolException : ${e.message} / ${e.printStackTrace()}")
            } catch (e: SSLException) {
                Log.d(TAG, "SSLException : ${e.message} / ${e.printStackTrace()}")
            } catch (e: SocketException) {
                Log.d(TAG, "SocketException : ${e.message} / ${e.printStackTrace()}")
            } catch (e: Exception) {
                Log.d(TAG, "Exception : ${e.message} / ${e.printStackTrace()}")
            } finally {
                Log.d(TAG, "Thread finally")

                // Runs after every path through the try, including the 403 return, so the busy
                // flags are always cleared and the streams closed.
                downloadObject.downloading = false
                DownloadAdapter.download_flag = false

                fos?.flush()
                fos?.close()
                bis?.close()

                // Asks the media scanner to index the file, whether it is complete or partial.
                activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)))

                current_size = file.length()
                percent = ((current_size.toDouble()) / (downloadObject.filesize!!.toDouble()) * 100).toInt()

                // Only exactly 100 counts as done; any shortfall, such as 99 from a truncated
                // ratio, is reported as a stop so the file can be resumed.
                if(percent == 100){
                    if (DestroyService.service_flag) {
                        activity.stopService(Intent(DownloadActivity.activity, DestroyService::class.java))
                    }
                    if (mNotificationDownProcess != null) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null
                    }
                    handler.sendEmptyMessage(DOWNLOAD_END)
                } else {
                    handler.sendEmptyMessage(DOWNLOAD_STOP)
                }

                // Cancels the progress notification on the pool thread; the queued STOP message is
                // handled later on the handler's thread and can post it again.
                if (mNotificationDownProcess != null) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                }
            }
        }
    }

    init {
        // One thread means submitted Downloaders run strictly one after another, each waiting in
        // the queue until the previous run() returns.
        executorService = Executors.newFixedThreadPool(1)
        // newCachedThreadPool: 작업의 양에 따라 스레드 수를 조절, 스레드 재사용 가능
        // newFixedThreadPool: 재사용 가능한 고정된 개수의 스레드를 가지고 있다. 고정된 스레드 수 이상의 작업이 들어오면 이전 스레드가 작업을 마칠 때까지 기다린다.
        // newScheduledThreadPool: 특정 시간 뒤에 작업을 실행할 수 있는 스레드 풀을 만든다.
        // newSingleThreadExecutor: 하나의 스레드 재사용
    }

    /**
     * Records the list position for the adapter and queues a new Downloader; it is built on the
     * caller's thread, which therefore hosts its handler.
     */
    fun download_starter(downloadObject: DownloadObject, start_pos: Int) {
        DownloadAdapter.last_download_pos = start_pos
        executorService!!.submit(Downloader(activity, downloadObject))
    }

    // 초기화
    var fileIndex: Long = 0
    var pause = false

    /**
     * Resets the offset to 0 and clears the pause flag.
     */
    fun setStart() {
        Log.d(TAG, "setStart()")
        this.fileIndex = 0
        this.pause = false
    }

    /**
     * Same as setStart() but keeps the given offset.
     */
    fun setStart(fileIndex: Long) {
        Log.d(TAG, "setStart($fileIndex)")
        this.fileIndex = fileIndex
        this.pause = false
    }

    /**
     * Only sets the pause flag; a running transfer follows downloadObject.downloading, not this
     * flag.
     */
    fun setStop() {
        Log.d(TAG, "setStop()")
        this.pause = true
    }

    public fun isPause(): Boolean {
        return pause
    }
}
