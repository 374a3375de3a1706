/*
 * Static helpers for formatting durations and byte sizes, Base64 text conversion, copying,
 * deleting and renaming files, reading storage capacity, and a few device-state checks. Storage
 * choices run through one chain: moveFile and checkSpace call getExternalAvailableMemory, which
 * reads free space on the volume root that externalPath derives from the app's second external
 * files directory. Internal figures come from StatFs on the data directory instead. getCategory
 * and externalPath read MainActivity.activity, so that activity must be set before they are
 * called. getMount_sd and isMounted read system tables directly and turn a missing table into a
 * RuntimeException.
 */
package com.mireren.onplay.common

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Scanner

class Utils {


    /**
     * Every helper sits in the companion object, so callers use Utils.name(...) and Utils itself
     * holds no state.
     */
    companion object {

        private var TAG = Utils::class.java.simpleName

        fun base64Enc(value: String): String {
            // Kotlin's toByteArray encodes the string as UTF-8, and Base64.DEFAULT wraps long
            // output into lines and ends it with a newline, so the result is not a single-line
            // token.
            return Base64.encodeToString(value.toByteArray(),
                Base64.DEFAULT)
        }

        fun base64Dec(value: String?): String {
            // The decoded bytes are read back as UTF-8, mirroring base64Enc; malformed Base64
            // makes Base64.decode throw IllegalArgumentException.
            return String(Base64.decode(value, Base64.DEFAULT))
        }


        fun minuteText(value: Long): String {
            var text = ""
            if (value > 0) {
                // Integer division drops leftover seconds, so 125 gives "2분" and 59 gives "0분";
                // zero and negative values also give "0분".
                text = (value.toInt()/60).toString() + "분"
            } else {
                text = "0분"
            }

            return text
        }

        /*
     * 동영상 시간 전환
     * */
        fun durationTrans(value: Long): String {
            /*
             * 초 단위 값을 시:분:초 (1시간 미만은 분:초) 로 표기
             * */
            var hours = 0
            var minutes = 0
            var seconds = 0
            // Seconds are narrowed to Int before splitting, and the fields are not zero-padded:
            // 3725 becomes 62 minutes and 5 seconds, then 1 hour and 2 minutes, giving "1:2:5",
            // while 125 gives "2:5".
            var dur = value.toInt()
            var dur_text = ""
            if (value > 0) {
                minutes = (dur / 60)  // 분
                seconds = (dur % 60)  // 초
                // Hours are split out only once the minute count passes 59, so anything under 3600
                // seconds stays in minutes:seconds form.
                if (minutes > 59) {
                    hours = minutes / 60 // 시간
                    minutes = minutes % 60
                }
                if (hours > 0) {
                    dur_text = StringBuilder().append(hours).append(":").append(minutes).append(":")
                        .append(seconds)
                        .toString()
                } else {
                    dur_text = StringBuilder().append(minutes).append(":").append(seconds).toString()
                }
            }
            // Zero or negative input skips the block above and returns an empty string.
            return dur_text
        }

        /*
         * File copy to external memory
         * @param oldfile - 내부 저장 경로
         * @param newfile - 변경할 외부 메모리 경로
         * @return "1": 원본 없음, "2": 대상 파일 존재, "3": 용량 부족,
         *         복사 성공 시 newfile, 크기 불일치 시 oldfile, 오류 시 빈 문자열
         * */
        fun moveFile(oldfile: String, newfile: String): String {
            // One String carries every outcome: "1", "2" and "3" are status codes, a real path
            // means the copy finished, and the empty initial value is what the catch blocks hand
            // back.
            var newpath = ""
            val mOldfile = File(oldfile)
            val mNewfile = File(newfile)

            if (!mOldfile.exists()) {
                newpath = "1"
            } else if (mNewfile.exists()) {
                newpath = "2"
            } else if (getExternalAvailableMemory() < mOldfile.length()) {
                newpath = "3"
            } else {
                try {
                    val `is`: InputStream = FileInputStream(mOldfile)
                    val os: OutputStream = FileOutputStream(mNewfile)

                    try {
                        // copy file
                        val buf = ByteArray(Define.BUFFER_SIZE)
                        var len: Int
                        // read returns -1 at end of stream, so the loop stops on any result not
                        // above zero; the finally block closes both streams even when a write
                        // throws, closing output first.
                        while (`is`.read(buf).also { len = it } > 0) {
                            os.write(buf, 0, len)
                        }
                    } finally {
                        os.close()
                        `is`.close()
                    }

                    // The source is not deleted here, so a successful call leaves two copies;
                    // matching lengths return newfile, while a mismatch returns oldfile and leaves
                    // the target file on disk.
                    if (mOldfile.length() == mNewfile.length()) {
                        newpath = newfile
                    } else {
                        newpath = oldfile
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    // Both catch blocks return the still-empty newpath, so callers see "" for an
                    // open, read or write failure.
                    return newpath
                } catch (e: IOException) {
                    e.printStackTrace()
                    return newpath
                }
            }
            return newpath
        }
        /**
         * Converts file size in to user friendly text
         *
         * @param value File size in bytes
         * @return formatted string
         */

        fun filesizeTrans(value: Long): String {

            // Math.abs(Long.MIN_VALUE) is still negative, so that one value is mapped to
            // Long.MAX_VALUE and lands in the EB branch.
            val absB = if (value == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(
                value
            )
            // Bands are picked by magnitude, but the printed number keeps the sign of value: 1536
            // prints "1.5 KB", -1536 prints "-1.5 KB" and 512 prints "512 B".
            return if (absB < 1024) {
                "$value B"
            } else if (absB <= 1048524L) { // KB
                // String.format uses the default locale, so the decimal mark follows the device
                // language setting.
                String.format("%.1f KB", value / 1024.0)
            } else if (absB <= 1073689395L) { // MB
                String.format("%.1f MB", value / 1048576.0)
            } else if (absB <= 1099457940684L) { // GB
                String.format("%.1f GB", value / 1073741824.0)
            } else if (absB <= 1125844931261235L) { // TB
                String.format("%.1f TB", value / 1099511627776.0)
            } else if (absB <= 1152865209611504844L) { // PB
                // Shifting right by 10 and then dividing by 2^40 scales by 2^50, and the shift by
                // 20 scales by 2^60 for EB, so both branches reuse the same double divisor.
                String.format("%.1f PB", (value shr 10) / 1099511627776.0)
            } else { // EB
                String.format("%.1f EB", (value shr 20) / 1099511627776.0)
            }
        }

        /*
         *  콘텐츠 카테고리 별 분류
         * @param cate 콘텐츠 카테고리
         * */
        fun getCategory(cate: Int): String {
            var text = ""
            // Category numbers not listed leave the result empty; each listed case dereferences
            // MainActivity.activity with !!, so it throws when that activity is null.
            when (cate) {
                Define.CATEGORY_MOVIE_NUM -> text = MainActivity.activity!!.resources.getString(R.string.movie)
                Define.CATEGORY_TV_NUM -> text = MainActivity.activity!!.resources.getString(R.string.broadcast)
                Define.CATEGORY_ANI_NUM -> text = MainActivity.activity!!.resources.getString(R.string.ani)
                Define.CATEGORY_STUDY_NUM -> text = MainActivity.activity!!.resources.getString(R.string.education)
                Define.CATEGORY_ADULT_NUM -> text = MainActivity.activity!!.resources.getString(R.string.adult)
            }
            return text
        }

        /*
         * 내부 저장소 파일 삭제
         * @param path 파일 경로
         * */
        fun deleteFiles(path: String?): Boolean {
            val file = File(path)

            // A path that does not exist counts as a successful delete; otherwise the result is
            // whatever File.delete reports, which is false for a non-empty directory.
            return if (file.exists()) {
                file.delete()
            } else
                true
        }

        /*
         * 내부 저장소 파일명 변경
         * @param oldName, newName 파일 경로
         * */
        fun renameFiles(oldName: String?, newName: String?): Boolean {
            val oldfile = File(oldName)
            val newfile = File(newName)

            // renameTo returns false rather than throwing when the rename cannot be done, for
            // example across different file systems.
            return oldfile.renameTo(newfile)
        }

        fun existFiles(path: String?): Boolean {
            val f = File(path)

            return f.exists()
        }

        /*
     * 내부 저장소 전체 용량
     * @return formatted string
     * */
        fun checkInternalStorageAllMemory(): String {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong

            // Total size is the block count times the block size of the partition holding the data
            // directory, handed to Common.displaySize for display.
            return Common.displaySize(totalBlocks * blockSize)
        }

        /**
         * check the space
         *
         * @param filesize
         * @return boolean
         * */
        fun checkSpace(context: Context, filesize: Long): Boolean {
            var boolSpace = false
            val storage: String? = SharedPrefUtil.getSharedPreference(context, "setupStorage")
            // Only the stored value "0" selects internal storage; any other value, including null,
            // falls through to the external check.
            if (storage == "0") {
                if (getInternalAvailableMemory() >= filesize) {
                    boolSpace = true
                } else {
                    boolSpace = false
                    Log.d(TAG, "내부 용량 부족 ${getInternalAvailableMemory()} / $filesize")
                }
            } else {
                if (getExternalAvailableMemory() >= filesize) {
                    boolSpace = true
                } else {
                    boolSpace = false
                    Log.d(TAG, "외부 용량 부족 ${getInternalAvailableMemory()} / $filesize")
                }
            }

            return boolSpace
        }

        /*
     * 내부 메모리 사용 가능 용량(Bytes crash value)
     * */
        fun getInternalAvailableMemory(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong

            // Only blocks available to apps are counted, which can be fewer than the free blocks
            // the file system reports.
            return availableBlocks * blockSize
        }

        /*
     * 내부 메모리 사용 가능 용량(formatted string)
     * */
        fun checkInternalAvailableMemory(): String {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong

            return Common.displaySize(availableBlocks * blockSize)
        }

        /*
         * 외부 메모리 사용 가능 용량(Bytes crash value)
         * */
        fun getExternalAvailableMemory(): Long {
            // The root comes from externalPath, which returns an empty string when no secondary
            // external files directory is present.
            val fi = File(externalPath())
            return fi.getFreeSpace()
        }

        /*
     * 외부 메모리 사용 가능 용량(formatted string)
     * */
        fun checkExternalAvailableMemory(): String {
            val fi = File(externalPath())
            return Common.displaySize(fi.getFreeSpace())
        }

        /*
     * 내부 저장소 파일 이동시 외부 디렉터리 경로
     * */
        private fun getMicroSDCardDirectory(): String? {
            // Check the mounted SD card first.
            var secondary: String? = null
            secondary = getMount_sd()
            // TextUtils.isEmpty treats null and "" alike, so both a failed and an empty scan
            // trigger the fallback.
            if (TextUtils.isEmpty(secondary))
            // Fall back to the primary external storage.
                secondary = Environment.getExternalStorageDirectory().absolutePath

            return secondary
        }

        private fun getMount_sd(): String? {
            var mount_sd: String? = null
            val mountPaths = ArrayList<String>()
            var sc: Scanner? = null
            try {
                val fstab = File("/system/etc/vold.fstab") // file system table
                sc = Scanner(FileInputStream(fstab))
                while (sc!!.hasNextLine()) {
                    val line = sc!!.nextLine()
                    // Only dev_mount and fuse_mount entries describe mount points; tabs become
                    // spaces, the third field is taken as the path, and duplicates are skipped.
                    if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                        val lineElements = line.replace("\t".toRegex(), " ").split(" ".toRegex())
                            .toTypedArray()
                        val path = lineElements[2]
                        if (!mountPaths.contains(path)) {
                            mountPaths.add(path)
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                // A missing fstab is rethrown unchecked, so on devices without that file this
                // throws instead of returning null.
                throw RuntimeException(e)
            } finally {
                sc?.close()
            }

            // Filter out the non-removable primary storage and paths that are not mounted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
                val removable = Environment.getExternalStorageDirectory().path
                mountPaths.remove(removable)
            }
            var i = 0
            // After removeAt the index steps back once, so the element that slid into slot i is
            // checked on the next pass.
            while (i < mountPaths.size) {
                val mountPath = mountPaths[i]
                if (!isMounted(mountPath)) {
                    mountPaths.removeAt(i)
                    i--
                }
                i++
            }
            // The first remaining mounted path wins; when none are left the result stays null.
            if (mountPaths.size > 0) {
                mount_sd = mountPaths[0]
            }
            return mount_sd
        }

        private fun isMounted(path: String): Boolean {
            var sc: Scanner? = null
            try {
                val mounts = File("/proc/mounts")
                sc = Scanner(FileInputStream(mounts))
                while (sc!!.hasNextLine()) {
                    val line = sc.nextLine()
                    // This is a plain substring test: any line of /proc/mounts containing path
                    // counts, so a path that is a prefix of another mounted path also passes.
                    if (line.contains(path)) {
                        return true
                    }
                }
            } catch (e: FileNotFoundException) {
                throw RuntimeException(e)
            } finally {
                sc?.close()
            }
            return false
        }

        private fun externalPath(): String {
            val paths =
                ContextCompat.getExternalFilesDirs(MainActivity.activity!!, null)
            var path = ""
            // Index 0 of getExternalFilesDirs is primary storage and later entries are secondary
            // volumes; an entry can be null when its volume is unavailable, so both checks guard
            // the use of index 1.
            if (paths.size >= 2 && paths[1] != null) {
                path = paths[1].absolutePath
                Log.d("JSM", path)
                // This keeps the text up to "/Android/" and then drops its trailing slash. For
                // example, "/storage/5EA2-1B0C/Android/data/..." becomes "/storage/5EA2-1B0C".
                path = path.substring(0, path.indexOf("/Android/") + 1)
                path = path.substring(0, path.length - 1)
                Log.d("JSM", path)
            }

            return path
        }

        /**
         * Wifi 여부 확인
         *
         * @param context   context
         * @return boolean
         */
        fun isWifi(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The !! throws if the platform returns no Wi-Fi network info; otherwise the result is
            // true only while that network is connected.
            val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!
            return wifi.isConnected()
        }

        /*
     * avtivtyList check
     * @return boolean
     * */
        fun getActivityCheck(context: Context, name: String?): Boolean {
            var matchFlag = false
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only one task, the front one, is fetched, and its top activity is read; an empty
            // list makes [0] throw.
            val topActivity = am.getRunningTasks(1)[0].topActivity
            val activityName: String =
                topActivity!!.shortClassName.substring(1) //해당 패키지의 TopActivity의 명으로 변경합니다. .클레스명 의 구조로 값을 가져오기 때문에 .을 지워줍니다.
            // This is a suffix match: with ".player.PlayerActivity" trimmed to
            // "player.PlayerActivity", the name "PlayerActivity" matches, and so does any other
            // name ending with the same text.
            if (activityName.endsWith(name!!)) {    //현재 활성화 되어 있는 TopActivity의 명이 name 으로 끝나는지 확인합니다.
                matchFlag = true
            }
            return matchFlag
        }

    }
}
