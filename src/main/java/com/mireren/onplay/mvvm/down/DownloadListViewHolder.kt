/*
 * Shows one downloadable file as a RecyclerView row and handles its taps. On each bind it works
 * out the progress percent, status text and button state from the file's length on disk, then
 * wires up taps for selecting the row, starting or stopping the download, playing the file and
 * dragging the row. The holder acts as its own LifecycleOwner: onBindViewHolder moves it to
 * STARTED before adding LiveData observers, and onAppear and onDisappear later move it to CREATED
 * or DESTROYED. All rows share static flags and the download_list on DownloadListAdapter, so a tap
 * on one row reads and changes state that every other row sees.
 */
package com.mireren.onplay.mvvm.down

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.NetworkState

import java.io.File

/**
 * The view must be inflated with an Activity context, because the init block casts v.context to
 * Activity and would throw otherwise.
 */
class DownloadListViewHolder(v : View, onStartDragListener: OnStartDragListener) : RecyclerView.ViewHolder(v), LifecycleOwner {
    val TAG = "DownLoadListViewHolder"

    /**
     * NOT_SELECT and SELECT are values for file_select, and START, STOP and OPEN are values for
     * status_btn. START and NOT_SELECT are both 0, so the two sets must not be mixed.
     */
    val NOT_SELECT = 0
    val SELECT = 1
    val START = 0
    val STOP = 1
    val OPEN = 2
    val EDIT = 3

    /**
     * The registry is owned by this holder, so LiveData observers registered in addObservers
     * follow this holder's state rather than the Activity's.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    var downloadThread: DownloadThreadVm? = null
    var onStartDragListener: OnStartDragListener? = null

    /**
     * Each holder builds its own DownloadThreadVm from the hosting Activity, and that instance is
     * used for every start made from this row.
     */
    init {
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
        if (downloadThread == null) {
            downloadThread = DownloadThreadVm(v.context as Activity)
        }
        this.onStartDragListener = onStartDragListener
    }

