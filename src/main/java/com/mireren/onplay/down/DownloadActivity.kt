/*
 * Shows the saved download queue in a list, adds downloads handed over through the launching
 * intent, and lets the user toggle selection, bulk-delete files and open the path setting screen.
 * The companion object keeps the activity, adapter, list and space label as process-wide state
 * that DownloadAdapter and other code read; checkSpace and setListviewPosition dereference them
 * with !!, so onCreate must have run first. A Wi-Fi network callback, registered in onCreate and
 * removed in onDestroy, keeps DownloadAdapter.wifi_connection current. Deletion goes from a
 * confirmation dialog to a handler message that removes files, database rows and list entries.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.StatFs
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.PathSetting
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.db.DBController
import com.mireren.onplay.db.DownloadObject

import java.io.File

class DownloadActivity : AppCompatActivity() {

    val TAG = "OnPlayDownloadActivity"
    val PERMISSION_REQUEST_CODE = 1113
    var filepath: String? = ""
    /**
     * Entries chosen for deletion, rebuilt from the selected items on each delete click and read
     * later by the handler.
     */
    var download_del_list = ArrayList<DownloadObject>()

    companion object {
        val ONPLAY_FILE_DEL = 101
        var activity: Activity? = null
        var download_adapter: DownloadAdapter? = null
        var _download_space: TextView? = null
        // Lives in the companion, so it outlasts the activity; onCreate reloads it from the
        // database only when it is empty.
        var download_list = ArrayList<DownloadObject>()
        var notification_count: Int = 0
        val NOTIFY_START = "onplay_download_activity_start"
        val NOTIFY_STOP = "onplay_download_activity_stop"
        // Sizes come from StatFs block counts times block size. Free space below the formatter's
        // GB unit shows red, which also covers availableBlocks of zero before the division below
        // can run; otherwise integer total/available of 2 or less shows blue (1000/400 gives 2,
        // blue; 1000/300 gives 3, black).
        fun checkSpace()
        {

            var storageDir = Environment.getExternalStorageDirectory()
            var stat = StatFs(storageDir.path)
            var blockSize = stat.blockSize.toLong()
            var totalBlocks = stat.blockCount.toLong()
            var availableBlocks = stat.availableBlocks.toLong()

            var totalSpace = Formatter.formatFileSize(activity, blockSize * totalBlocks).toString()
            var freeSpace = Formatter.formatFileSize(activity, blockSize * availableBlocks).toString()

            _download_space!!.text = freeSpace + " (남은용량) / " + totalSpace + " (전체용량)"

            if (!freeSpace.endsWith("GB"))
            {
                _download_space!!.setTextColor(activity!!.resources.getColor(R.color.text_red))

            }
            else if (totalBlocks/availableBlocks <= 2)
            {
                _download_space!!.setTextColor(activity!!.resources.getColor(R.color.text_blue))
            }
            else
            {
                _download_space!!.setTextColor(activity!!.resources.getColor(R.color.text_black))

            }
        }
        // Refreshes the adapter, then takes touch focus and smooth-scrolls the list to pos; needs
        // the activity's list view to exist.
        fun setListviewPosition(pos:Int)
        {
            activity!!.findViewById<ListView>(R.id.download_listview).clearFocus()
            download_adapter!!.notifyDataSetChanged()

            activity!!.findViewById<ListView>(R.id.download_listview).requestFocusFromTouch()
            activity!!.findViewById<ListView>(R.id.download_listview).smoothScrollToPosition(pos)
        }
    }

    /**
     * Because the request filters on Wi-Fi transport, these callbacks set the shared flag from the
     * connectivity callback thread as a Wi-Fi network appears or disappears.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            DownloadAdapter.wifi_connection = true
        }

        override fun onLost(network: Network) {
            DownloadAdapter.wifi_connection = false
        }
    }

    private fun registerNetworkCallback() {
            // The Class-based getSystemService needs API 23, so older devices get no callback and
            // the flag is not updated here.
            if (Build.VERSION.SDK_INT >= 23) {
                val connectivityManager =
                getSystemService(ConnectivityManager::class.java)
                connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build(),
                    networkCallback
            )
                }
    }
    private fun unregisterNetworkCallback() {
            // Same version check as registration, so unregistering only happens where a callback
            // was registered.
            if (Build.VERSION.SDK_INT >= 23) {
                val connectivityManager =
                getSystemService(ConnectivityManager::class.java)
                connectivityManager.unregisterNetworkCallback(networkCallback)
                }
    }
    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
    }

    /**
     * Canonicalizes folder and folder/name, resolving ".." and symlinks, and accepts only a target
     * under the folder. With folder "/sdcard/OnPlay", "a.mp4" passes, while "../x.mp4" resolves to
     * "/sdcard/x.mp4" and fails. Null or empty names and I/O errors return false; trimEnd keeps a
     * root folder "/" from becoming "//".
     */
    private fun isInsideFolder(folder: String?, name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        return try {
            val base = File((folder ?: "") + "/").canonicalFile
            val target = File((folder ?: "") + "/" + name).canonicalFile
            target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    // deletes the selected files and their list entries
    val handler = Handler(Handler.Callback {
        // Created on the main thread at field init, so deletion runs on the UI thread. For each
        // entry it removes the file, asks the media scanner to drop it, deletes the database row
        // by filehash, removes the list entry and refreshes the free-space label.
        msg:Message ->
        if(msg.what == ONPLAY_FILE_DEL)
        {
            for(i in 0..(download_del_list.size-1))
            {

                 val file = File(download_del_list.get(i).filepath)
                if (file.exists()) {
                    file.delete()
                    activity!!.sendBroadcast(
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(
                            Uri.fromFile(file)))
                }
                 // filehash must be non-null here or the loop stops with an exception.
                 DBController.deleteDownloadList(download_del_list.get(i).filehash!!)
                  download_list.remove(download_del_list.get(i))
                download_adapter!!.notifyDataSetChanged()
                checkSpace()
            }
            download_del_list.clear()
            findViewById<ProgressBar>(R.id.download_loading).visibility = View.GONE
        }
        true
    })
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        registerNetworkCallback()

        // Stored before checkSpace and the adapter are used, since both rely on the companion
        // activity.
        activity = this@DownloadActivity
        notification_count = 0

        if(download_list.size == 0)
        {
            download_list = DBController.selectDownloadList()
        }

        // The stored download folder is shown relative to external storage, so
        // "/storage/emulated/0/OnPlay" displays as "/OnPlay".
        filepath = DBController.selectPath()
        (findViewById<TextView>(R.id.download_path)).text = filepath!!.replace(Environment.getExternalStorageDirectory().absolutePath,"")

        _download_space = findViewById<TextView>(R.id.download_space)
        checkSpace()

        download_adapter = DownloadAdapter(activity as DownloadActivity, download_list)
        download_adapter!!.hasStableIds()
        (findViewById<ListView>(R.id.download_listview)).adapter =  download_adapter

        if(intent.hasExtra(MainActivity.DOWNLOAD_LIST)) {
            var extra_list = intent.getSerializableExtra(MainActivity.DOWNLOAD_LIST) as ArrayList<DownloadObject>
            if(extra_list != null && extra_list.size > 0)
            {
                // Index where new items will be appended; with 3 existing and 2 added, downloading
                // starts at position 3.
                var firstNewPos = download_list.size
                for(i in 0..(extra_list!!.size-1))
                {
                    // Names that resolve outside the download folder are skipped and never get a
                    // path.
                    if(!isInsideFolder(filepath, extra_list!!.get(i).filename))
                        continue
                    extra_list!!.get(i).filepath = filepath+"/"+extra_list!!.get(i).filename
                    // A false result is treated as a duplicate, so the item is reported and not
                    // added to the list.
                    if(DBController.insertDownloadList(extra_list!!.get(i))){
                        download_list.add(extra_list!!.get(i))
                    }
                    else{
                        Toast.makeText(activity,extra_list!!.get(i).filename+"\n"+ "해당 파일은 이미 리스트에 존재합니다.",Toast.LENGTH_SHORT).show()
                    }
                }
                download_adapter!!.notifyDataSetChanged()

                // Starts downloading only when nothing is running; an active download keeps its
                // own position.
                if(!DownloadAdapter.download_flag) {
                    download_adapter!!.currentDownloadStart(firstNewPos)
                }

                if(MainActivity.downloadIntent != null)
                {
                    // Emptying the extras on the shared MainActivity intent keeps the same batch
                    // from being added again.
                    MainActivity.downloadIntent!!.replaceExtras(Bundle())
                }
            }
        }





        //backbutton
        (findViewById<LinearLayout>(R.id.back_btn)).setOnClickListener {
            finish()
        }

        //select button
        (findViewById<LinearLayout>(R.id.all_select_btn)).setOnClickListener {
            // Selects every item if any one is unselected, otherwise clears every selection.
            if(download_list != null && download_list.size > 0) {
                var anyUnselected = false
                for (i in 0..download_list.size - 1) {
                    if (download_list.get(i).file_select == 0)
                        anyUnselected = true
                }
                if (anyUnselected == true) {
                    for (i in 0..download_list.size - 1) {
                        download_list.get(i).file_select = 1
                    }

                } else {
                    for (i in 0..download_list.size - 1) {
                        download_list.get(i).file_select = 0
                    }

                }
                download_adapter!!.notifyDataSetChanged()
            }

        }



        //delete button
        (findViewById<LinearLayout>(R.id.delete_btn)).setOnClickListener {
            if(download_del_list == null)
                download_del_list = ArrayList<DownloadObject>()

            download_del_list.clear()
            // Collects the currently selected items into the deletion list.
            for(i in 0..(download_list.size-1))
            {
                if(download_list.get(i).file_select == 1)
                {
                    download_del_list.add(download_list.get(i))
                }
            }



            if(download_del_list.size > 0){
                // Deletion is refused while a download runs, so a file being written is not
                // removed.
                if(!DownloadAdapter.download_flag){
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(download_del_list!!.get(0).filename + " 외에 총 "+download_del_list!!.size+"개의 파일을 삭제 하시겠습니까?\n\n(주의:파일이 완전 삭제됩니다)\n")
                    builder.setTitle("온플레이 파일 삭제")

                    builder.setPositiveButton("예") { dialog, which ->

                        findViewById<ProgressBar>(R.id.download_loading).visibility = View.VISIBLE
                        // Queued instead of run directly, so deletion happens in a later
                        // main-thread message after the dialog callback returns.
                        handler.sendEmptyMessage(ONPLAY_FILE_DEL)

                    }
                    builder.setNegativeButton("아니요",null)
                    builder.show()
                }
                else
                {
                    Toast.makeText(this,"다운로드 중에는 삭제할 수 없습니다.\n중지 후 삭제해주세요.",Toast.LENGTH_SHORT).show()
                    download_del_list.clear()

                }
            }
            else
            {
                Toast.makeText(this,"선택한 콘텐츠가 없습니다.",Toast.LENGTH_SHORT).show()
                download_del_list.clear()

            }
        }

        //re-set path
        (findViewById<LinearLayout>(R.id.set_path_btn)).setOnClickListener {
            val intent = Intent(activity, PathSetting::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            startActivity(intent)
        }

        // Stops DestroyService when its flag shows it running.
        if(DestroyService.service_flag == true)
            stopService(Intent(activity,DestroyService::class.java))

        // Cancels the in-progress and finished notifications and drops the progress notification
        // reference while this screen is open.
        if(DownloadThread.Downloader.mNotificationHelper != null && DownloadThread.Downloader.mNotificationDownProcess != null) {
            DownloadThread.Downloader.mNotificationHelper!!.manager.cancel(DownloadThread.Downloader.DOWNLOAD_ING)
            DownloadThread.Downloader.mNotificationHelper!!.manager.cancel(DownloadThread.Downloader.DOWNLOAD_END)
            DownloadThread.Downloader.mNotificationDownProcess = null
        }
        // During an active download the list jumps to the position recorded by DownloadAdapter.
        if(DownloadAdapter.download_flag){
            (findViewById<ListView>(R.id.download_listview)).setSelection(DownloadAdapter.last_download_pos)
        }

    }

}
