/*
 * Shows one tab of a dialog's file list: the local locker, the download queue, purchases or the
 * wish list, as a vertically draggable list inside a pull-to-refresh layout. onCreateView reads
 * the tab from the arguments and, for the locker and download tabs, fills lockerItems from
 * MainActivity.selectFileList before binding it to a DialogFragmentAdapter; the purchase and wish
 * tabs start empty and are filled through addItem and listUpdate. Edit mode, entered with editBtn
 * and left with cancelBtn, shows checkboxes and turns dragging on; deleting either removes local
 * files and their records or sends one server request. lockerItems is the same list the adapter
 * was built with, and it is reassigned from getItemArray after the adapter changes rows.
 */
package com.mireren.onplay.dialog.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.MySwipeRefreshLayout
import com.mireren.onplay.common.ServerConnection
import com.mireren.onplay.common.SwipeRefreshHintLayout
import com.mireren.onplay.common.Utils
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.adapter.DialogFragmentAdapter
import com.mireren.onplay.dialog.data.LockerModel
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragListView

import java.io.File

import org.json.JSONArray
import org.json.JSONException

/**
 * CATEGORY and TAG are open so that subclasses can override them; CATEGORY is read by setupItems
 * to filter locker rows.
 */
open class TotalFragment : Fragment() {
    /**
     * Null until setupListRecyclerView runs from onCreateView; most methods dereference it with
     * !!, so they must not be called before the view exists.
     */
    internal var lockerAdapter: DialogFragmentAdapter? = null
    /**
     * The Message.what code that mClickListener sends and handler acts on to run deletefiles.
     */
    private val FILE_DEL = 1
    internal open var TAG = "TotalFragment"
    protected var mainView: View? = null
    /**
     * 0 keeps every locker row; any other value keeps only rows whose category_number equals it.
     */
    protected open var CATEGORY = 0
    /**
     * Replaced in onCreateView by the "currentTab" argument; every branch on the tab type reads
     * this field.
     */
    protected var currentTab = Define.LOCKER
    var editBtn: ImageView? = null
    var delBtn: ImageView? = null
    var cancelBtn: ImageView? = null
    var topMenuCheck: CheckBox? = null
    var topMenuCheckText: TextView? = null
    private var refreshHintText1: TextView? = null
    private var refreshHintText2: TextView? = null
    var nothing_data: TextView? = null
    var tvTotal: TextView? = null
    var swipe_refresh_layout: MySwipeRefreshLayout? = null
    var drag_list_view: DragListView? = null
    var swipe_hint: SwipeRefreshHintLayout? = null
    private var mSwipeRefreshHintLayout: SwipeRefreshHintLayout? = null
    private var infoPause = false
    private var mJSONArray: JSONArray? = null
    /**
     * Each pair holds a numeric key and the row's model. setupItems uses the row's index in the
     * JSON array, so filtered rows leave gaps (rows 0 and 2 kept gives keys 0 and 2). addItem uses
     * the list size at insertion time. Keys are not renumbered after a drag or a removal.
     */
    internal var lockerItems = ArrayList<Pair<Long, LockerModel>>()
    /**
     * Mirrors the DragListView drag switch: false outside edit mode and true inside it.
     */
    private var isDragable: Boolean = false
    protected open var ISPURCHASE = false
    protected open var ISWISHDATA = false
    /**
     * Registered only for the download, purchase and wish tabs. It switches on the "method" extra.
     * The bundle is dereferenced with !!, so a broadcast with no extras throws here.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            when (bundle!!.getInt("method")) {
                2 -> {
                    // Re-reads the adapter's list so that the matching step sees the current order
                    // after drags. It then updates the first row whose fileIndex equals
                    // "file_idx", which defaults to 0 when the extra is missing.
                    lockerItems = lockerAdapter!!.getItemArray()
                    for (i in lockerItems.indices) {
                        if (lockerItems[i].second.fileIndex == intent.getLongExtra("file_idx", 0)) {
                            lockerItems[i].second.downSize = intent.getLongExtra("down_size", 0)
                            lockerItems[i].second.status = intent.getIntExtra("status", 0)
                            if (lockerItems[i].second.downSize > 0) {
                                // A partial rebind with the "progress" payload happens only when
                                // bytes have arrived, so a downSize of 0 does not redraw the row.
                                lockerAdapter!!.notifyItemChanged(i,"progress")
                            }
                            // On completion only the total label is rewritten with the row count.
                            // On stop the whole list is rebound. Any other status relies on the
                            // progress rebind above.
                            if (lockerItems[i].second.status == Define.DOWNLOAD_COMPLETE) {
                                Log.d(TAG, lockerItems[i].second.fileName + " 다운로드 완료")
                                Log.d(TAG, "tvTotal: " + lockerItems.size)
                                tvTotal!!.text = "" + lockerItems.size
                            } else if (lockerItems[i].second.status == Define.DOWNLOAD_STOP) {
                                lockerAdapter!!.notifyDataSetChanged()
                            }
                            // Only the first row with that file index is updated.
                            break
                        }
                    }
                }
                // Cases 3 and 4 behave the same, except that 4 tolerates a null adapter. Both show
                // the login toast when "isLogin" is false or missing, leave edit mode, recount the
                // checks and stop the refresh spinner.
                3 -> {
                    if (!intent.getBooleanExtra("isLogin", false)) {
                        Toast.makeText(context, context.resources.getString(R.string.is_login), Toast.LENGTH_SHORT).show()
                    } else {
                        lockerAdapter!!.notifyDataSetChanged()
                    }
                    // performClick runs mClickListener's cancelBtn branch, so edit mode is closed
                    // through the same code the button uses.
                    cancelBtn!!.performClick()
                    checkCount()
                    swipe_refresh_layout!!.isRefreshing = false
                }
                4 -> {
                    if (!intent.getBooleanExtra("isLogin", false)) {
                        Toast.makeText(context, context.resources.getString(R.string.is_login), Toast.LENGTH_SHORT).show()
                    } else {
                        lockerAdapter?.notifyDataSetChanged()
                    }
                    cancelBtn!!.performClick()
                    checkCount()
                    swipe_refresh_layout!!.isRefreshing = false
                }
            }
        }
    }
    /**
     * Pull-to-refresh is disabled when a drag starts, so that a vertical drag is not read as a
     * pull.
     */
    private val mDragListener: DragListView.DragListListenerAdapter = object : DragListView.DragListListenerAdapter() {
        override fun onItemDragStarted(position: Int) {
            Log.d(TAG, "onItemDragStarted : $position")
            swipe_refresh_layout!!.isEnabled = false
        }

        // After a drop, every row is given a priority equal to its new position plus one, keyed by
        // hash. Moving C to the top of A, B, C writes C=1, A=2 and B=3.
        override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
            Log.d(TAG, "fromPosition : $fromPosition / toPosition : $toPosition")
            val items = lockerAdapter!!.getItemArray()
            for (i in 0 until items.size) {
                (MainActivity.activity as MainActivity).updatePriority(items[i].second.hash, i + 1)
            }
        }
    }

    /**
     * Binds the views and loads the rows for the tab. It then builds the adapter, registers the
     * receiver and may start an automatic download. The adapter must exist before update() and the
     * auto-download block run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        mainView = inflater.inflate(R.layout.fragment_total, container, false)
        refreshHintText1 = mainView!!.findViewById(R.id.refreshHintText1)
        refreshHintText2 = mainView!!.findViewById(R.id.refreshHintText2)
        editBtn = mainView!!.findViewById(R.id.editBtn)
        delBtn = mainView!!.findViewById(R.id.delBtn)
        cancelBtn = mainView!!.findViewById(R.id.cancelBtn)
        topMenuCheck = mainView!!.findViewById(R.id.topMenuCheck)
        topMenuCheckText = mainView!!.findViewById(R.id.topMenuCheckText)
        editBtn!!.setOnClickListener(mClickListener)
        delBtn!!.setOnClickListener(mClickListener)
        cancelBtn!!.setOnClickListener(mClickListener)
        topMenuCheck!!.setOnClickListener(mClickListener)
        topMenuCheckText!!.setOnClickListener(mClickListener)
        nothing_data = mainView!!.findViewById(R.id.nothing_data)
        tvTotal = mainView!!.findViewById(R.id.tvTotal)
        swipe_refresh_layout = mainView!!.findViewById(R.id.swipe_refresh_layout)
        drag_list_view = mainView!!.findViewById(R.id.drag_list_view)
        swipe_hint = mainView!!.findViewById(R.id.swipe_hint)
        // arguments!! throws when the fragment has no arguments, and the catch then falls back to
        // the locker tab. A bundle without the key gives 0 instead of an exception.
        try {
            currentTab = arguments!!.getInt("currentTab")
        } catch (e: Exception) {
            currentTab = Define.LOCKER
            Log.e(TAG, e.message.toString())
        }
        // setupItems fills lockerItems before the adapter is built over that same list. The
        // purchase and wish tabs skip the local load because their rows come from outside this
        // fragment.
        when (currentTab) {
            Define.LOCKER, Define.DOWNLOAD -> {
                setupItems()
                setupListRecyclerView(currentTab)
            }
            Define.PURCHASE, Define.WISH -> setupListRecyclerView(currentTab)
        }
        // Pull-to-refresh is offered only on the purchase and wish tabs; the local tabs never
        // enable it.
        swipe_refresh_layout!!.setEnabled(currentTab == Define.PURCHASE || currentTab == Define.WISH)
        // update() is safe here because setupListRecyclerView has already created the adapter; it
        // rebinds and sets the total label.
        if (lockerItems.size > 0) {
            nothing_data!!.visibility = View.GONE
            update()
        } else {
            nothing_data!!.visibility = View.VISIBLE
        }
        // The same tab condition guards unregistering in onDestroy, so registration and removal
        // stay paired.
        if (currentTab == Define.DOWNLOAD || currentTab == Define.PURCHASE || currentTab == Define.WISH) {
            LocalBroadcastManager.getInstance(context!!).registerReceiver(mBroadcastReceiver, IntentFilter(Define.EVENT_RECEIVE))
        }
        // An automatic start needs DialogMain.autoDownloadStart to be set and no download running.
        // A stored position within range starts that row and scrolls to it; otherwise the first
        // row starts. A stored position of 5 with 3 rows, or of -1, starts row 0. An empty list
        // starts nothing.
        if (currentTab == Define.DOWNLOAD) {
            if (DialogMain.autoDownloadStart) {
                if ((DialogMain.context as DialogMain).download_isPause()) {
                    if (DialogMain.autoDownloadStart_pos >= 0 && lockerItems.size > DialogMain.autoDownloadStart_pos) {
                        (DialogMain.context as DialogMain).download_start(lockerItems[DialogMain.autoDownloadStart_pos].second, DialogMain.autoDownloadStart_pos)
                        drag_list_view!!.recyclerView.scrollToPosition(DialogMain.autoDownloadStart_pos)
                    } else if (lockerItems.size > 0) {
                        (DialogMain.context as DialogMain).download_start(lockerItems[0].second, 0)
                    }
                }
            }
            // This check only logs; the scrolling and shaking happen elsewhere.
            if (DialogMain.autoDownloadStart_pos >= 0 && lockerItems.size > DialogMain.autoDownloadStart_pos) {
                Log.d(TAG, "다운로드 아이템 흔들기 : " + lockerItems.size + " / " + DialogMain.autoDownloadStart_pos)
            }
            // The stored position is cleared on every download-tab creation, and the flag below is
            // cleared for every tab, so a later view does not start a download again.
            DialogMain.autoDownloadStart_pos = -1
        }
        DialogMain.autoDownloadStart = false
        Log.d(TAG, "메인뷰 반환")
        return mainView
    }

    /**
     * Rebinds a non-empty list on return, so rows show any status changes made while the fragment
     * was paused.
     */
    override fun onResume() {
        super.onResume()
        if (lockerAdapter != null) {
            if (lockerAdapter!!.itemCount > 0) {
                lockerAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Delegates to the DialogMain instance held in DialogMain.context.
     */
    private fun updateBadge() {
        (DialogMain.context as DialogMain).updateBadge()
    }

    /**
     * Clears only the backing list; the adapter and the labels are not notified.
     */
    fun clearItems() {
        lockerItems.clear()
    }

    val count: Int
        get() = lockerItems.size

    /**
     * Starts the download at pos when pos is within the list and falls back to row 0 otherwise.
     * Either way it first checks, through Utils.checkSpace, that the row's fileSize fits; if not,
     * it shows a toast and starts nothing. With 4 rows, pos 4 starts row 0.
     */
    fun nextDownload(pos: Int) {
        if (lockerItems.size > pos) {
            if (Utils.checkSpace(DialogMain.context!!, lockerItems[pos].second.fileSize)) {
                (DialogMain.context as DialogMain).download_start(lockerItems[pos].second, pos)
            } else {
                Toast.makeText(DialogMain.context, "용량이 부족합니다.", Toast.LENGTH_LONG).show()
            }
        } else {
            if (Utils.checkSpace(DialogMain.context!!, lockerItems[0].second.fileSize)) {
                (DialogMain.context as DialogMain).download_start(lockerItems[0].second, 0)
            } else {
                Toast.makeText(DialogMain.context, "용량이 부족합니다.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun addItem(item: LockerModel) {
        // The key is the current size, so the third item added to an empty list gets key 2.
        lockerItems.add(Pair(lockerItems.size.toLong(), item))
        update()
        if (lockerItems.size > 0) {
            if (nothing_data != null) nothing_data!!.visibility = View.GONE
        }
    }

    /**
     * Removes only the first row whose hash matches and does nothing when none match. The adapter
     * and the total are not notified, so update or listUpdate must follow for the change to show.
     */
    fun removeItem(hash: String) {
        val ln = lockerItems.size
        for (i in 0 until ln) {
            if (lockerItems[i].second.hash == hash) {
                lockerItems.removeAt(i)
                break
            }
        }
    }

    /**
     * Both the rebind and the total label are skipped while the adapter is null, which is the case
     * before onCreateView.
     */
    fun update() {
        if (lockerAdapter != null) {
            lockerAdapter!!.notifyDataSetChanged()
            tvTotal!!.text = "" + lockerItems.size
        }
    }

    /**
     * Called when a load finishes. Every view access is null-checked, so it tolerates a fragment
     * whose view is not created yet. It stops the spinner, clears the DialogMain loading state,
     * then sets the total, the empty label and the adapter from lockerItems.
     */
    fun listUpdate() {
        if (swipe_refresh_layout != null) {
            swipe_refresh_layout!!.isRefreshing = false
        }
        (DialogMain.context as DialogMain).setDiaLogLoading(false)
        if (tvTotal != null) {
            tvTotal!!.text = "" + lockerItems.size
        }
        if (lockerItems.size > 0) {
            if (nothing_data != null) nothing_data!!.visibility = View.GONE
        } else {
            if (nothing_data != null) nothing_data!!.visibility = View.VISIBLE
        }
        if (lockerAdapter != null) {
            lockerAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds lockerItems from the local file list for currentTab. Each JSON object becomes a
     * LockerModel, and the checkbox and edit flags start cleared. The catch sits inside the loop,
     * so a missing or mistyped key drops only that row.
     */
    private fun setupItems() {
        lockerItems.clear()
        mJSONArray = (MainActivity.activity as MainActivity).selectFileList(currentTab)
        for (i in 0 until mJSONArray!!.length()) {
            var data = LockerModel()
            try {
                if (currentTab == Define.LOCKER || currentTab == Define.DOWNLOAD) {
                    data.imageURL = mJSONArray!!.getJSONObject(i).getString("thumbnail")
                    data.fileName = mJSONArray!!.getJSONObject(i).getString("file_name")
                    data.realName = mJSONArray!!.getJSONObject(i).getString("real_name")
                    data.category = mJSONArray!!.getJSONObject(i).getString("category")
                    data.category_number = mJSONArray!!.getJSONObject(i).getInt("category_number")
                    data.duration = mJSONArray!!.getJSONObject(i).getLong("duration")
                    data.fileSize = mJSONArray!!.getJSONObject(i).getLong("file_size")
                    data.status = mJSONArray!!.getJSONObject(i).getInt("status")
                    data.fileIndex = mJSONArray!!.getJSONObject(i).getLong("file_idx")
                    data.isAdult = mJSONArray!!.getJSONObject(i).getInt("flag_adult")
                    data.isHd = mJSONArray!!.getJSONObject(i).getInt("flag_hd")
                    data.isCopy = mJSONArray!!.getJSONObject(i).getInt("flag_copy")
                    data.hash = mJSONArray!!.getJSONObject(i).getString("hash")
                    data.log_idx = mJSONArray!!.getJSONObject(i).getLong("log_idx")
                    data.bbs_idx = mJSONArray!!.getJSONObject(i).getLong("bbs_idx")
                    data.title = mJSONArray!!.getJSONObject(i).getString("title")
                    data.playTime = mJSONArray!!.getJSONObject(i).getLong("play_time")
                    data.down_url = mJSONArray!!.getJSONObject(i).getString("down_url")
                    data.isChecked = false
                    data.isCheckedVisible = false
                    data.isEdit = false
                    // downSize is taken from the bytes already on disk, so a partly downloaded
                    // file shows its progress and a missing file counts as 0.
                    val f = File(data.realName)
                    if (f.exists()) {
                        data.downSize = f.length()
                    } else {
                        data.downSize = 0L
                    }
                    data.json = mJSONArray!!.getJSONObject(i).getString("json")
                }
                // On the locker tab a row is kept only if its file still exists and it passes the
                // CATEGORY filter.
                if (currentTab == Define.LOCKER) {
                    if (Utils.existFiles(data.realName)) {
                        if(CATEGORY == 0){
                            lockerItems.add(Pair(i.toLong(), data))
                        }else{
                            if(data.category_number == CATEGORY){
                                lockerItems.add(Pair(i.toLong(), data))
                            }
                        }
                    } else {
                        // The local file is gone, so its record is dropped as well
                        Log.d(TAG, "realname null 데이터 삭제 : " + data.fileName + " ")
                        (MainActivity.activity as MainActivity).setDeleteItem(data.hash)
                    }
                } else {
                    // Download-tab rows are kept whether or not a file exists yet.
                    lockerItems.add(Pair(i.toLong(), data))
                }
            } catch (e: JSONException) {
                Log.d(TAG, e.message + "")
            }
        }
        // The empty label and the total are set here as well as in onCreateView, because
        // deletefiles and openDeleteDialog call this method on its own.
        if (lockerItems.size > 0) {
            nothing_data!!.visibility = View.GONE
        } else {
            nothing_data!!.visibility = View.VISIBLE
        }
        tvTotal!!.text = "" + lockerItems.size
    }

    /**
     * The adapter wraps lockerItems itself, so clearing or filling that list changes what the
     * adapter shows. Dragging is vertical only and stays off until edit mode. BELRATORDragItem
     * draws the floating copy, and swipe_hint is tied to the refresh layout.
     */
    private fun setupListRecyclerView(currentTab: Int) {
        swipe_refresh_layout!!.setScrollingView(drag_list_view!!.recyclerView)
        swipe_refresh_layout!!.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.onplay_color))
        // ListRefreshListener receives this fragment and the tab it should reload.
        swipe_refresh_layout!!.setOnRefreshListener(ListRefreshListener(this, currentTab))
        swipe_refresh_layout!!.setColorSchemeResources(R.color.onplay_color, R.color.onplay_color0, R.color.onplay_color1, R.color.onplay_color2)
        isDragable = false
        drag_list_view!!.setLayoutManager(LinearLayoutManager(context))
        lockerAdapter = DialogFragmentAdapter(lockerItems, R.layout.dialog_fragment_item, R.id.image, false, this, currentTab)
        drag_list_view!!.setAdapter(lockerAdapter!!, true)
        drag_list_view!!.setCanDragHorizontally(false)
        drag_list_view!!.setDragEnabled(isDragable)
        drag_list_view!!.setCustomDragItem(BELRATORDragItem(context, R.layout.dialog_fragment_item))
        drag_list_view!!.setDragListListener(mDragListener)
        swipe_hint!!.setSwipeLayoutTarget(swipe_refresh_layout!!)
    }

    /**
     * Run on entering edit mode. It only clears the select-all box when at least one row is
     * unchecked, and never sets it; an empty list leaves it as it is.
     */
    private fun initTopMenuCheck() {
        if (topMenuCheck!!.isChecked) {
            val items = lockerAdapter!!.getItemArray()
            var anyUnchecked = false
            for (i in items.indices) {
                if (!items[i].second.isChecked) {
                    anyUnchecked = true
                    break
                }
            }
            if (anyUnchecked) {
                topMenuCheck!!.isChecked = false
            }
        }
    }

    /**
     * Works on the adapter's checked rows. On the local tabs each checked row's record is deleted
     * and its file removed at once. On the purchase and wish tabs only their log_idx values are
     * gathered into one comma-separated string, such as "12,15,20", for a single server request.
     */
    private fun deletefiles() {
        val items = lockerAdapter!!.getItemArray()
        val ln = items.size
        var log_idx = ""
        var delCount = 0
        var anyChecked = false
        for (i in 0 until ln) {
            if (items[i].second.isChecked) {
                anyChecked = true
                when (currentTab) {
                    Define.LOCKER, Define.DOWNLOAD -> {
                        (MainActivity.activity as MainActivity).setDeleteItem(items[i].second.hash)
                        Utils.deleteFiles(items[i].second.realName)
                    }
                    // delCount doubles as the first-item marker, so no comma goes before the first
                    // id.
                    Define.PURCHASE, Define.WISH -> if (delCount == 0) {
                        log_idx += items[i].second.log_idx
                    } else {
                        log_idx = log_idx + "," + items[i].second.log_idx
                    }
                }
                delCount++
            }
        }
        Log.d(TAG, "delete($delCount):$log_idx")
        // The local tabs reload from the database and then refresh the list, the badge and the
        // selection count. The server tabs only send the request. With nothing checked, the
        // spinner set by the delete button is stopped.
        if (anyChecked) {
            when (currentTab) {
                Define.LOCKER, Define.DOWNLOAD -> {
                    setupItems()
                    cancelBtn!!.performClick()
                    updateBadge()
                    checkCount()
                    lockerAdapter!!.notifyDataSetChanged()
                    Log.d(TAG, "보관함, 다운로드 삭제")
                }
                Define.PURCHASE -> {
                    Log.d(TAG, "구매자료 삭제요청")
                    ServerConnection.getData(Define.H_PURCHASE_DEL, log_idx)
                }
                Define.WISH -> {
                    Log.d(TAG, "찜한자료 삭제요청")
                    ServerConnection.getData(Define.H_WISH_DEL, log_idx)
                }
            }
        } else {
            swipe_refresh_layout!!.isRefreshing = false
        }
        // Edit mode is always closed at the end; on the local tabs this second click repeats the
        // one above.
        cancelBtn!!.performClick()
    }

    fun setStopDownload() {
        lockerAdapter!!.setStopDownload()
    }

    /**
     * Finds the first row with the given fileIndex, scrolls to it and stops there; an unknown
     * index does nothing. With shake set, the adapter shakes the row, and on the locker tab a
     * toast is shown.
     */
    fun moveDownloading(fileIndex: Long, shake: Boolean) {
        Log.d(TAG, "아이템 갯수 : " + lockerItems.size)
        for (i in lockerItems.indices) {
            drag_list_view!!.setScrollIndicators(2)
            if (lockerItems[i].second.fileIndex == fileIndex) {
                Log.d(TAG, "다운로드 위치 이동 : $i")
                drag_list_view!!.recyclerView.scrollToPosition(i)
                Log.d(TAG, "뷰 갯수 : " + drag_list_view!!.recyclerView.adapter!!.itemCount)
                if (shake) {
                    Log.d(TAG, "흔들기 요청 : " + lockerItems[i].second.fileName)
                    lockerAdapter!!.shakeItemView(i)
                    if (currentTab == Define.LOCKER) {
                        Toast.makeText(context, "해당 파일이 존재합니다.", Toast.LENGTH_SHORT).show()
                    }
                }
                // getChildAt counts attached child views, not adapter positions, while
                // findViewByPosition looks up position i. Right after the scroll either lookup may
                // give null, and the safe calls then skip the animation.
                val childView = drag_list_view?.recyclerView?.layoutManager?.getChildAt(i)
                childView?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                val positionView = drag_list_view?.recyclerView?.layoutManager?.findViewByPosition(i)
                positionView?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                Log.d(TAG, "흔들어주기")
                break
            }
        }
    }

    /**
     * Adopts the adapter's list, counts the checked rows and shows that count. The select-all box
     * is set only when every row is checked: 3 of 5 clears it, 5 of 5 sets it, and an empty list
     * counts as all checked. view!! requires the fragment's view to exist.
     */
    fun checkCount() {
        Log.d(TAG, "checkCount()")
        val items = lockerAdapter!!.getItemArray()
        lockerItems = items
        var count = 0
        for (i in items.indices) {
            if (items[i].second.isChecked) count++
        }
        val selectTotal = view!!.findViewById<TextView>(R.id.tvSelectTotal)
        selectTotal.text = "" + count
        if (count < lockerItems.size) {
            topMenuCheck!!.isChecked = false
        } else if (count == lockerItems.size) {
            topMenuCheck!!.isChecked = true
        }
        if (count > 0) {
            delBtn!!.setImageResource(R.drawable.del_btn)
        } else {
            delBtn!!.setImageResource(R.drawable.del_btn)
        }
    }

    /**
     * Confirms deleting one file by path. The size is fixed at 900 by 550 pixels, copied from the
     * window's attributes before show() and applied after it.
     */
    fun openDeleteDialog(hash: String, filename: String, realname: String, trackfilename: String) {
        val dlg = Dialog(context!!)
        dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val lp = WindowManager.LayoutParams()
        dlg.setContentView(layoutInflater.inflate(R.layout.dialog_delete, null))
        lp.copyFrom(dlg.window!!.attributes)
        lp.width = 900
        lp.height = 550
        val filename_view = dlg.findViewById<TextView>(R.id.filename)
        val confirm = dlg.findViewById<Button>(R.id.confirm)
        val cancel = dlg.findViewById<Button>(R.id.cancel)
        filename_view.text = filename
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The record is removed only if the file delete succeeds; otherwise a failure
                // toast is shown and the dialog stays open.
                if (Utils.deleteFiles(realname)) {
                    (MainActivity.activity as MainActivity).setDeleteItem(hash)
                    setupItems()
                    // This is the dialog's own cancel button, not cancelBtn. Its listener
                    // dismisses the dialog and drops its reference before the explicit dismiss
                    // below.
                    cancel.performClick()
                    updateBadge()
                    checkCount()
                    lockerAdapter!!.notifyDataSetChanged()
                    dlg.dismiss()
                } else {
                    Toast.makeText(context, context!!.resources.getString(R.string.file_delete_fail), Toast.LENGTH_SHORT).show()
                }
            }
        })
        cancel.setOnClickListener(DeleteDialogCancelListener(dlg))
        dlg.show()
        dlg.window!!.attributes = lp
    }

    /**
     * Renames one file in place from an editable field prefilled with the current name. The dialog
     * size is applied the same way as in openDeleteDialog.
     */
    fun openRenameDialog(hash: String, filename: String, realname: String, json: String?) {
        val dlg = Dialog(context!!)
        dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val lp = WindowManager.LayoutParams()
        dlg.setContentView(layoutInflater.inflate(R.layout.dialog_rename, null))
        lp.copyFrom(dlg.window!!.attributes)
        lp.width = 900
        lp.height = 500
        val filename_view = dlg.findViewById<EditText>(R.id.filename)
        val confirm = dlg.findViewById<Button>(R.id.confirm)
        val cancel = dlg.findViewById<Button>(R.id.cancel)
        filename_view.setText(filename)
        filename_view.setTextIsSelectable(true)
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val new_filename = filename_view.getText().toString()
                // Only the file's own name is replaced; its folder stays. Renaming "clip" to "new"
                // turns "/x/clip/clip" into "/x/clip/new".
                val new_realname = File(File(realname).parent, filename_view.getText().toString()).path
                Log.d(TAG, "$new_filename,$new_realname")
                try {
                    // The database row is updated only after the rename on disk succeeds. Each
                    // list row with this hash then gets the new name and path and is rebound with
                    // the new name as payload.
                    if (Utils.renameFiles(realname, new_realname)) {
                        (MainActivity.activity as MainActivity).updateFileName(hash, new_realname, new_filename)
                        lockerItems = lockerAdapter!!.getItemArray()
                        var i = 0
                        val ln = lockerItems.size
                        while (i < ln) {
                            if (lockerItems[i].second.hash === hash) {
                                Log.d(TAG, "change : $i / $new_filename")
                                lockerItems[i].second.fileName = new_filename
                                lockerItems[i].second.realName = new_realname
                                lockerAdapter!!.notifyItemChanged(i, new_filename)
                            }
                            i++
                        }
                        dlg.dismiss()
                    } else {
                        Log.d(TAG, "파일명 변경 실패")
                        Toast.makeText(context, context!!.resources.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d(TAG, "JSONException : $e")
                    Toast.makeText(context, context!!.resources.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show()
                }
            }
        })
        cancel.setOnClickListener(RenameDialogCancelListener(dlg))
        dlg.show()
        dlg.window!!.attributes = lp
    }

    /**
     * Unregisters under the same tab condition used for registering in onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (currentTab == Define.DOWNLOAD || currentTab == Define.PURCHASE || currentTab == Define.WISH) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mBroadcastReceiver)
        }
    }

    /**
     * Copies the pressed row's name, the itemABC text, both images and the adult and HD badge
     * visibility into the drag view, so the floating copy matches the row.
     */
    private class BELRATORDragItem(context: Context?, layoutId: Int) : DragItem(context, layoutId) {
        override fun onBindDragView(clickedView: View, dragView: View) {
            (dragView.findViewById<View>(R.id.itemFileName) as TextView).text = (clickedView.findViewById<View>(R.id.itemFileName) as TextView).text.toString()
            (dragView.findViewById<View>(R.id.itemABC) as TextView).text = (clickedView.findViewById<View>(R.id.itemABC) as TextView).text
            (dragView.findViewById<View>(R.id.itemThumb) as ImageView).setImageDrawable(
                (clickedView.findViewById<View>(R.id.itemThumb) as ImageView).drawable
            )
            (dragView.findViewById<View>(R.id.image) as ImageView).setImageDrawable((clickedView.findViewById<View>(R.id.image) as ImageView).drawable)
            dragView.findViewById<View>(R.id.itemAdult).visibility = clickedView.findViewById<View>(R.id.itemAdult).visibility
            dragView.findViewById<View>(R.id.itemHd).visibility = clickedView.findViewById<View>(R.id.itemHd).visibility
        }

    }

    /**
     * One listener serves all five top-menu controls and switches on the view id.
     */
    private val mClickListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.delBtn -> when (currentTab) {
                    // The local tabs show a loading indicator and post FILE_DEL instead of
                    // deleting inline. The deletion then runs in a later main-thread message,
                    // after this click returns. Pull-to-refresh is turned off while it runs.
                    Define.LOCKER, Define.DOWNLOAD -> {
                        Log.d(TAG, "로딩시작")
                        (DialogMain.context as DialogMain).setDiaLogLoading(true)
                        handler.sendEmptyMessage(FILE_DEL)
                        swipe_refresh_layout!!.isEnabled = false
                    }
                    // The purchase and wish tabs show the refresh spinner and delete straight
                    // away; the server request follows inside deletefiles.
                    Define.PURCHASE -> {
                        if (!swipe_refresh_layout!!.isRefreshing) {
                            swipe_refresh_layout!!.isRefreshing = true
                        }
                        Log.d(TAG, "구매자료 삭제버튼")
                        deletefiles()
                    }
                    Define.WISH -> {
                        if (!swipe_refresh_layout!!.isRefreshing) {
                            swipe_refresh_layout!!.isRefreshing = true
                        }
                        Log.d(TAG, "찜한자료 삭제버튼")
                        deletefiles()
                    }
                }
                R.id.editBtn -> {
                    // On the download tab, entering edit mode warns when a download is running and
                    // stops it when DialogMain reports isOpen.
                    if (currentTab == Define.DOWNLOAD) {
                        if (!(DialogMain.context as DialogMain).download_isPause()) {
                            Toast.makeText(context, "편집 중에는 다운로드가 중단됩니다.", Toast.LENGTH_SHORT).show()
                        }
                        if ((DialogMain.context as DialogMain).isOpen) {
                            (DialogMain.context as DialogMain).download_stop()
                        }
                    }
                    // Swaps the top menus, shows the delete and cancel buttons, reveals the
                    // checkboxes, allows dragging and blocks pull-to-refresh while rows are being
                    // selected.
                    editBtn!!.visibility = View.GONE
                    view!!.findViewById<View>(R.id.topMenull1).visibility = View.GONE
                    view!!.findViewById<View>(R.id.topMenull2).visibility = View.VISIBLE
                    delBtn!!.visibility = View.VISIBLE
                    cancelBtn!!.visibility = View.VISIBLE
                    lockerAdapter!!.checkedVisible(true)
                    lockerAdapter!!.setEdit(true)
                    isDragable = true
                    drag_list_view!!.setDragEnabled(isDragable)
                    swipe_refresh_layout!!.isEnabled = false
                    initTopMenuCheck()
                }
                // Undoes the edit-mode changes. Pull-to-refresh comes back only on the tabs that
                // offer it.
                R.id.cancelBtn -> {
                    editBtn!!.visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.topMenull1).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.topMenull2).visibility = View.GONE
                    delBtn!!.visibility = View.GONE
                    cancelBtn!!.visibility = View.GONE
                    lockerAdapter!!.checkedVisible(false)
                    lockerAdapter!!.setEdit(false)
                    isDragable = false
                    drag_list_view!!.setDragEnabled(isDragable)
                    if (currentTab == Define.PURCHASE || currentTab == Define.WISH) {
                        swipe_refresh_layout!!.isEnabled = true
                    }
                }
                // By the time the click arrives the box has already toggled, so its new state is
                // applied to every row.
                R.id.topMenuCheck -> {
                    lockerAdapter!!.checkToAll(topMenuCheck!!.isChecked)
                    checkCount()
                }
                // The text label toggles the box by hand, but only in edit mode, which is when
                // topMenull2 is visible.
                R.id.topMenuCheckText -> if (view!!.findViewById<View>(R.id.topMenull2).visibility == View.VISIBLE) {
                    topMenuCheck!!.isChecked = (!topMenuCheck!!.isChecked)
                    lockerAdapter!!.checkToAll(topMenuCheck!!.isChecked)
                    checkCount()
                }
                else -> {
                }
            }
        }

    }

    /**
     * Dismisses the rename dialog and drops the reference held by the listener.
     */
    private class RenameDialogCancelListener(var dlg: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dlg!!.dismiss()
            dlg = null
        }

    }

    /**
     * Dismisses the delete dialog and drops the reference held by the listener.
     */
    private class DeleteDialogCancelListener(var dlg: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dlg!!.dismiss()
            dlg = null
        }

    }

    // Deletes the checked local files unless a download is still running
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == FILE_DEL) {
                Log.d(TAG, "파일 삭제 요청")
                try {
                    // Deletion runs only while DialogMain reports the download as paused;
                    // otherwise a toast says a download exists.
                    if ((DialogMain.context as DialogMain).download_isPause()) {
                        deletefiles()
                    } else {
                        Toast.makeText(context, context!!.resources.getString(R.string.exist_download), Toast.LENGTH_LONG).show()
                    }
                } catch (e: NullPointerException) {
                    // If the pause check throws a NullPointerException, the deletion runs anyway.
                    deletefiles()
                } finally {
                    // The loading indicator set by the delete button is cleared whichever branch
                    // ran.
                    Log.d(TAG, "로딩종료")
                    (DialogMain.context as DialogMain).setDiaLogLoading(false)
                }
            }
        }
    }
}
