/*
 * Shows the download list: it loads saved downloads from DBController into item view models, adds
 * any downloads passed in the launching intent, and shows them in a RecyclerView with drag support
 * and DiffUtil updates. Most of the shared state sits in the companion object and in flags on
 * DownloadListAdapter, so it outlives a single activity instance and is read by the adapter. Edit,
 * select-all and delete buttons change item selection and flags. Deleting files and saving a new
 * order run as messages on a Handler after a progress bar is shown. A Wi-Fi network callback is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.mireren.onplay.mvvm.down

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
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.db.DBController
import com.mireren.onplay.db.DownloadObject
import com.mireren.onplay.mvvm.down.item.ItemTouchHelperCallback
import com.mireren.onplay.mvvm.down.item.ItemTouchHelperListener

import java.io.File

class DownloadView : AppCompatActivity(),
    DownloadListViewHolder.OnStartDragListener {

    /**
     * Static state shared with DownloadListAdapter and other callers. It stays alive after the
     * activity is destroyed, so a new instance reuses the view models already in
     * download_list_viewmodel.
     */
    companion object{
        var _download_space: TextView? = null
        /**
         * Set in onCreate. The companion functions and the handler dereference it with !!, so they
         * must not run before onCreate.
         */
        var activity: Activity? = null
        lateinit var binding: ViewDataBinding
        /**
         * Only a staging buffer: filled from the database, copied into view models, then cleared
         * at the end of that step in onCreate.
         */
        var download_list = ArrayList<DownloadObject>()
        /**
         * The baseline list for setListUpdate's diff. Its reference is replaced by each list
         * passed to that function.
         */
        var download_list_viewmodel = ObservableArrayList<DownloadItemViewModel>()
        lateinit var downloadViewModel: DownloadViewModel
        var downloadlist_adapter: DownloadListAdapter? = null
        val NOTIFY_START = "onplay_download_view_start"
        val NOTIFY_STOP = "onplay_download_view_stop"
        var notification_count = 0
        var itemTouchHelper: ItemTouchHelper? = null
        /**
         * Recomputes free space, redraws every row, then diffs against the adapter's list so the
         * baseline matches it. Requires downloadViewModel and the adapter to exist.
         */
        fun update() {
            downloadViewModel.checkSpace()
            downloadlist_adapter!!.notifyDataSetChanged()
            setListUpdate(DownloadListAdapter.download_list)
        }

        /**
         * Needs the current activity's layout to contain download_listview. The full refresh runs
         * before the smooth scroll to pos.
         */
        fun setListviewPosition(pos: Int) {
            downloadlist_adapter!!.notifyDataSetChanged()
            activity!!.findViewById<RecyclerView>(R.id.download_listview).smoothScrollToPosition(pos)
        }

        /**
         * Compares the current baseline with downloadItemList, with move detection turned off. It
         * dispatches the inserts, removals and changes to the adapter, then adopts
         * downloadItemList as the new baseline. Passing the same list object twice in a row
         * produces no updates on the second call.
         */
        fun setListUpdate(downloadItemList: ObservableArrayList<DownloadItemViewModel>) {
            val diffResult = DiffUtil.calculateDiff(
                DownloadItemDiff(
                    download_list_viewmodel,
                    downloadItemList
                ), false
            )
            // Dispatch has to happen before the reassignment below, so that positions are computed
            // against the old baseline.
            diffResult.dispatchUpdatesTo(downloadlist_adapter!!)
            download_list_viewmodel = downloadItemList
        }
    }

    val TAG = "DownloadView"
    /**
     * Message codes handled by the handler below. One deletes the selected files; the other saves
     * the list order.
     */
    val ONPLAY_FILE_DEL = 101
    val ONPLAY_LIST_MOVE = 102
    /**
     * Download directory from Common.directoryCheck(). It is the prefix for new items' file paths
     * and, with the storage root removed, the path text shown on screen.
     */
    var filepath: String? = ""
    /**
     * Items chosen for deletion. The delete button fills this list, and the ONPLAY_FILE_DEL
     * message empties it.
     */
    var download_list_del = ArrayList<DownloadItemViewModel>()
    /**
     * Created on the thread that builds the activity, so messages run later on that thread's
     * looper, after the click callback that sent them has returned. Returning true marks each
     * message as handled.
     */
    val handler = Handler { msg ->
        val nMsg = msg.what
        if (nMsg == ONPLAY_FILE_DEL) {
            if (download_list_del.size != 0) {
                var i = 0
                // The size is read once. The loop removes items from download_list_viewmodel, not
                // from download_list_del, so the indices stay valid.
                val size = download_list_del.size
                while (i < size) {
                    val f = File(download_list_del[i].filepath)
                    if (f.exists()) {
                        Log.d(TAG, "del : " + download_list_del[i].filepath)
                        f.delete()
                        // The scan broadcast for the deleted path lets the media index drop the
                        // file.
                        activity!!.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(f)))
                    }
                    // The database row is deleted by filehash even when the file was already
                    // missing on disk.
                    DBController.deleteDownloadList(download_list_del[i].filehash!!)
                    // The index is taken before remove(); after removal indexOf would no longer
                    // find the item.
                    val pos = download_list_viewmodel.indexOf(download_list_del[i])
                    download_list_viewmodel.remove(download_list_del[i])
                    downloadlist_adapter!!.notifyItemRemoved(pos)
                    setListUpdate(DownloadListAdapter.download_list)
                    i++
                }
                // Free space is recomputed once after all deletions. The selection is then emptied
                // and the spinner hidden.
                downloadViewModel.checkSpace()
                download_list_del.clear()
                val loadingProgressBar = findViewById<ProgressBar>(R.id.download_loading)
                loadingProgressBar.visibility = View.GONE
            }
        } else if (nMsg == ONPLAY_LIST_MOVE) {
            // Saves the current order of the adapter's list. An empty list is skipped, but the
            // spinner is hidden either way.
            if (DownloadListAdapter.download_list.size > 0) {
                DBController.downlistUpdatePosition(DownloadListAdapter.download_list)
            }
            val loadingProgressBar = findViewById<ProgressBar>(R.id.download_loading)
            loadingProgressBar.visibility = View.GONE
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because every findViewById below depends on it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_download_databinding)
        binding.lifecycleOwner = this
        registerNetworkCallback()
        activity = this@DownloadView
        notification_count = 0

        downloadViewModel = DownloadViewModel(application)
        // checkSpace() publishes a string through this LiveData, and the observer writes it into
        // download_space while the activity is at least started.
        downloadViewModel.getCheckSpace().observe(this, Observer { s ->
            Log.d("DownloadViewModel", "observer start : $s")
            findViewById<TextView>(R.id.download_space).text = s
        })
        clickListener()
        filepath = Common.directoryCheck()
        val root = Environment.getExternalStorageDirectory().absolutePath
        // Removes every occurrence of the storage root. For example, root "/storage/emulated/0"
        // and filepath "/storage/emulated/0/Download/x" give "/Download/x".
        val strPathView: String = filepath!!.replace(root, "")
        val download_path = findViewById<TextView>(R.id.download_path)
        download_path.text = strPathView

        downloadViewModel.checkSpace()
        // Reads the database only when no view models are in memory. Otherwise download_list is
        // empty from the clear on a previous run, so the loop below adds nothing and the existing
        // view models are shown again.
        if (download_list_viewmodel.size == 0) {
            Log.d(TAG, "다운로드 리스트 get")
            download_list = DBController.selectDownloadList()
        }
        for (i in download_list.indices) {
            val itemViewModel = DownloadItemViewModel(application)
            itemViewModel.filename = download_list[i].filename
            itemViewModel.filehash = download_list[i].filehash
            itemViewModel.filesize = download_list[i].filesize
            itemViewModel.filepath = download_list[i].filepath
            itemViewModel.download_complete = download_list[i].download_complete
            itemViewModel.download_url = download_list[i].download_url
            // The selection and downloading values are wrapped in new MutableLiveData so that
            // bound views and the click handlers can observe and change them.
            itemViewModel.file_select =
                MutableLiveData(download_list[i].file_select)
            itemViewModel.downloading =
                MutableLiveData(download_list[i].downloading)
            Log.d(TAG, "filename : " + itemViewModel.filename)
            download_list_viewmodel.add(itemViewModel)
        }
        download_list.clear()
        // The activity is passed for both constructor arguments; it also implements
        // OnStartDragListener.
        downloadlist_adapter = DownloadListAdapter(this, this)
        downloadlist_adapter!!.setDownloadListData(download_list_viewmodel)
        val downloadlist = findViewById<RecyclerView>(R.id.download_listview)
        downloadlist.adapter = downloadlist_adapter
        val mLayoutManager: LinearLayoutManager = LinearLayoutManager(this)
        downloadlist.layoutManager = mLayoutManager
        downloadlist.setHasFixedSize(true)
        val callback: ItemTouchHelper.Callback =
            ItemTouchHelperCallback(downloadlist_adapter as ItemTouchHelperListener)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(findViewById(R.id.download_listview))
        if (intent.hasExtra(MainActivity.DOWNLOAD_LIST)) {
            val extraList = intent.getSerializableExtra(MainActivity.DOWNLOAD_LIST) as ArrayList<DownloadObject>
            if (extraList != null) {
                if (extraList.size > 0) {
                    // Index of the first newly added row. For example, with 3 existing items and 2
                    // new ones, position is 3 and the new rows are 3 and 4.
                    val position = download_list_viewmodel.size
                    for (i in extraList.indices) {
                        // Each incoming file goes into the download directory. For example,
                        // filepath ".../dl" and filename "a.mp4" give ".../dl/a.mp4".
                        extraList[i].filepath = "$filepath/" + extraList[i].filename
                        // A row is added only when the database insert reports success. A false
                        // result shows a toast saying the file is already in the list.
                        if (DBController.insertDownloadList(
                                extraList[i]
                            )
                        ) {
                            val itemViewModel = DownloadItemViewModel(application)
                            itemViewModel.filename = extraList[i].filename
                            itemViewModel.filehash = extraList[i].filehash
                            itemViewModel.filesize = extraList[i].filesize
                            itemViewModel.filepath = extraList[i].filepath
                            itemViewModel.download_complete = extraList[i].download_complete
                            itemViewModel.download_url = extraList[i].download_url
                            itemViewModel.file_select =
                                MutableLiveData(extraList[i].file_select)
                            itemViewModel.downloading =
                                MutableLiveData(extraList[i].downloading)
                            download_list_viewmodel.add(itemViewModel)
                        } else {
                            Toast.makeText(
                                activity,
                                """
                                ${extraList[i].filename}
                                해당 파일은 이미 리스트에 존재합니다.
                                """.trimIndent(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    downloadlist_adapter!!.notifyDataSetChanged()
                    // Starts downloading from the first new row only when no download is already
                    // running.
                    if (DownloadListAdapter.download_flag == false) {
                        Log.d(
                            TAG, "Download Start " + position + " / size : " + downloadlist_adapter!!.itemCount
                        )
                        DownloadListAdapter.currentDownloadStart(position)
                    }
                    // The intent's extras are replaced with an empty bundle (the extras getter
                    // returns a copy), so the same list is not added again.
                    if (MainActivity.downloadIntent != null) {
                        MainActivity.downloadIntent!!.replaceExtras(Bundle())
                    }
                }
            }
        }
        // Stops DestroyService if its flag says it is running.
        if (DestroyService.service_flag) {
            stopService(Intent(activity, DestroyService::class.java))
        }
        // Both notifications are cancelled only when both the helper and the progress notification
        // exist. The progress reference is then cleared.
        if (DownloadThreadVm.Downloader.mNotificationHelper != null
            && DownloadThreadVm.Downloader.mNotificationDownProcess != null
        ) {
            DownloadThreadVm.Downloader.mNotificationHelper!!.manager.cancel(
                DownloadThreadVm.Downloader.DOWNLOAD_ING
            )
            DownloadThreadVm.Downloader.mNotificationHelper!!.manager.cancel(
                DownloadThreadVm.Downloader.DOWNLOAD_END
            )
            DownloadThreadVm.Downloader.mNotificationDownProcess = null
        }
        // While a download is running, jumps straight to the row recorded as the last one
        // downloading.
        if (DownloadListAdapter.download_flag == true) {
            findViewById<RecyclerView>(R.id.download_listview).scrollToPosition(
                DownloadListAdapter.last_download_pos
            )
        }
    }

    /**
     * Called by a view holder's drag handle. Needs itemTouchHelper from onCreate.
     */
    override fun onStartDrag(downloadListViewHolder: DownloadListViewHolder) {
        itemTouchHelper!!.startDrag(downloadListViewHolder)
    }

    private fun clickListener() {
        // 리스트 수정
        findViewById<LinearLayout>(R.id.edit_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 수정 버튼 누르면 수정창 열고 리스트 변경, 편집 중이면 편집 완료
                val edit_layout = findViewById<LinearLayout>(R.id.list_edit_view)
                // Edit mode opens only when there are rows. Any running downloads are stopped
                // first: each item's downloading value is set to false and the adapter flags are
                // reset. Then edit_flag and download_flag are set to true.
                if (edit_layout.visibility == View.GONE) {
                    if (downloadlist_adapter!!.itemCount > 0) { //아이템이 있는경우
                        if (DownloadListAdapter.download_flag) {
                            // 다운로드 중이면 모두 스탑
                            for (i in 0 until DownloadListAdapter.download_list.size) {
                                DownloadListAdapter.download_list[i].downloading!!.value = false
                            }
                            DownloadListAdapter.download_flag = false
                            DownloadListAdapter.btn_flag = false
                        }
                        edit_layout.visibility = View.VISIBLE
                        val btn = findViewById<TextView>(R.id.edit_btn_text)
                        btn.text = getString(R.string.complete)
                        DownloadListAdapter.edit_flag = true
                        DownloadListAdapter.download_flag = true
                        downloadlist_adapter!!.notifyDataSetChanged()
                        setListUpdate(DownloadListAdapter.download_list)
                    }
                } else {
                    edit_layout.visibility = View.GONE
                    val btn = findViewById<TextView>(R.id.edit_btn_text)
                    btn.text = getString(R.string.edit)
                    // move_flag is checked so that the order is saved only after rows were
                    // reordered. The save runs in a handler message while the spinner is shown.
                    if (DownloadListAdapter.move_flag) {
                        //업데이트
                        val loadingProgressBar =
                            findViewById<ProgressBar>(R.id.download_loading)
                        loadingProgressBar.visibility = View.VISIBLE
                        handler.sendEmptyMessage(ONPLAY_LIST_MOVE)
                    }
                    DownloadListAdapter.edit_flag = false
                    downloadlist_adapter!!.notifyDataSetChanged()
                    setListUpdate(DownloadListAdapter.download_list)
                }
            }
        })

        // 백버튼 눌렀을 때
        findViewById<LinearLayout>(R.id.back_btn).setOnClickListener { finish() }

        // 전체 선택
        findViewById<LinearLayout>(R.id.all_select_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Selection values are 1 for selected and 0 for not selected. If any item is 0,
                // all become 1; otherwise all become 0. For example, [1,0,1] becomes [1,1,1], and
                // [1,1] becomes [0,0]. A null value is not 0, so it counts as selected.
                var select_all = false
                if (download_list_viewmodel.size > 0) {
                    for (i in 0 until download_list_viewmodel.size) {
                        if (download_list_viewmodel[i].file_select!!
                                .value == 0
                        ) {
                            select_all = true
                        }
                    }
                    for (i in 0 until download_list_viewmodel.size) {
                        download_list_viewmodel[i].file_select!!
                            .value = if (select_all) 1 else 0
                    }
                }
            }
        })

        // 삭제
        findViewById<LinearLayout>(R.id.delete_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Deleting is refused while download_flag is set. The list of items to delete is
                // rebuilt from scratch on each click.
                if (!DownloadListAdapter.download_flag) {
                    download_list_del.clear()
                    if (download_list_viewmodel.size > 0) {
                        for (i in 0 until download_list_viewmodel.size) {
                            if (download_list_viewmodel[i].file_select!!
                                    .value == 1
                            ) {
                                download_list_del.add(download_list_viewmodel[i])
                            }
                        }
                    }
                    if (download_list_del.size > 0) {
                        val builder = AlertDialog.Builder(this@DownloadView)
                        // The message names the first selected file and the total count. For
                        // example, three selected items show the first name with a count of 3.
                        builder.setMessage(
                            download_list_del[0].filename + " 외에 총 " + download_list_del.size + "개의 파일을 삭제 하시겠습니까?\n\n" + "(주의:파일이 완전 삭제됩니다)\n"
                        )
                        builder.setTitle("온플레이 파일 삭제")
                        // Only "예" queues the deletion. "아니요" leaves the collected items in place,
                        // and the next click clears them.
                        builder.setPositiveButton("예") { di, i ->
                            val loadingProgressBar =
                                findViewById<ProgressBar>(R.id.download_loading)
                            loadingProgressBar.visibility = View.VISIBLE
                            handler.sendEmptyMessage(ONPLAY_FILE_DEL)
                        }
                        builder.setNegativeButton("아니요", null)
                        builder.show()
                    } else {
                        Toast.makeText(this@DownloadView, "선택한 콘텐츠가 없습니다.", Toast.LENGTH_SHORT)
                            .show()
                        download_list_del.clear()
                    }
                } else {
                    Toast.makeText(
                        this@DownloadView,
                        "다운로드 중에는 삭제할 수 없습니다.\n중지 후 삭제해주세요.",
                        Toast.LENGTH_SHORT
                    ).show()
                    download_list_del.clear()
                }
            }
        })
    }

    /**
     * Keeps DownloadListAdapter.wifi_connection in step with Wi-Fi networks. The request below
     * matches only the Wi-Fi transport, so onAvailable and onLost refer to Wi-Fi.
     * ConnectivityManager calls these methods on its own thread, not the main thread.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                DownloadListAdapter.wifi_connection = true
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                DownloadListAdapter.wifi_connection = false
            }
        }

    private fun registerNetworkCallback() {
        // On API levels below 23, no callback is registered and wifi_connection is never updated
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network_cm = getSystemService(
                ConnectivityManager::class.java
            )
            network_cm.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                networkCallback
            )
        }
    }

    private fun unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager = getSystemService(
                ConnectivityManager::class.java
            )
            // Must unregister the same callback object that was registered in onCreate.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
        // The adapter's flags are static and outlive this activity, so edit and move state are
        // reset here. The companion item list is kept.
        DownloadListAdapter.edit_flag = false
        DownloadListAdapter.move_flag = false
    }
}
