/*
 * Binds a shared download queue to a RecyclerView and starts its items on one download worker. The
 * list, the worker and the flags live in the companion, so the static helpers and every adapter
 * instance work on the same queue. The helpers pick an item by index, check free space through
 * Common.checkSpace, and then either start the item through startDownload or show a toast. Drag
 * gestures reorder that same list, so the download order follows what the user sees.
 */
package com.mireren.onplay.mvvm.down

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.mvvm.down.item.ItemTouchHelperListener

import java.io.File
import java.util.Collections

class DownloadListAdapter(
        val activity: Activity,
        val onStartDragListener: DownloadListViewHolder.OnStartDragListener
) :
        RecyclerView.Adapter<DownloadListViewHolder>(), ItemTouchHelperListener {

    companion object {
        private var TAG = "DownloadListAdapter"

        var download_list = ObservableArrayList<DownloadItemViewModel>()
        var downloadThread: DownloadThreadVm? = null
        var last_download_pos = 0
        var edit_flag: Boolean = false
        var btn_flag: Boolean = false

        var download_lte_flag: Boolean = false
        var download_flag: Boolean = false
        var wifi_connection: Boolean = false
        var move_flag: Boolean = false

        /**
         * Positions at or past the end are skipped without a message. downloadThread must already
         * exist, and it is created by the first adapter's init.
         */
        fun startDownload(position: Int) {
            Log.d(TAG, "pos : " + position + " / list_size : " + download_list.size)
            if (download_list.size > position) {
                downloadThread!!.download_starter(download_list[position], position)
            }
        }

        /**
         * Scans in list order and treats the first item whose file is missing or shorter than
         * filesize as the next one. For example, if item 0 has 100 of 100 bytes and item 1 has 40
         * of 100, item 1 is chosen. The break means at most one item is handled per call. If that
         * item lacks space, only a toast is shown and later items are not tried.
         */
        fun nextDownloadCheck() {
            Log.d(TAG, "nextDownloadCheck()")

            for (i in download_list.indices) {
                var file: File = File(download_list[i].filepath)
                Log.d(TAG, i.toString() + " / " + file.length() + " / " + download_list[i].filesize!!)

                if (!file.exists() || file.length() < download_list[i].filesize!!) {
                    if (Common.checkSpace(download_list[i].filepath!!, download_list[i].filesize!!)) {
                        startDownload(i)
                        DownloadView.setListviewPosition(i)
                    } else {
                        Toast.makeText(DownloadView.activity, "남은 용량이 부족하여\n'" + download_list[i].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
                    }
                    break
                }
            }
        }

        /**
         * Unlike nextDownloadCheck, this does not look at how much of the file already exists. It
         * starts the given position whenever space allows.
         */
        fun currentDownloadStart(pos: Int) {
            Log.d(TAG, "currentDownloadStart : " + pos)
            if (download_list.size > pos) {
                if (Common.checkSpace(download_list[pos].filepath!!, download_list[pos].filesize!!)) {
                    startDownload(pos)
                    DownloadView.setListviewPosition(pos)
                } else {
                    Toast.makeText(DownloadView.activity, "남은 용량이 부족하여\n'" + download_list[pos].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Retries the item at last_download_pos. Unlike the other helpers, it does not scroll the
         * list.
         */
        fun wifiDownloadStart() {
            if (Common.checkSpace(download_list[last_download_pos].filepath!!, download_list[last_download_pos].filesize!!)) {
                startDownload(last_download_pos)
            } else {
                Toast.makeText(DownloadView.activity, "남은 용량이 부족하여\n'" + download_list[last_download_pos].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
            }
            // The flag is cleared after every attempt, whether the download started or a toast was
            // shown.
            wifi_connection = false
        }
    }

    /**
     * Only the first adapter creates the thread. Later adapters reuse it with their own activity,
     * so a closed screen is not kept.
     */
    init {
        if (downloadThread == null) {
            downloadThread = DownloadThreadVm(activity)
        }
        downloadThread!!.activity = activity
    }

    /**
     * Replaces the companion reference, so the static helpers and every adapter instance read the
     * new list from now on.
     */
    fun setDownloadListData(download_list_model: ObservableArrayList<DownloadItemViewModel>) {
        download_list = download_list_model
        notifyDataSetChanged()
        DownloadView.setListUpdate(download_list_model)
        Log.d(TAG, "download_list : " + download_list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadListViewHolder {
        return DownloadListViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_download_item_databinding, parent, false),
                onStartDragListener
        )
    }

    override fun onBindViewHolder(holder: DownloadListViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder[$position] : ${download_list[position].filename}")
        holder.onBindViewHolder(download_list[position], position)
    }

    override fun getItemCount(): Int {
        return download_list.size
    }

    /**
     * Swapping changes the shared list itself, so index-based helpers such as startDownload follow
     * the new order. move_flag records that a reorder happened.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(download_list, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        Log.d(TAG, "onItemMove : " + fromPosition + ", " + toPosition)
        move_flag = true
        return true
    }

    override fun onItemRemove(position: Int) {
        notifyItemRemoved(position)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        Log.d(TAG, "onSelectedChanged : " + actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            Handler().postDelayed({
                Log.d(TAG, "onSelectedChanged notifyDataSetChanged")
            }, 200)
        }
    }

    /**
     * DownloadView.itemTouchHelper must be set before any drag starts.
     */
    override fun onStartDrag(downloadListViewHolder: DownloadListViewHolder) {
        DownloadView.itemTouchHelper!!.startDrag(downloadListViewHolder)
    }
}
