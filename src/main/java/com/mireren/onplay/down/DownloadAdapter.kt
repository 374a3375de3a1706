/*
 * Backs a list of download entries: each row's progress, status text and button state come from
 * comparing the file on disk with the entry's expected size. Row taps toggle a selection flag, and
 * the button either opens a finished file in the player or stops or starts a download through one
 * DownloadThread kept in the companion object. Start requests check free space first and then the
 * network type, asking for confirmation on a mobile connection. The adapter writes the
 * downloading, download_complete and file_select flags straight into the shared DownloadObject
 * items, and getView must bind a row before its button can choose between open and start.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.NetworkState
import com.mireren.onplay.db.DownloadObject
import java.io.File
import java.util.ArrayList

/**
 * The list is held by reference, so flag changes made here are visible to any other holder of the
 * same DownloadObject instances.
 */
class DownloadAdapter(
    val activity: Activity,
    val download_list: ArrayList<DownloadObject>
) : BaseAdapter() {

    val TAG = "OnplayDownloadAdapter"
    val DOWNLOAD_START = "시작"
    val DOWNLOAD_STOP = "중지"
    val DOWNLOAD_EXCUTE = "실행"
    /**
     * When true, a start on a mobile connection skips the charge warning dialog and begins at
     * once.
     */
    var download_lte_flag = false

    /**
     * Holds the views looked up once per inflated row, so a recycled row is rebound without
     * calling findViewById again.
     */
    class ViewHolder {
        var download_line_view : View? = null
        var download_filename : TextView? = null
        var download_status : TextView? = null
        var download_progressbar : ProgressBar? = null
        var download_btn : View? = null
        var download_item_btn_text : TextView? = null
    }

    /**
     * Every adapter instance and any code that names the class share these fields; download_flag
     * is recomputed on each button click, and btn_flag guards that click handler.
     */
    companion object {
        var download_flag = false
        var btn_flag = false
        var wifi_connection = false
        var download_status = false

        /**
         * This lives in the companion object, so every adapter instance shares one DownloadThread.
         * Only the first adapter creates it, and later adapters reuse that thread with their own
         * activity.
         */
        var downloadThread : DownloadThread? = null
        /**
         * Index that wifiDownloadStart uses; it is read there without a bounds check.
         */
        var last_download_pos  = 0
    }

    /**
     * The reassignment runs on every construction, so the shared thread always holds the activity
     * of the most recently created adapter.
     */
    init {
        if (downloadThread == null) {
            downloadThread = DownloadThread(activity)
        }
        downloadThread!!.activity = activity
    }

    /**
     * Scans in list order and acts only on the first entry whose file is missing or shorter than
     * its filesize. For example, with [complete, half done, missing] it starts index 1. It then
     * returns even when the space check fails, so later entries are not tried, and if every file
     * is complete it does nothing.
     */
    fun nextDownloadCheck() {
        for(pos in 0 until download_list.size) {
            val file = File(download_list[pos].filepath)

            // This log call already dereferences filesize with !!, so an entry without a size
            // throws here before the check below.
            Log.d(TAG, pos.toString() + " / " + file.length().toString() + " / " + download_list[pos].filesize!!.toString())
            // A file longer than its filesize counts as done and is skipped.
            if (!file.exists() ||
                file.length() < download_list[pos].filesize!!) {

                //다음 다운로드 시작전에 남은 용량 체크
                if (Common.checkSpace(download_list[pos].filepath!!, download_list[pos].filesize!!)) {
                    downloadThread!!.download_starter(download_list[pos], pos)
                    DownloadActivity.setListviewPosition(pos)
                } else {
                    Toast.makeText(activity, "남은 용량이 부족하여\n'" + download_list[pos].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }

    //다운로드 아이템을 읽어서 바로 다운로드를 진행하고자 할때 호출
    fun currentDownloadStart(pos : Int) {
        // Only the upper bound is checked: a pos at or past the end is ignored without a message,
        // while a negative pos still reaches the list index.
        if (download_list.size > pos) {
            //다음 다운로드 시작전에 남은 용량 체크
            if (Common.checkSpace(download_list[pos].filepath!!, download_list[pos].filesize!!)) {
                downloadThread!!.download_starter(download_list[pos], pos)
                DownloadActivity.setListviewPosition(pos)
            } else {
                Toast.makeText(activity, "남은 용량이 부족하여\n'" + download_list[pos].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
            }
        }
    }

    //다운로드 아이템을 읽어서 WIFI연결이 되었다면 다운로드 시작
    fun wifiDownloadStart() {
        //다음 다운로드 시작전에 남은 용량 체크
        if (Common.checkSpace(download_list[last_download_pos].filepath!!, download_list[last_download_pos].filesize!!)) {
            downloadThread!!.download_starter(download_list[last_download_pos], last_download_pos)
        } else {
            Toast.makeText(activity, "남은 용량이 부족하여\n'" + download_list[last_download_pos].filename + "'은 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
        }
        // Cleared whether or not the space check let the download start.
        wifi_connection = false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View
        val itemHolder : ViewHolder
        if (convertView == null) {
            // Passing a null parent means the row root's layout_* attributes are not applied.
            view = LayoutInflater.from(activity).inflate(R.layout.fragment_download_item, null)
            itemHolder = ViewHolder()
            itemHolder.download_line_view = view.findViewById(R.id.download_line_view)
            itemHolder.download_filename = view.findViewById(R.id.download_filename)
            itemHolder.download_status = view.findViewById(R.id.download_status)
            itemHolder.download_progressbar = view.findViewById(R.id.download_progressbar)
            itemHolder.download_btn = view.findViewById(R.id.download_btn)
            itemHolder.download_item_btn_text = view.findViewById(R.id.download_item_btn_text)
            view.tag = itemHolder
        } else {
            view = convertView
            itemHolder = view.tag as ViewHolder
        }

        itemHolder.download_filename!!.text = download_list[position].filename

        if (download_list[position].file_select == 1)
            itemHolder.download_line_view!!.setBackgroundColor(activity.getResources().getColor(R.color.select_color))
        else
            itemHolder.download_line_view!!.setBackgroundColor(activity.getResources().getColor(R.color.background_white))

        // Progress is read from the file on disk on every bind, so a row's figures only change
        // when the list is redrawn.
        val file = File(download_list[position].filepath)
        var progress = 0
        var status = ""
        if (file.exists()) {
            // Double division, then truncated. For example, 512 of 1024 bytes gives 50, and 1023 of
            // 1024 gives 99 rather than 100.
            progress = ((file.length().toDouble() / download_list[position].filesize!!) * 100).toInt()
            // Only exactly 100 counts as complete; a file longer than filesize, such as 2048 of
            // 1024 bytes, gives 200 and is shown as sending or waiting at 200%.
            if(progress == 100) {
                status = "완료 " + Common.displaySize(file.length()) + "/" + Common.displaySize(download_list[position].filesize!!) + " (" + progress + "%)"
                itemHolder.download_item_btn_text!!.setText("열기")
                itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_black))
                itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.open_btn))
                // Written during rendering and read by the button listener below, so the
                // open-or-start choice follows the last bind of this row.
                download_list[position].download_complete = true
            } else {
                // The downloading flag alone chooses between the stop label and the start label
                // for an unfinished file.
                if(download_list[position].downloading == true) {
                    status = "전송중 " + Common.displaySize(file.length()) + "/" + Common.displaySize(download_list[position].filesize!!) + " (" + progress + "%)"
                    itemHolder.download_item_btn_text!!.setText("중지")
                    itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_red))
                    itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.stop_btn))
                } else {
                    status = "대기 " + Common.displaySize(file.length()) + "/" + Common.displaySize(download_list[position].filesize!!) + " (" + progress + "%)"
                    itemHolder.download_item_btn_text!!.setText("시작")
                    itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_blue))
                    itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.all_select_btn))
                }
                download_list[position].download_complete = false
            }
            itemHolder.download_status!!.text = status
        } else {
            // With no file on disk the row shows 0 bytes and 0%, and is no longer complete.
            status = "대기 " + "0KB" + "/" + Common.displaySize(download_list[position].filesize!!) + " (" + 0 + "%)"
            itemHolder.download_item_btn_text!!.setText("시작")
            itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_blue))
            itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.all_select_btn))
            itemHolder.download_status!!.text = status
            download_list[position].download_complete = false
        }

        itemHolder.download_progressbar!!.progress = progress

        // A new listener is set on each bind, capturing this position and holder, so a recycled
        // view always acts on the entry it currently shows.
        itemHolder.download_btn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (download_list[position].download_complete) {
                    //다운로드 완료 상태
                    (MainActivity.activity as MainActivity).belratorPlayer(download_list!!.get(position).filepath!!, download_list!!.get(position).filename!!, false)
                } else {
                    //download_flag = 현재 다운로드중인 파일이 있는지 여부 (true = 다운로드중인 파일이 있음)
                    if (!btn_flag) {
                        btn_flag = true

                        // Recomputed from scratch: true if any entry in the list is marked
                        // downloading.
                        download_flag = false
                        for(i in 0 until download_list.size) {
                            if(download_list[i].downloading == true) {
                                download_flag = true
                            }
                        }

                        if(download_flag) {
                            // Stopping only clears this entry's downloading flag and relabels the
                            // button; no call is made to the thread on this path.
                            if(download_list[position].downloading == true) {
                                download_list[position].downloading = false
                                itemHolder.download_item_btn_text!!.setText("시작")
                                itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_blue))
                                itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.all_select_btn))
                            } else {
                                // Switching clears every entry's downloading flag and then starts
                                // this one, with no space or network check on this path.
                                for(i in 0 until download_list.size) {
                                    download_list[i].downloading = false
                                }
                                downloadThread!!.download_starter(download_list[position], position)
                                itemHolder.download_item_btn_text!!.setText("중지")
                                itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_red))
                                itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.stop_btn))
                            }
                        } else {
                            //다음 다운로드 시작전에 남은 용량 체크
                            if (Common.checkSpace(download_list[position].filepath!!, download_list[position].filesize!!)) {
                                // A connection type other than the three compared below leads to
                                // no action and no message.
                                val connType = NetworkState.getConnectivityState(activity)
                                if (connType == NetworkState.TYPE_WIFI) {
                                    downloadThread!!.download_starter(download_list[position], position)
                                    itemHolder.download_item_btn_text!!.setText("중지")
                                    itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_red))
                                    itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.stop_btn))
                                } else if (connType == NetworkState.TYPE_MOBILE) {
                                    if (!download_lte_flag) {
                                        val alert = AlertDialog.Builder(activity)
                                        alert.setMessage("4G 또는 5G로 다운로드를 진행할 경우 통신 요금이 부과될 수 있습니다.\n다운로드를 진행하시겠습니까?\n\n\n(요금제 확인 및 WIFI 이용 권장)")
                                        alert.setTitle("온플레이 다운로드")
                                        // Only the positive answer starts the download; the
                                        // negative button has no listener and just dismisses the
                                        // dialog.
                                        alert.setPositiveButton("예", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                downloadThread!!.download_starter(download_list[position], position)
                                                itemHolder.download_item_btn_text!!.setText("중지")
                                                itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_red))
                                                itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.stop_btn))
                                            }
                                        })
                                        alert.setNegativeButton("아니요", null)
                                        alert.show()
                                    } else {
                                        downloadThread!!.download_starter(download_list[position], position)
                                        itemHolder.download_item_btn_text!!.setText("중지")
                                        itemHolder.download_item_btn_text!!.setTextColor(activity.getResources().getColor(R.color.text_red))
                                        itemHolder.download_btn!!.setBackground(activity.getResources().getDrawable(R.drawable.stop_btn))
                                    }
                                } else if (connType == NetworkState.TYPE_NOT_CONNECTED) {
                                    Toast.makeText(activity, "네트워크 연결이 되어있지 않습니다.\n네트워크 연결을 확인해 주세요.", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(activity, "남은 용량이 부족하여 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
                            }
                        }
                        btn_flag = false
                    }
                }

            }
        })

        // Toggles the selection between 1 and 0 and repaints the row at once; any value other than
        // 1 becomes 1.
        itemHolder.download_line_view!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (download_list[position].file_select == 1) {
                    download_list[position].file_select = 0
                    itemHolder.download_line_view!!.setBackgroundColor(activity.getResources().getColor(R.color.background_white))
                } else {
                    download_list[position].file_select = 1
                    itemHolder.download_line_view!!.setBackgroundColor(activity.getResources().getColor(R.color.select_color))
                }
            }
        })
        return view
    }

    override fun getItem(position: Int): Any {
        return download_list[position]
    }

    /**
     * The id is the expected file size, so two entries of equal size share an id, and an entry
     * without a size throws.
     */
    override fun getItemId(position: Int): Long {
        return download_list[position].filesize!!
    }

    override fun getCount(): Int {
        return download_list.size
    }
}
