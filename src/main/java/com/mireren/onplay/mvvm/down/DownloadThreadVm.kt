/*
 * Runs file downloads one at a time on a single worker thread and mirrors their progress in a
 * notification. download_starter marks the item in DownloadListAdapter.download_list as
 * downloading, then submits a Downloader for that position to a one-thread executor.
 * Downloader.run creates or measures the target file, requests the rest of it over HTTPS with a
 * Range header when part of it already exists, and streams bytes to disk until the stream ends or
 * the item's downloading LiveData stops being true. It reports each stage by sending message codes
 * to its handler. The handler runs on the thread that built the Downloader and there updates the
 * list, the notification objects shared in the companion and DestroyService, and moves on to the
 * next item when one finishes.
 */
package com.mireren.onplay.mvvm.down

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
import com.mireren.onplay.mvvm.down.DownloadListAdapter.Companion.download_flag
import com.mireren.onplay.mvvm.down.DownloadListAdapter.Companion.download_list
import com.mireren.onplay.mvvm.down.DownloadListAdapter.Companion.last_download_pos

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

/**
 * Holds the Activity passed to every Downloader it starts, which uses it for files, toasts,
 * notifications, broadcasts and services.
 */
class DownloadThreadVm(internal var activity: Activity) {
    val TAG = "OnPlayDownloadThread"
    class Downloader(private val activity: Activity, private val pos: Int): Runnable {
        val TAG = "OnPlayDownloadThread"
        val DOWN_ACTIVITY = "DownloadView"
        val CONNECT_TIMEOUT = 10000
        val UPDATE_TIME = 990
        /**
         * Records whether DownloadListAdapter.wifi_connection was true when this Downloader was
         * built; the STOP branch compares this with the current value.
         */
        var connect_flag = if(DownloadListAdapter.wifi_connection) 1 else 0
        var display_total_size = ""
        var current_size = 0L
        /**
         * Bytes already on disk when run() starts, 0 for a new file; the expected total comes from
         * download_list[pos].filesize instead.
         */
        var filesize = 0L
        var percent = 0

        // Notification
        companion object {
            /**
             * Message codes for the handler; DOWNLOAD_ING and DOWNLOAD_END also serve as
             * notification ids, so the progress notification (1) and the completion notification
             * (3) are separate entries.
             */
            val DOWNLOAD_ING = 1
            val DOWNLOAD_STOP = 2
            val DOWNLOAD_END = 3
            val DOWNLOAD_EXPIRETIME = 4
            val DOWNLOAD_SET = 5
            /**
             * These live in the companion, so every Downloader shares one helper, one progress
             * builder and one RemoteViews, and one download's cleanup clears them for the next.
             */
            var mNotificationHelper: DownloadNotification? = null
            var mNotificationDownProcess:NotificationCompat.Builder? = null
            var downloadRemoteView: RemoteViews? = null
            var mNotificationAction = false
        }

        init {
            // Created only by the first Downloader; later ones reuse the companion values.
            if(mNotificationHelper == null) {
                mNotificationHelper = DownloadNotification(activity)
                mNotificationHelper!!.downloadComplete()
                mNotificationHelper!!.downloadProcess()
            }

            if(downloadRemoteView == null) {
                downloadRemoteView = RemoteViews(activity.packageName, R.layout.notification_download_view)
            }

            // A leftover progress notification is cancelled when Common.getActivityCheck returns
            // false for DOWN_ACTIVITY, unless mNotificationAction is set.
            if(!Common.getActivityCheck(activity, DOWN_ACTIVITY) && !mNotificationAction) {
                if(mNotificationDownProcess != null) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                }
            }
            // mNotificationAction is one-shot: clearing it here means it only spares the progress
            // notification for the single Downloader built next.
            mNotificationAction = false
        }


