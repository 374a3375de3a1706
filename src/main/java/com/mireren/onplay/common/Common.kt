/*
 * Gathers stateless helpers in a companion object: device and install facts (installer package,
 * SIM operator, advertising ID), formatting of play times and byte sizes, extraction of a
 * streaming hash from a video URL, free-space checks, and choice or creation of storage folders.
 * Each helper takes everything it needs as arguments, and only the log tag is shared between them.
 * The advertising ID can be fetched two ways: getGoogleAdId blocks its caller until the lookup
 * finishes, while GetAAIDTask runs the lookup on a background thread and hands the result to
 * MainActivity.sendOneStoreInfo afterwards.
 */
package com.mireren.onplay.common

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import com.mireren.onplay.MainActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.File
import java.io.IOException

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/*
 * 일반적으로 사용되는 부분을 함수로 관리.
 */

class Common {
    companion object {
        /**
         * Log tag used by every helper here, including the nested task, and exposed to other
         * classes through getTAG.
         */
        private val TAG = "OnPlayCommon"

        fun getTAG(): String {
            return TAG;
        } // end fun getTAG():String

        // MARK: 1. 설치경로 구하기.
        fun getInstallerPackageName(context: Context): String {
            val mContext = context.applicationContext
            val installerPackageName = mContext.packageManager
                .getInstallerPackageName(mContext.packageName)
            // A null or empty installer name is replaced by a fixed placeholder, so callers always
            // receive a non-empty string.
            return if (!TextUtils.isEmpty(installerPackageName)) installerPackageName.toString() else "UNKNOWN_INSTALLER"
        } // end fun getInstallerPackageName(context:Context):String

        // MARK: 2. SIM Operator 구하기.
        fun getSimOperator(context: Context): String {
            val tManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The operator code is read only when the SIM reports the ready state; any other SIM
            // state yields the placeholder.
            if (tManager != null && tManager.simState == TelephonyManager.SIM_STATE_READY) {
                return tManager.simOperator
            }
            return "UNKNOWN_SIM_OPERATOR"
        } // end fun getSimOperator(context: Context): String

        // MARK: 3. Advertiser Id 구하기.
        fun getGoogleAdId(context: Context): String = runBlocking { // should return `googleAdId`
            // runBlocking holds the calling thread until the launched coroutine joins, so the
            // value returned is whatever the coroutine last wrote; it stays empty when any of the
            // three caught exceptions occurs.
            var googleAdId = ""

            // The launched coroutine inherits runBlocking's event loop, so the advertising ID
            // lookup itself runs on the caller's thread.
            launch {
                if (context != null) {
                    val mContext = context.applicationContext
                    try {
                        val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext)
                        googleAdId = if (idInfo != null) {
                            idInfo.id!!
                        } else {
                            "UNKNOWN_ADID"
                        }
                    } catch (e: GooglePlayServicesNotAvailableException) {
                        Log.d(TAG, e.message.toString())
                        googleAdId = ""
                    } catch (e: GooglePlayServicesRepairableException) {
                        Log.d(TAG, e.message.toString())
                        googleAdId = ""
                    } catch (e: IOException) {
                        Log.d(TAG, e.message.toString())
                        googleAdId = ""
                    }
                }
            }.join()
            googleAdId
        } // end fun getGoogleAdId(context: Context): String

        // MARK: 4. 비디오  해시 구하기
        fun getStreamingHash(video_url: String): String {
            var streaming_hash = ""
            try {
                // Kotlin's split keeps trailing empty parts, so "a/v/abc.mp4" gives ["a/v/abc",
                // ""] and the hash is "abc"; a URL without ".mp4" yields one part and an empty
                // hash.
                val urlParts = video_url.split(".mp4").toTypedArray()
                if (urlParts.size >= 2) {
                    val pathSegments = urlParts[0].split("/").toTypedArray()
                    // Takes the last "/" segment before the first ".mp4", so a query string after
                    // the extension does not affect the result.
                    streaming_hash = pathSegments[pathSegments.size - 1]
                }
            } catch (e: Exception) {
                streaming_hash = ""
            }
            return streaming_hash
        } // end fun getStreamingHash(video_url: String): String

        // MARK: 5. play_time 재생구간의 표시방법을 결정한다.
        fun setPlayTimeString(play_time: Int): String {
            var play_time = play_time
            var play_time_string = ""
            // Milliseconds are reduced step by step: 3,725,000 ms becomes 3725 s, leaving sec 5,
            // then 62 min, giving hour 1 and min 2.
            play_time = play_time / 1000
            val sec = play_time % 60
            play_time /= 60
            val hour = play_time / 60
            val min = play_time % 60
            var hourV = ""
            var minV = ""
            var secV = ""
            hourV = "" + hour
            if (min < 10) {
                minV = "0$min"
            } else {
                minV = "" + min
            }
            if (sec < 10) {
                secV = "0$sec"
            } else {
                secV = "" + sec
            }
            // Hours appear only when nonzero and are never zero-padded, while minutes and seconds
            // always have two digits, so 3,725,000 ms gives "1:02:05" and 125,000 ms gives
            // "02:05".
            if (hour > 0) {
                play_time_string = "$hourV:$minV:$secV"
            } else {
                play_time_string = "$minV:$secV"
            }
            return play_time_string
        } // end fun setPlayTimeString(play_time: Int): String