    fun onBindViewHolder(downloadItemViewModel: DownloadItemViewModel, position: Int) {

        // LiveData observers with this owner are active only in STARTED or later, so this must
        // come before addObservers for them to receive the current values right away.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED

        addObservers(downloadItemViewModel, position)

        Log.d(TAG, "filename : ${downloadItemViewModel.filename}")
        Log.d(TAG, "status : ${downloadItemViewModel.status_text!!.value}")

        itemView.findViewById<TextView>(R.id.download_filename).text = downloadItemViewModel.filename

        // edit_flag is shared by all rows. In edit mode the drag handle replaces the download
        // button, and the shared download_flag is cleared.
        if (!DownloadListAdapter.edit_flag) {
            Log.d(TAG, "download mode")
            itemView.findViewById<LinearLayout>(R.id.download_btn).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.edit_btn).visibility = View.GONE
        } else {
            Log.d(TAG, "edit mode")
            itemView.findViewById<LinearLayout>(R.id.download_btn).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.edit_btn).visibility = View.VISIBLE
            DownloadListAdapter.download_flag = false
        }

        val file = File(downloadItemViewModel.filepath)
        // 파일 사이즈 구하기
        if (file.exists()) {
            // The length is divided as a Double so the ratio is not truncated to 0 by integer
            // division. For example, 512 KB on disk of a 2048 KB filesize gives 0.25 * 100 = 25.
            // filesize must be non-null and above zero; a zero filesize turns the ratio into
            // Infinity or NaN before toInt.
            downloadItemViewModel.percent!!.value =
                ((file.length().toDouble()/downloadItemViewModel.filesize!!) * 100).toInt()

            // Only exactly 100 counts as complete. A file longer than filesize, for example 1.5
            // times, gives 150 and falls through to the downloading or waiting branch.
            if (downloadItemViewModel.percent!!.value == 100) {
                downloadItemViewModel.status_text!!.value =
                    "완료 ${Common.displaySize(file.length())}/${Common.displaySize(downloadItemViewModel.filesize!!)} (${downloadItemViewModel.percent!!.value}%)"
                downloadItemViewModel.status_btn!!.value = OPEN
            } else if (downloadItemViewModel.downloading!!.value!!) {
                downloadItemViewModel.status_text!!.value =
                    "전송중 ${Common.displaySize(file.length())}/${Common.displaySize(downloadItemViewModel.filesize!!)} (${downloadItemViewModel.percent!!.value}%)"
                downloadItemViewModel.status_btn!!.value = STOP
            } else {
                downloadItemViewModel.status_text!!.value =
                    "대기 ${Common.displaySize(file.length())}/${Common.displaySize(downloadItemViewModel.filesize!!)} (${downloadItemViewModel.percent!!.value}%)"
                downloadItemViewModel.status_btn!!.value = START
            }

            Log.d(TAG, "${downloadItemViewModel.filename} / ${downloadItemViewModel.status_text!!.value} / ${downloadItemViewModel.percent!!.value}")

        } else {
            // With no file on disk, only the status text is reset. percent and status_btn keep
            // their earlier values, and percent must be non-null because the progress bar below
            // reads it with !!.
            downloadItemViewModel.status_text!!.value =
                "대기 0KB/${Common.displaySize(downloadItemViewModel.filesize!!)} (0%)"
        }
        // The views show the values just worked out from the file on disk.
        itemView.findViewById<TextView>(R.id.download_status).text = downloadItemViewModel.status_text!!.value
        itemView.findViewById<ProgressBar>(R.id.download_progressbar).progress = downloadItemViewModel.percent!!.value!!

        // Tapping the row flips file_select. Any value other than SELECT, including null, becomes
        // SELECT.
        itemView.findViewById<LinearLayout>(R.id.download_item_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d(TAG, "download item click : ${downloadItemViewModel.filename} / ${downloadItemViewModel.file_select!!.value} / ${downloadItemViewModel.itemSelect.hasObservers()} / ${downloadItemViewModel.itemSelect.hasActiveObservers()}")
                Log.d(TAG, "${downloadItemViewModel.filesize}, ${downloadItemViewModel.percent!!.value}, ${downloadItemViewModel.status_text!!.value}")
                if (downloadItemViewModel.file_select!!.value != SELECT) {
                    downloadItemViewModel.file_select!!.value = SELECT
                } else {
                    downloadItemViewModel.file_select!!.value = NOT_SELECT
                }
            }
        })

        // The listener captures this bind's view model and position, and each bind replaces the
        // earlier listener.
        itemView.findViewById<LinearLayout>(R.id.download_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d(TAG, "item_size: ${DownloadListAdapter.download_list.size}")
                Log.d(TAG, "filehash : ${downloadItemViewModel.filehash}")
                Log.d(TAG, "filename : ${downloadItemViewModel.filename}")
                // status_btn is OPEN only when the last bind found the file at 100 percent. In
                // that case the tap plays the file through MainActivity instead of starting a
                // download.
                if (downloadItemViewModel.status_btn!!.value != OPEN) {
                    // btn_flag makes overlapping taps be ignored while one tap is being handled.
                    // It is cleared at the end of this block, before the mobile-data dialog is
                    // answered, so the dialog's callback runs outside this guard.
                    if (!DownloadListAdapter.btn_flag) {
                        // 버튼 액션 즉 클릭이벤트가 겹치면 안될 때
                        DownloadListAdapter.btn_flag = true
                        // 다른 플레이리스트가 다운로드 중인지 확인
                        DownloadListAdapter.download_flag = false
                        // The scan sets download_flag if any row in the shared list is currently
                        // downloading.
                        for (i in DownloadListAdapter.download_list.indices) {
                            if (DownloadListAdapter.download_list.get(i).downloading!!.value == true) DownloadListAdapter.download_flag = true
                        }

                        // When some row is downloading, tapping that same row stops it and sets
                        // START. Tapping a different row clears downloading on every row and
                        // starts this one, so at most one row downloads through this path. This
                        // branch skips the space and network checks.
                        if (DownloadListAdapter.download_flag) {
                            // 다른 플레이리스트가 다운로드 중일 경우
                            if (downloadItemViewModel.downloading!!.value == true) {
                                // 현재 해당 플레이리스트가 다운로드 중일 경우 토글상태 변경
                                downloadItemViewModel.downloading!!.value = false
                                downloadItemViewModel.status_btn!!.value = START
                            } else {
                                for (i in DownloadListAdapter.download_list.indices) {
                                    DownloadListAdapter.download_list.get(i).downloading!!.value = false
                                }

                                Log.d(TAG, "다운로드 시작")
                                downloadThread!!.download_starter(downloadItemViewModel, position)
                                downloadItemViewModel.status_btn!!.value = STOP
                            }
                        } else {
                            // 해당 플레이리스트의 디스크 예약공간 확인
                            if (Common.checkSpace(
                                    downloadItemViewModel.filepath!!,
                                    downloadItemViewModel.filesize!!
                                )
                            ) {
                                // Only three network states are handled. Wi-Fi starts through
                                // DownloadListAdapter.startDownload, mobile data goes through
                                // download_starter, and no connection shows a toast. Any other
                                // state does nothing.
                                val state = NetworkState.getConnectivityState(itemView.context)
                                if (state == NetworkState.TYPE_WIFI) {
                                    Log.d(TAG, "다운로드 시작 wifi")
                                    DownloadListAdapter.startDownload(position)
                                    downloadItemViewModel.status_btn!!.value = STOP
                                } else if (state == NetworkState.TYPE_MOBILE) {
                                    // When download_lte_flag is false, the user must confirm the
                                    // data charge before starting. "No" just closes the dialog and
                                    // changes nothing.
                                    if (!DownloadListAdapter.download_lte_flag) {
                                        val builder = AlertDialog.Builder(itemView.context)
                                        builder.setMessage("4G 또는 5G로 다운로드를 진행할 경우 통신 요금이 부과될 수 있습니다.\n다운로드를 진행하시겠습니까?\n\n\n(요금제 확인 및 WIFI 이용 권장)")
                                            .setTitle("온플레이 다운로드")
                                            .setPositiveButton("예", object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                                    downloadThread!!.download_starter(downloadItemViewModel, position)
                                                    downloadItemViewModel.status_btn!!.value = STOP
                                                }
                                            })
                                            .setNegativeButton("아니요", null)
                                            .show()
                                    } else {
                                        downloadThread!!.download_starter(downloadItemViewModel, position)
                                        downloadItemViewModel.status_btn!!.value = STOP
                                    }
                                } else if (state == NetworkState.TYPE_NOT_CONNECTED) {
                                    Toast.makeText(itemView.context, "네트워크 연결이 되어있지 않습니다.\n네트워크 연결을 확인해 주세요.", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Shown when Common.checkSpace reports there is not enough free
                                // space for filesize at filepath.
                                Toast.makeText(itemView.context, "남은 용량이 부족하여 다운로드 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
                            }
                        }
                        // 버튼 액션 종료
                        DownloadListAdapter.btn_flag = false
                    }
                } else {
                    // 선택한 파일 재생하기
                    (MainActivity.activity as MainActivity).belratorPlayer(downloadItemViewModel.filepath!!, downloadItemViewModel.filename!!, true)
                }
            }
        })

        // Pressing the edit handle asks the listener to start dragging this holder. Returning
        // false leaves the touch event unconsumed, so the view still gets it.
        itemView.findViewById<LinearLayout>(R.id.edit_btn).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    onStartDragListener!!.onStartDrag(this@DownloadListViewHolder)
                }
                return false
            }
        })
    }

    /**
     * These observers only log changes, tagged with the position captured at bind time. Because
     * the owner is STARTED before this runs, each one logs the current value as soon as it is
     * added.
     */
    fun addObservers(downloadItemViewModel: DownloadItemViewModel, position: Int) {
        // 값 변경을 로그로 남기는 옵저버
        downloadItemViewModel.itemSelect.observe(this, object:Observer<Int> {
            override fun onChanged(it: Int?) {
                Log.d(TAG, "[${position}] item select observe it : ${it}")
            }
        })

        downloadItemViewModel.downloadingLiveData.observe(this, object:Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                Log.d(TAG, "[${position}] getDownloading : ${it}")
            }
        })

        downloadItemViewModel.percentLiveData.observe(this, object:Observer<Int> {
            override fun onChanged(it: Int?) {
                Log.d(TAG, "[${position}] getPercent : ${it}")
            }
        })

        downloadItemViewModel.statusTextLiveData.observe(this, object:Observer<String> {
            override fun onChanged(it: String?) {
                Log.d(TAG, "[${position}] getStatus_text : ${it}")
            }
        })

        downloadItemViewModel.statusBtnLiveData.observe(this, object:Observer<Int> {
            override fun onChanged(it: Int?) {
                Log.d(TAG, "[${position}] getStatus_btn : ${it}")
            }
        })
    }

    /**
     * CREATED is below STARTED, so observers tied to this owner become inactive and stop getting
     * updates.
     */
    fun onAppear() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Moving to DESTROYED makes LiveData remove every observer registered with this owner.
     */
    fun onDisappear() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * LiveData.observe reads this registry to decide when the observers added in addObservers are
     * active.
     */
    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    /**
     * Called with this holder when the edit handle receives ACTION_DOWN.
     */
    interface OnStartDragListener {
        fun onStartDrag(downloadListViewHolder: DownloadListViewHolder)
    }
}