        override fun run() {
            var file = File(download_list[pos].filepath)
            if(!file.exists()) {
                try {
                    Common.directoryCheck()

                    if (!file.createNewFile()) {
                        activity.runOnUiThread { Toast.makeText(activity, "파일 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show() }
                    }
                } catch(e: IOException) {
                    Log.d(TAG, "${e.message} / ${e.printStackTrace()}")
                    // This path queues STOP but does not return, so execution goes on to the size
                    // check and the request below.
                    handler.sendEmptyMessage(DOWNLOAD_STOP)
                }
            } else {
                // The existing length becomes both the resume offset and the value for the
                // completeness test below.
                filesize = file.length()
            }

            // A file on disk at least as long as the expected size counts as already complete, so
            // nothing is requested; it is reported complete, which starts the next one.
            if(download_list[pos].filesize!! <= filesize) {
                // run() executes on a worker thread, so LiveData must be updated with postValue
                download_list[pos].downloading!!.postValue(false)
                download_flag = false
                handler.sendEmptyMessage(DOWNLOAD_END)
                return
            }

            var inputStream: BufferedInputStream? = null
            var outputStream: FileOutputStream? = null
            display_total_size = Common.displaySize(download_list[pos].filesize!!)

            try {
                // Handled on the handler's thread, where downloading is posted true again and
                // download_flag is set.
                handler.sendEmptyMessage(DOWNLOAD_SET)

                val url = URL(download_list[pos].download_url)
                val urlConn = url.openConnection() as HttpsURLConnection

                urlConn.doInput = true
                // Resumes only from a partial file: 4000 bytes on disk of an expected 10000 sends
                // Range bytes=4000-, while an empty file sends no Range header.
                if(0 < filesize &&  filesize < download_list[pos].filesize!!) {
                    urlConn.setRequestProperty("Accept-Ranges", "bytes")
                    urlConn.setRequestProperty("Range", "bytes=$filesize-")
                }

                // Both limits are 10 s; the read timeout applies to each blocking read in the
                // loop.
                urlConn.connectTimeout = CONNECT_TIMEOUT
                urlConn.readTimeout = CONNECT_TIMEOUT
                // Reading responseCode sends the request. A 403 is reported as an expired
                // download. This return still runs the finally block, which posts downloading
                // false and sends DOWNLOAD_STOP unless the file is already complete.
                if(urlConn.responseCode == 403) {
                    handler.sendEmptyMessage(DOWNLOAD_EXPIRETIME)
                    return
                }

                inputStream = BufferedInputStream(urlConn.inputStream)
                // Append mode for a ranged (206) answer, so resumed bytes land after the existing
                // part of the file. A server that ignores Range sends the whole file, which
                // replaces it.
                outputStream = FileOutputStream(file.absolutePath, urlConn.responseCode == 206)
                val data = ByteArray(8192)
                var bytesRead: Int = 0
                var prevTime = 0L
                Log.d(TAG, "download ${download_list[pos].downloading!!.value}")
                // Ends at end of stream (-1) or as soon as the item's downloading value is no
                // longer true, which is how a pause set elsewhere stops the transfer.
                while(bytesRead != -1 && download_list[pos].downloading!!.value == true) {
                    val curTime = System.currentTimeMillis()

                    // Writes the chunk from the previous pass before reading the next: the first
                    // pass writes 0 bytes, and the final read of -1 ends the loop without a write.
                    outputStream.write(data, 0, bytesRead)
                    bytesRead = inputStream.read(data)

                    // prevTime starts at 0, so the first pass always reports; after that progress
                    // goes out at most about once every 990 ms.
                    if(curTime >= prevTime + UPDATE_TIME) {
                        current_size = file.length()
                        // Truncated percent of bytes on disk: 4500 of 10000 gives 45, and 9999 of
                        // 10000 gives 99.99, reported as 99.
                        percent = ((current_size.toDouble() / download_list[pos].filesize!!.toDouble()) * 100).toInt()

                        handler.sendEmptyMessage(DOWNLOAD_ING)
                        prevTime = curTime
                    }
                }
                Log.d(TAG, "download End")
            } catch (pe:ProtocolException) {
                Log.d(TAG, "ProtocolException : ${pe.message} / ${pe.printStackTrace()}")
            } catch (e: SSLException) {
                Log.d(TAG, "SSLException : ${e.message} / ${e.printStackTrace()}")
            } catch (se: SocketException) {
                Log.d(TAG, "SocketException : ${se.message} / ${se.printStackTrace()}")
            } catch (e: Exception) {
                Log.d(TAG, "Exception : ${e.message} / ${e.printStackTrace()}")
            } finally {
                Log.d(TAG, "Thread finally ${download_list[pos].filename}")
                // Runs on every exit from the try, including the 403 return and caught exceptions,
                // so the item ends marked as not downloading and download_flag is cleared.
                download_list[pos].downloading!!.postValue(false)
                download_flag = false

                outputStream?.flush()
                outputStream?.close()
                inputStream?.close()

                val download_file = File(download_list[pos].filepath)
                // Asks the media scanner to index the file, whether or not it is complete.
                activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(download_file)))

                current_size = file.length()
                percent = ((current_size.toDouble() / download_list[pos].filesize!!.toDouble()) * 100).toInt()

                // Only an exact 100 counts as done: the file must be at least the expected size
                // and less than 1% over it. Any other value, including a short file after a pause
                // or an error, sends STOP.
                if(percent == 100) {
                    if(DestroyService.service_flag)
                        activity.stopService(Intent(DownloadView.activity, DestroyService::class.java))

                    if(mNotificationDownProcess != null) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null
                    }
                    handler.sendEmptyMessage(DOWNLOAD_END)
                } else {
                    handler.sendEmptyMessage(DOWNLOAD_STOP)
                }

                // Clears the shared progress builder for both outcomes on this thread; when the
                // queued STOP message is handled, it may build a new paused notification from the
                // shared objects.
                if(mNotificationDownProcess != null) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                }
            }
        } // run

        /**
         * Handler(Callback) without a Looper binds to the Looper of the thread constructing this
         * Downloader, so these branches run there and not on the download thread. They read
         * percent as last written by run().
         */
        val handler = Handler(Handler.Callback {
            if(it.what == DOWNLOAD_SET) {
                download_list[pos].downloading!!.postValue(true)
                download_flag = true
            } else if(it.what == DOWNLOAD_ING) {
                var download_file = File(download_list[pos].filepath)

                // Refreshes the whole list on each tick so the row for pos shows its new progress.
                DownloadView.downloadlist_adapter!!.notifyDataSetChanged()

                // The progress notification is shown only while Common.getActivityCheck returns
                // false for DOWN_ACTIVITY; otherwise any existing one is cancelled.
                if(!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                    if(mNotificationDownProcess == null) {
                        mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadRemoteView!!)
                    }

                    if(percent == 100) {
                        if(mNotificationDownProcess != null) {
                            mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                            mNotificationDownProcess = null
                        }
                    } else {
                        mNotificationDownProcess!!.setOngoing(true)

                        if(download_file.exists()) {
                            downloadRemoteView!!.setTextViewText(
                                R.id.notify_download_filename,
                                download_list[pos].filename.toString()
                            )
                            downloadRemoteView!!.setTextViewText(
                                R.id.notify_download_percent,
                                download_list[pos].status_text!!.value
                            )
                            downloadRemoteView!!.setTextColor(
                                R.id.notify_download_percent,
                                activity.resources.getColor(R.color.text_blue)
                            )
                            downloadRemoteView!!.setProgressBar(
                                R.id.notify_download_progressbar,
                                100, percent, false
                            )
                            downloadRemoteView!!.setImageViewResource(
                                R.id.notify_download_btn,
                                android.R.drawable.ic_media_pause
                            )
                            // Pause button: a broadcast to NotificationReceiver with action
                            // NOTIFY_STOP. The STOP branch uses the same request code 0 with
                            // NOTIFY_START. The actions differ, so these are two distinct
                            // PendingIntents, and FLAG_UPDATE_CURRENT refreshes each one when it
                            // is reused.
                            val intent = Intent(activity, NotificationReceiver::class.java)
                            intent.action = DownloadView.NOTIFY_STOP
                            val pendingIntent = PendingIntent.getBroadcast(
                                activity,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            downloadRemoteView!!.setOnClickPendingIntent(
                                R.id.notify_download_btn,
                                pendingIntent
                            )

                            mNotificationHelper!!.manager.notify(
                                DOWNLOAD_ING,
                                mNotificationDownProcess!!.build()
                            )

                            // Starts DestroyService only when its service_flag is false. From
                            // Android O, startForegroundService is the call that lets a service be
                            // started while the app may be in the background.
                            if (!DestroyService.service_flag) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    activity.startForegroundService(
                                        Intent(
                                            activity,
                                            DestroyService::class.java
                                        )
                                    )
                                } else {
                                    activity.startService(Intent(activity, DestroyService::class.java))
                                }
                            }
                        }
                    }
                } else {
                    if(mNotificationDownProcess != null) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null
                    }
                }
            } else if(it.what == DOWNLOAD_STOP) {
                if(!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                    if(mNotificationDownProcess == null) {
                        mNotificationDownProcess = mNotificationHelper!!.getDownloadProcessNotification(downloadRemoteView!!)
                    }

                    // A paused notification is not ongoing, so the user can dismiss it; its button
                    // switches to play and sends NOTIFY_START.
                    mNotificationDownProcess!!.setOngoing(false)

                    val download_file = File(download_list[pos].filepath)
                    if(download_file.exists()) {
                        downloadRemoteView!!.setTextViewText(R.id.notify_download_filename, download_list[pos].filename.toString())
                        downloadRemoteView!!.setTextViewText(R.id.notify_download_percent, "대기 ${Common.displaySize(download_file.length())}/${Common.displaySize(download_list[pos].filesize!!)} (${percent}%)")
                        downloadRemoteView!!.setTextColor(R.id.notify_download_percent, activity.resources.getColor(R.color.text_gray))
                        downloadRemoteView!!.setProgressBar(R.id.notify_download_progressbar, 100, percent, false)
                        downloadRemoteView!!.setImageViewResource(R.id.notify_download_btn, android.R.drawable.ic_media_play)
                        val intent = Intent(activity, NotificationReceiver::class.java)
                        intent.action = DownloadView.NOTIFY_START
                        val pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        downloadRemoteView!!.setOnClickPendingIntent(R.id.notify_download_btn, pendingIntent)

                        mNotificationHelper!!.manager.notify(DOWNLOAD_ING, mNotificationDownProcess!!.build())
                    }
                } else {
                    download_list[pos].status_btn!!.value = 1
                    if(mNotificationDownProcess != null) {
                        mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                        mNotificationDownProcess = null
                    }
                }

                // Restarts over Wi-Fi: if wifi_connection was false when this download began but
                // is true now, wifiDownloadStart is called.
                if(connect_flag == 0 && DownloadListAdapter.wifi_connection) {
                    DownloadListAdapter.wifiDownloadStart()
                }

                DownloadView.update()
            } else if(it.what == DOWNLOAD_END) {
                // Set before nextDownloadCheck runs, so that check already sees this item as
                // complete.
                download_list[pos].download_complete = true
                DownloadListAdapter.nextDownloadCheck()

                if(!Common.getActivityCheck(activity, DOWN_ACTIVITY)) {
                    mNotificationHelper!!.manager.cancel(DOWNLOAD_ING)
                    mNotificationDownProcess = null
                    val title = download_list[pos].filename!!
                    // Incremented for each completion reported while the list screen is not shown,
                    // and passed as a string with the title to the completion notification.
                    DownloadView.notification_count += 1
                    val downloadCompleteNotification = mNotificationHelper!!.getDownCompleteNotification(title, DownloadView.notification_count.toString())
                    // Posted under id DOWNLOAD_END (3), separate from the progress id 1, so it
                    // stays after the progress notification is cancelled.
                    mNotificationHelper!!.manager.notify(DOWNLOAD_END, downloadCompleteNotification.build())
                }

                DownloadView.update()
            } else if(it.what == DOWNLOAD_EXPIRETIME) {
                Toast.makeText(activity, "다운로드 유효기간이 지났습니다.\n리스트에서 삭제됩니다.", Toast.LENGTH_LONG).show()
                // The expired item is removed from the database by filehash and from the view
                // model; the file on disk is not touched here.
                DBController.deleteDownloadList(download_list[pos].filehash!!)
                DownloadView.download_list_viewmodel.remove(download_list[pos])
                DownloadView.update()
            }
            // Returning true marks every message as handled, including unknown codes.
            true
        })
    } // downloader

    companion object {
        /**
         * With one thread, submitted Downloaders run one after another in the order they were
         * queued.
         */
        internal var executorService: ExecutorService? = null
        internal var downloader: Downloader? = null
    }

    init {
        // Runs each time a DownloadThreadVm is constructed, replacing the shared pool reference.
        executorService = Executors.newFixedThreadPool(1)
    }

    fun download_starter(downloadItemViewModel: DownloadItemViewModel, start_pos: Int) {
        // Stored in DownloadListAdapter before the job is queued.
        last_download_pos = start_pos
        // set here on the main thread: run() reads it before a posted value would arrive
        downloadItemViewModel.downloading!!.value = true
        // The Downloader is constructed here on the calling thread, so its handler binds to this
        // thread's Looper, while run() executes on the pool thread.
        executorService!!.submit(Downloader(activity, start_pos))
    }
}