        // MARK: 6. 스토리지 사용가능한 공간 체크.
        fun checkSpace(filepath: String, totalsize: Long): Boolean {
            var totalsize = totalsize
            var canStore = false
            val sdCard = Environment.getExternalStorageDirectory()
            val path = sdCard.path
            val stat = StatFs(path)
            // Free bytes are computed from the external storage root, not from the volume that
            // holds filepath.
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            val tempFile = File(filepath)
            val availableSize = availableBlocks * blockSize
            // Bytes already present at filepath are subtracted from the required total; for
            // example, 500 MB needed with 200 MB already on disk only asks for 300 MB free.
            if (tempFile.exists()) {
                val temp_file_size = tempFile.length()
                totalsize -= temp_file_size
            }
            if (availableSize >= totalsize) {
                canStore = true
            }
            return canStore
        } // end fun checkSpace(filepath: String, totalsize: Long): Boolean

        // MARK: 7. 파일크기 표시.
        fun displaySize(size: Long): String {
            // Integer division happens before the float conversion, so any size under 1024 bytes
            // gives 0 and falls through all three checks to "0 KB".
            var temp = (size / 1024).toFloat()
            if (temp > 0f && temp < 1000) {
                return String.format("%.0f", temp) + " KB"
            }
            temp = temp / 1024f
            // Each step divides by 1024 again; 5,000,000 bytes gives 4882 KB, which is not under
            // 1000, and then about 4.77 MB, which prints as "5 MB".
            if (temp > 0f && temp < 1000) {
                return String.format("%.0f", temp) + " MB"
            }
            temp = temp / 1024f
            if (temp > 0f && temp < 1000) {
                return String.format("%.2f", temp) + " GB"
            }
            return "0 KB"
        } // end fun displaySize(size: Long): String

        // MARK: 8. 엑티비티 상태 변경.
        fun getActivityCheck(activity: Activity, name: String): Boolean {
            val manager = activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
            // shortClassName begins with "." for classes in the app's own package; substring(1)
            // drops that dot before the name is compared by suffix.
            val activityName = manager.getRunningTasks(1)[0].topActivity!!.shortClassName.substring(1)
            Log.d(TAG, "ActivityName:" + activityName)
            return activityName.endsWith(name)
        } // end fun getActivityCheck(activity: Activity, name:String):Boolean

        // MARK:9.  스토어지확인.
        fun getDirectory(context: Context): String {
            var filepath = ""
            val filedirs = context.externalMediaDirs
            // A stored value of "0" selects the first media directory; any other value selects the
            // second when it exists, and an empty path is returned when there is only one.
            if(SharedPrefUtil.getSharedPreference(context, "setupStorage").equals("0")) {
                filepath = filedirs[0].absolutePath
            } else if(filedirs.size > 1) {
                filepath = filedirs[1].absolutePath
            } else {
                filepath = ""
            }
            return filepath
        } // end fun getDirectory(context:Context):String

        // MARK: 10.  폴더 체크
        fun directoryCheck(): String {
            var ready: Boolean // 다운로드 폴더 준비 여부
            var filepath = "" // 파일 저장 위치

            // First makes sure the public Downloads folder exists, creating it if needed, before
            // the onplay subfolder is checked.
            val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val path = downDir.absolutePath
            val dstDir = File(path)
            if(dstDir.exists() && dstDir.isDirectory) {
                // 있는 경우.
                val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                filepath = downDir.absolutePath
                ready = true
            } else {
                // 없는 경우 - 생성!
                if(dstDir.mkdir()) {
                    val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    filepath = downDir.absolutePath
                    ready = true
                } else ready = false
            }

            // The result is an empty string if Downloads cannot be created, the Downloads path if
            // the onplay subfolder cannot be created, and the onplay path otherwise.
            if(ready) {
                val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val path = downDir.absolutePath + "/onplay"
                val dstDir = File(path)
                if(dstDir.exists() && dstDir.isDirectory) {
                    // 있는 경우.
                    val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    filepath = downDir.absolutePath + "/onplay"
                } else {
                    // 없는 경우 - 생성!
                    if(dstDir.mkdir()) {
                        val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        filepath = downDir.absolutePath + "/onplay"
                    }
                }
            }

            return filepath
        } // end fun directoryCheck():String

        /**
         * Runs the same advertising ID lookup as getGoogleAdId, but off the calling thread, so it
         * does not block the caller.
         */
        class GetAAIDTask(val context: Context) : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String {
                Log.d(TAG, "doInBackground")
                var googleAdId: String
                try {
                    val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    googleAdId = if (idInfo != null) {
                        idInfo.id
                    } else {
                        "UNKNOWN_ADID"
                    }
                } catch (e: GooglePlayServicesNotAvailableException) {
                    Log.d(TAG, e.message.toString())
                    googleAdId = ""
                } catch (e: GooglePlayServicesRepairableException) {
                    Log.d(TAG, e.message.toString())
                    googleAdId = ""
                } catch (e: IOException) {
                    Log.d(TAG, e.message.toString())
                    googleAdId = ""
                }

                // Lookup failures are logged above and turned into an empty string, so the result
                // handed to onPostExecute is never null on those paths.
                Log.d(TAG, "googleAdId: "+googleAdId)
                return  googleAdId
            }

            override fun onPostExecute(googleAdId: String?) {
                super.onPostExecute(googleAdId)
                Log.d(TAG, "onPostExecute: "+googleAdId)
                // Any non-null ID, including the empty string left after a failed lookup, is
                // passed on; a null result throws on the main thread.
                if (googleAdId != null) {
                    MainActivity.sendOneStoreInfo(googleAdId)
                } else {
                    throw NullPointerException()
                }
            }
        } // end class GetAAIDTask(val context: Context) :AsyncTask<Void, Void, String>()
    }
}
