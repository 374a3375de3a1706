/*
 * Binds a drag-reorderable list of LockerModel entries into rows for one dialog tab, chosen by
 * currentTab: locker, download, purchase or wish. It turns row taps into playback, rename and
 * delete dialogs, download start and stop, purchase requests or the wish dialog. The list is held
 * as mItemList of Pair(id, model). first supplies the stable drag id, and second is changed in
 * place by bind code, click listeners and the bulk setters, which then hand the list back through
 * itemList. Full binds run the two-argument onBindViewHolder, while string payloads do partial
 * updates: "progress" refreshes the download bar, "shake" animates the row at shake_pos, and any
 * other string is taken as a new file name. Download control goes through DialogMain's
 * download_start and download_stop; setStopDownload pauses the active item before another starts,
 * and setStartDownload drops a finished entry and starts the new head of the list.
 */
package com.mireren.onplay.dialog.adapter

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.ServerConnection
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.data.LockerModel
import com.mireren.onplay.dialog.fragment.TotalFragment
import com.bumptech.glide.Glide
import com.woxthebox.draglistview.DragItemAdapter

import org.json.JSONObject

/**
 * mLayoutId is the row layout inflated for every holder. mGrabHandleId and mDragOnLongPress go
 * straight to each ViewHolder for the drag library. fragment receives check counts and the rename
 * and delete requests. currentTab is compared against Define.LOCKER, DOWNLOAD, PURCHASE and WISH
 * in every per-tab branch below; any other value skips most of them.
 */
class DialogFragmentAdapter (
    list: List<Pair<Long, LockerModel>>,
    private val mLayoutId: Int,
    private val mGrabHandleId: Int,
    private val mDragOnLongPress: Boolean,
    var fragment: TotalFragment,
    private val currentTab:Int)
    : DragItemAdapter<Pair<Long, LockerModel>?, DialogFragmentAdapter.ViewHolder>(){

    private val TAG = "DialogFragmentAdapter"
    /**
     * Taken from the fragment once, at construction. Most bind and click paths dereference it with
     * !!, so it must be non-null when the adapter is built.
     */
    private var context: Context? =null
    private val currentPlay : Int = -1
    /**
     * Row position that the next "shake" payload should animate. It is set by shakeItemView or
     * shakeItem and reset to -1 after one shake, so later "shake" payloads do nothing until it is
     * set again.
     */
    private var shake_pos = 0

    init {
        context = fragment.context

        // The caller's list becomes the base adapter's backing list directly, with no copy, so the
        // caller and the adapter see the same mutations. getItemArray casts this list to
        // ArrayList, so callers are expected to pass one.
        mItemList = list
        itemList = mItemList
    }

    /**
     * Looks up every row view once per holder, so binds only set values and listeners. The grab
     * handle id and the long-press flag are passed to the drag library's holder.
     */
    inner class ViewHolder(var itemMainView: View) : DragItemAdapter.ViewHolder(itemMainView, mGrabHandleId, mDragOnLongPress) {

        var itemFileName: TextView
        var itemABC: TextView
        var itemThumb: ImageView
        var itemCheck: CheckBox
        var itemImage: ImageView
        var progress2: SeekBar
        var itemDownloadLayout1: LinearLayout
        var itemABCLayout: LinearLayout
        var itemPlayBtn: LinearLayout
        var imageLL: LinearLayout
        var item_layout: LinearLayout
        var itemSlide:LinearLayout
        var slideEdit: LinearLayout
        var slideDel: LinearLayout
        var slideCancel: View
        var itemState: TextView
        var itemPers: TextView
        var itemSize: TextView
        var itemHd: ImageView
        var itemAdult: View
        var itemPlay: View

        override fun onItemClicked(view: View) {

        }

        /**
         * Returning true marks the long click as handled.
         */
        override fun onItemLongClicked(view: View): Boolean {

            return true
        }

        init {

            itemFileName = itemMainView.findViewById(R.id.itemFileName)
            itemABC = itemMainView.findViewById(R.id.itemABC)
            itemThumb = itemMainView.findViewById(R.id.itemThumb)
            itemCheck = itemMainView.findViewById(R.id.itemCheck)
            itemImage = itemMainView.findViewById(R.id.image)
            progress2 = itemMainView.findViewById(R.id.progress2)
            // The seek bar only displays download percent, so it is disabled to stop the user from
            // dragging it. Its padding is cleared so the track uses the full bounds.
            progress2.setEnabled(false);
            progress2.setPadding(0, 0, 0, 0)
            itemDownloadLayout1 = itemMainView.findViewById(R.id.itemDownloadLayout1)
            itemABCLayout = itemMainView.findViewById(R.id.itemABCLayout)
            itemPlayBtn = itemMainView.findViewById(R.id.itemPlayBtn)
            imageLL = itemMainView.findViewById(R.id.imageLL)
            item_layout = itemMainView.findViewById(R.id.item_layout)
            itemSlide = itemMainView.findViewById(R.id.itemSlide)
            slideEdit = itemMainView.findViewById(R.id.slideEdit2)
            slideDel = itemMainView.findViewById(R.id.slideDel)
            slideCancel = itemMainView.findViewById(R.id.slideCancel)
            itemState = itemMainView.findViewById(R.id.itemState)
            itemPers =  itemMainView.findViewById(R.id.itemPers)
            itemSize =  itemMainView.findViewById(R.id.itemSize)
            itemHd = itemMainView.findViewById(R.id.itemHd)
            itemAdult = itemMainView.findViewById(R.id.itemAdult)
            itemPlay = itemMainView.findViewById(R.id.itemPlay)
        }
    }

    /**
     * Partial bind. With no payloads, super falls through to the two-argument full bind. Otherwise
     * each String payload is applied to the existing row without rebinding it, and payloads of
     * other types are ignored.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if ( payloads.isEmpty() ) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            for ( payload in payloads ) {
                if ( payload is String ) {
                    // 부분변경(progress) 했을 경우
                    if ( TextUtils.equals( payload, "progress" ) ) {
                        // Progress payloads only change the download tab; on other tabs the
                        // payload is a no-op.
                        if(currentTab == Define.DOWNLOAD){
                            val downSize = mItemList!![position]!!.second!!.downSize!!
                            // Percent of bytes received, e.g. downSize 25,000,000 of fileSize
                            // 100,000,000 gives 25.0. That shows as "25.0%" and sets the bar to
                            // 25.
                            val percent = (downSize.toFloat() / mItemList!![position]!!.second!!.fileSize!! * 100)

                            holder.progress2.setProgress(percent.toInt())

                            // A status outside 0..3 leaves the icon, colors and drawables as they
                            // were; only the bar and the size text update.
                            when (mItemList!![position]!!.second!!.status!!) { //0대기  1다운로드   2일시중지  3중단
                                0 -> { //대기중
                                    holder.itemImage.setImageResource(R.drawable.e_btn_download);

                                    holder.itemState.setText("대기")
                                    holder.itemState.setTextColor(context!!.resources.getColor(R.color.text_black))
                                    // String.format uses the default locale, so the decimal
                                    // separator follows the device language, e.g. "25,0%" in some
                                    // locales.
                                    holder.itemPers.setText(String.format("%.1f", percent) + "%");
                                    holder.itemPers.setTextColor(context!!.resources.getColor(R.color.text_black))

                                    holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background_stop)
                                    holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb_stop)
                                }
                                1 -> { //다운로드
                                    holder.itemImage.setImageResource(R.drawable.e_btn_pause);

                                    holder.itemState.setText("다운로드")
                                    holder.itemState.setTextColor(context!!.resources.getColor(R.color.onplay_color))
                                    holder.itemPers.setText(String.format("%.1f", percent) + "%");
                                    holder.itemPers.setTextColor(context!!.resources.getColor(R.color.onplay_color))
                                    holder.itemSize.setTextColor(context!!.resources.getColor(R.color.onplay_color))

                                    holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background)
                                    holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb)
                                }
                                2 -> { //일시중지
                                    holder.itemImage.setImageResource(R.drawable.e_btn_download);

                                    holder.itemState.setText("일시중지")
                                    holder.itemState.setTextColor(context!!.resources.getColor(R.color.onplay_color_1))
                                    holder.itemPers.setText(String.format("%.1f", percent) + "%");
                                    holder.itemPers.setTextColor(context!!.resources.getColor(R.color.onplay_color_1))
                                    holder.itemSize.setTextColor(context!!.resources.getColor(R.color.text_black))

                                    holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background_stop)
                                    holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb_stop)
                                }
                                3 -> { //실패
                                    holder.itemImage.setImageResource(R.drawable.e_btn_download);

                                    holder.itemState.setText("실패")
                                    holder.itemState.setTextColor(context!!.resources.getColor(R.color.text_red))
                                    holder.itemPers.setText(String.format("%.1f", percent) + "%");
                                    holder.itemPers.setTextColor(context!!.resources.getColor(R.color.text_red))
                                    holder.itemSize.setTextColor(context!!.resources.getColor(R.color.text_black))

                                    holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background_stop)
                                    holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb_stop)
                                }
                            }
                            // Size text reads "downloaded/total", both values passed through
                            // Common.displaySize.
                            holder.itemSize.setText("" + Common.displaySize(mItemList!![position]!!.second!!.downSize!!) + "/" + Common.displaySize(mItemList!![position]!!.second!!.fileSize!!))
                        }

                    }
                    else if (TextUtils.equals(payload, "shake")) {

                        Log.d(TAG,"shake")
                        // The animation plays only on the row whose position matches shake_pos.
                        // The -1 reset makes it play once per request.
                        if(shake_pos == position){
                            Log.d(TAG,"shake_pos:" + shake_pos)
                            holder.itemMainView.startAnimation(AnimationUtils.loadAnimation(DialogMain.context, R.anim.shake_anim));
                            shake_pos = -1
                        }

                    }
                    else{ //rename
                        // Any other string payload is treated as a rename. It is written into the
                        // model as well, so later full binds keep the new name.
                        holder.itemFileName.setText(payload as CharSequence?)
                        mItemList.get(position)!!.second!!.fileName =  payload as String

                    }
                }
            }
        }
    }

    /**
     * Inflated with attachToRoot false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    /**
     * Full bind. The base drag adapter's bind runs first. The whole body sits in one try, so a
     * null hit by any !! read is logged and the rest of this row's bind is skipped.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        try{
            val imageURL = mItemList!![position]!!.second!!.imageURL
            val fileName = mItemList!![position]!!.second!!.fileName
            val categoryText = Utils.getCategory(mItemList!![position]!!.second!!.category_number)
            // duration must be non-null here, while category_number and fileSize are passed on as
            // they are.
            val minuteText = Utils.minuteText(mItemList!![position]!!.second!!.duration!!)
            val totalSize = Common.displaySize(mItemList!![position]!!.second!!.fileSize)

            // Holders are recycled, so the slide panel is forced closed on every bind. Otherwise a
            // panel left open on one item would show on another.
            holder.itemSlide.visibility = View.GONE

            //체크상태 설정
            holder.itemCheck.isChecked = mItemList!![position]!!.second!!.isChecked
            // The checkbox shows or hides per item, following the flag that checkedVisible sets on
            // all items.
            if(mItemList!![position]!!.second!!.isCheckedVisible){
                holder.itemCheck.visibility = View.VISIBLE
            }else {
                holder.itemCheck.visibility = View.GONE
            }

            //성인체크 설정
            if(mItemList!![position]!!.second!!.isAdult == 0){
                Log.d(TAG, "일반 : " + mItemList!![position]!!.second!!.fileName)
                holder.itemAdult.visibility = View.GONE
            }else{
                Log.d(TAG, "성인 : " + mItemList!![position]!!.second!!.fileName)
                holder.itemAdult.visibility = View.VISIBLE
            }

            //hd설정
            if(mItemList!![position]!!.second!!.isHd == 0) {
                Log.d(TAG, "hd아님")
                holder.itemHd.visibility = View.GONE
            }else{
                holder.itemHd.visibility = View.VISIBLE
            }


            //재생중 화면에 표시
            val activity = MainActivity.activity as MainActivity?
            val lastPlayHash = activity!!.lastPlay_Hash

            // The play button shows only on the row whose hash equals MainActivity.lastPlay_Hash;
            // startVideoPlay updates that hash.
            if (lastPlayHash == mItemList!![position]!!.second!!.hash) {
                holder.itemPlayBtn.visibility = View.VISIBLE
            } else {
                holder.itemPlayBtn.visibility = View.GONE
            }

            // Listeners capture position as of this bind. A thumbnail tap in edit mode toggles the
            // checkbox; otherwise only a status-3 row forwards the tap to the play button.
            holder.itemThumb.setOnClickListener {

               when(mItemList!!.get(position)!!.second!!.isEdit){
                    true -> holder.itemCheck.performClick()
                    false ->{
                        when(mItemList!![position]!!.second!!.status!!){ //0대기 1다운로드 2일시중지 3중단
                            3 -> holder.itemPlayBtn.performClick()
                        }
                    }
                }
            }

            // Writes the new checked state into the model before asking the fragment to recount,
            // so the count sees the change.
            holder.itemCheck.setOnClickListener {
                val model = mItemList!!.get(position)!!.second
                model!!.isChecked = (it as CheckBox).isChecked

                fragment.checkCount()   //체크된 아이템 갯수 확인
            }

            // Passes hash, display name, realName and json to the fragment's rename dialog, then
            // closes the slide panel.
            holder.slideEdit.setOnClickListener {
                fragment.openRenameDialog(mItemList!![position]!!.second!!.hash,mItemList!![position]!!.second!!.fileName, mItemList!![position]!!.second!!.realName, mItemList!![position]!!.second!!.json)
                slideOnOff(0,holder.itemSlide)
            }

            holder.slideDel.setOnClickListener {
                Log.d(TAG, "slideDel")
                // The delete dialog gets trackLocalFileName instead of json, so it can act on the
                // local file.
                fragment.openDeleteDialog(mItemList!![position]!!.second!!.hash,mItemList!![position]!!.second!!.fileName, mItemList!![position]!!.second!!.realName, mItemList!![position]!!.second!!.trackLocalFileName)
                slideOnOff(0,holder.itemSlide)
            }

            // A row tap first closes an open slide panel. In edit mode it then toggles the check;
            // otherwise the download tab shows the name in a toast and the locker tab plays the
            // file. Purchase and wish rows do nothing further.
            holder.item_layout.setOnClickListener {
                Log.d(TAG, "item_layout")
                if (holder.itemSlide.visibility == View.VISIBLE) {
                    slideOnOff(0,holder.itemSlide)
                }

                when(mItemList!!.get(position)!!.second!!.isEdit){
                    true -> holder.itemCheck.performClick()
                    false ->{
                        when(currentTab){
                            Define.DOWNLOAD -> Toast.makeText(context, mItemList!![position]!!.second!!.fileName, Toast.LENGTH_SHORT).show()
                            Define.LOCKER -> {
                                // realName serves as the playback URL.
                                val url = mItemList!![position]!!.second!!.realName
                                val hash = mItemList!![position]!!.second!!.hash
                                val name = mItemList!![position]!!.second!!.fileName

                                startVideoPlay(url, hash, name!!)
                            }
                        }
                    }
                }
            }

            holder.slideCancel.setOnClickListener {
                Log.d(TAG, "slideCancel")
                slideOnOff(0,holder.itemSlide)
            }

            //플레이버튼 클릭 이벤트
            holder.itemPlayBtn.setOnClickListener {
                val url = mItemList!![position]!!.second!!.realName
                val hash = mItemList!![position]!!.second!!.hash
                val name = mItemList!![position]!!.second!!.fileName

                startVideoPlay(url, hash, name!!)

            }

            //편집상태
            if(mItemList!![position]!!.second!!.isEdit) {
                when (currentTab) {
                    Define.LOCKER,Define.DOWNLOAD -> {
                        holder.itemImage.setImageResource(R.drawable.e_btn_move_copy)
                        holder.imageLL.visibility = View.VISIBLE
                    }
                    else -> holder.imageLL.visibility = View.GONE
                }
            }else{ //편집x 상태

                 when(currentTab){
                     Define.LOCKER -> { //보관함
                         holder.itemImage.setImageResource(R.drawable.ooo)

                         val resources: Resources = context!!.resources
                         // Converts 20 dp to pixels for the locker icon, e.g. 60 px at a density
                         // of 3.0. The layout params are changed in place, so requestLayout is
                         // needed to apply them.
                         val px = TypedValue.applyDimension(
                                 TypedValue.COMPLEX_UNIT_DIP,
                                 20f, resources.displayMetrics
                         ).toInt()
                         holder.itemImage.layoutParams.height = px
                         holder.itemImage.layoutParams.width = px
                         holder.itemImage.requestLayout();

                         holder.itemPlay.visibility = View.VISIBLE
                     }
                     Define.DOWNLOAD -> { //다운로드
                         // DialogMain's active download hash overrides the stored status. A row
                         // rebound mid-download then shows the pause icon even if its model still
                         // holds 0 or 2.
                         val downloadingHash = (DialogMain.context as DialogMain).downloading_getHash()
                         if(downloadingHash == mItemList!![position]!!.second!!.hash){
                            mItemList!![position]!!.second!!.status = 1
                         }

                         if(mItemList!![position]!!.second!!.status == 1)
                             holder.itemImage.setImageResource(R.drawable.e_btn_pause)
                         else  //0 2 3
                             holder.itemImage.setImageResource(R.drawable.e_btn_download)

                         // newfiles holds hashes, or a hash followed by "retry", for items that
                         // should shake once. A match animates the row and removes that entry, and
                         // the break right after remove keeps the loop from carrying on over the
                         // list it just changed.
                         if(DialogMain.newfiles.isNotEmpty()){
                             for (file in DialogMain.newfiles) {
                                 if(file == mItemList!![position]!!.second!!.hash){  //흔들기
                                     Log.d(TAG, "흔들기:" + file)
                                     holder.itemMainView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim));

                                     DialogMain.newfiles.remove(file) //리스트에서 삭제
                                     break
                                 }else  if(file == mItemList!![position]!!.second!!.hash + "retry"){ //흔들기
                                     Log.d(TAG, "흔들기retry:" + file)
                                     holder.itemMainView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim));

                                     DialogMain.newfiles.remove(file) //리스트에서 삭제
                                     break
                                 }
                             }
                         }

                         holder.itemPlay.visibility = View.GONE
                     }
                     Define.PURCHASE -> { //구매
                         holder.itemImage.setImageResource(R.drawable.e_btn_download);
                         holder.itemPlay.visibility = View.GONE
                     }
                     Define.WISH -> { //좋아요
                         holder.itemImage.setImageResource(R.drawable.e_btn_download);
                         holder.itemPlay.visibility = View.GONE
                     }
                     else -> {

                     }
                 }

                // The image button is visible on every tab outside edit mode, including tabs the
                // when above does not list.
                holder.imageLL.visibility = View.VISIBLE
            }



            // Locker rows show category, length and size plus the file name. Purchase and wish
            // rows show the title instead of the file name, and they append the remaining time or
            // the price.
            when(currentTab){
                Define.LOCKER -> {
                    holder.itemABC.setText(categoryText + " | " + minuteText + " | " + totalSize);
                    holder.itemFileName.setText(fileName);
                }
                Define.DOWNLOAD -> {
                    holder.itemFileName.setText(fileName)
                    // Spaces become non-breaking spaces (U+00A0), so the one-line download name is
                    // not broken at spaces; "a b.mp4" keeps its words together.
                    holder.itemFileName.setText(fileName.replace(" ","\u00a0"))

                }
                Define.PURCHASE -> {
                    holder.itemABC.setText(categoryText + " | " + minuteText + " | " + totalSize + " | " +  " " + mItemList!![position]!!.second!!.disRemainTime)
                    // Purchase and wish items cannot be played from the list, so their play button
                    // is hidden even if the hash matches.
                    holder.itemPlayBtn.visibility = View.GONE

                    holder.itemFileName.setText(mItemList!![position]!!.second!!.title)
                }
                Define.WISH -> {
                    holder.itemABC.setText(categoryText + " | " + minuteText + " | " + totalSize + " | " + mItemList!![position]!!.second!!.disPrice );

                    holder.itemPlayBtn.visibility = View.GONE

                    holder.itemFileName.setText(mItemList!![position]!!.second!!.title)
                }

            }

            // Tapping the image button does nothing in edit mode. Otherwise the tab decides:
            // locker opens the slide panel, download starts or pauses, purchase sends a request,
            // and wish opens a dialog.
            holder.imageLL.setOnClickListener {  //이미지버튼 클릭

                if(!mItemList!![position]!!.second!!.isEdit!!) { //편집중이 아닐때

                    when(currentTab){
                        Define.LOCKER->{ //보관함
                            Log.d(TAG, "보관함 클릭")

                            // Only opens the panel when it is closed; closing happens through the
                            // row, cancel, edit and delete taps.
                            when(holder.itemSlide.visibility){
                                View.GONE -> slideOnOff(1,holder.itemSlide)
                            }

                        }
                        Define.DOWNLOAD -> { //다운로드
                            val devicePath = SharedPrefUtil.getSharedPreference(context, "storagePath")!!
                            Log.d(TAG, "devicePath: " + devicePath)


                            Log.d(TAG, "다운로드 클릭")
                            when (mItemList!![position]!!.second!!.status) { //0대기 1다운로드 2일시중지 3중단
                                // For waiting or paused items, whatever is downloading is paused
                                // first, and only then is free space checked. needSize is the
                                // remaining bytes, e.g. a 100 MB file with 40 MB done needs 60 MB.
                                // If space is short, a toast shows and the earlier download stays
                                // paused.
                                0,2 -> {  //다운로드 요청
                                    Log.d(TAG, "다운로드 시작요청")

                                    setStopDownload() //현재 다운로드중인것 일시중지
                                    val needSize = mItemList!![position]!!.second!!.fileSize!! - mItemList!![position]!!.second!!.downSize!!

                                    Log.d(TAG, "needSize:" + needSize)
                                    Log.d(TAG, "Utils.internalAvailableMemory:" + Utils.getInternalAvailableMemory())

                                    if (Utils.checkSpace(context!!, needSize)) { //여유공간이 충분하면
                                        // Status is set to downloading before download_start is
                                        // called, with the model and its position.
                                        mItemList!![position]!!.second!!.status = 1  //다운로드중으로 전환

                                        (DialogMain.context as DialogMain).download_start(mItemList!![position]!!.second!!, position)
                                    }else{
                                        Toast.makeText(context, "용량이 부족합니다.",Toast.LENGTH_LONG).show()
                                    }


                                }
                                1 -> {
                                    Log.d(TAG, "다운로드 중지요청")
                                    // Marks the item as paused before asking DialogMain to stop
                                    // the transfer.
                                    mItemList!![position]!!.second!!.status = 2 //일시중지로 변경

                                    (DialogMain.context as DialogMain).download_stop()
                                }
                                // Failed items ignore the button; a thumbnail tap on them plays
                                // the file instead.
                                3 -> return@setOnClickListener             //실패
                            }
                        }
                        Define.PURCHASE -> { //구매자료
                            Log.d(TAG, "구매자료 클릭")

                            (DialogMain.context as DialogMain).setDiaLogLoading(true)
                            val request = JSONObject()
                            request.put("bbs_idx", mItemList!![position]!!.second!!.bbs_idx)
                            request.put("file_idx", "")
                            request.put("payType", "cash")

                            if("0" == SharedPrefUtil.getSharedPreference(DialogMain.context, "setupVideoFirst")
                                    || SharedPrefUtil.getSharedPreference(DialogMain.context, "setupVideoFirst") == "0"){
                                ServerConnection.getData(Define.H_DOWNLOAD_REQUEST, request.toString())
                            }else{ ServerConnection.getData(Define.H_DOWNLOAD_REQUEST, request.toString())
                            }
                        }
                        Define.WISH -> { //좋아요
                            Log.d(TAG, "찜한자료 클릭")
                            // isCopy == 1 picks the first label and any other value the second.
                            // The label goes to the wish dialog with the title, bbs_idx and price.
                            val type = if (mItemList!![position]!!.second!!.isCopy == 1){
                                "제휴"
                            } else {
                                "비제휴"
                            }

                            (DialogMain.context as DialogMain).openCheckWishDialog(mItemList!![position]!!.second!!.title, mItemList!![position]!!.second!!.bbs_idx,
                                    mItemList!![position]!!.second!!.price, type)
                        }

                    }

                }
            }

            // Download rows swap the category line for the progress block and limit the name to
            // one line. Locker, purchase and wish rows keep two lines.
            when(currentTab){
                Define.LOCKER -> {
                    holder.itemDownloadLayout1.visibility = View.GONE
                    holder.itemABCLayout.visibility = View.VISIBLE

                    holder.itemFileName.setLines(2)
                }
                Define.DOWNLOAD->{

                    holder.itemDownloadLayout1.visibility = View.VISIBLE
                    holder.itemABCLayout.visibility = View.GONE

                    holder.itemFileName.setLines(1)

                    var state = ""
                    val downSize = mItemList!![position]!!.second!!.downSize!!
                    // The same percent calculation as in the progress payload, e.g. 40 of 160
                    // bytes gives 25.0.
                    val percent = (downSize.toFloat() / mItemList!![position]!!.second!!.fileSize!! * 100)


                    // The status sets the label and the text colors. Here all four statuses use
                    // the normal bar and thumb drawables; a status outside 0..3 leaves the label
                    // empty.
                    when (mItemList!![position]!!.second!!.status) { //0대기  1다운로드   2일시중지  3중단
                        0 -> { //대기중
                            state = "대기"
                            holder.itemState.setTextColor(context!!.resources.getColor(R.color.text_black))
                            holder.itemPers.setTextColor(context!!.resources.getColor(R.color.text_black))
                            holder.itemSize.setTextColor(context!!.resources.getColor(R.color.text_black))

                            holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background)
                            holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb)
                        }
                        1 -> { //다운로드
                            state = "다운로드"
                            holder.itemState.setTextColor(context!!.resources.getColor(R.color.onplay_color))
                            holder.itemPers.setTextColor(context!!.resources.getColor(R.color.onplay_color))
                            holder.itemSize.setTextColor(context!!.resources.getColor(R.color.onplay_color))

                            holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background)
                            holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb)
                        }
                        2 -> { //일시중지
                            state = "일시중지"
                            holder.itemState.setTextColor(context!!.resources.getColor(R.color.onplay_color_1))
                            holder.itemPers.setTextColor(context!!.resources.getColor(R.color.onplay_color_1))
                            holder.itemSize.setTextColor(context!!.resources.getColor(R.color.text_black))

                            holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background)
                            holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb)
                        }
                        3 -> { //실패
                            state = "실패"
                            holder.itemState.setTextColor(context!!.resources.getColor(R.color.text_red))
                            holder.itemPers.setTextColor(context!!.resources.getColor(R.color.text_red))
                            holder.itemSize.setTextColor(context!!.resources.getColor(R.color.text_black))

                            holder.progress2.progressDrawable = context!!.resources.getDrawable(R.drawable.progressbar_background)
                            holder.progress2.thumb = context!!.resources.getDrawable(R.drawable.seek_thumb)
                        }
                    }

                    holder.progress2.setProgress(percent.toInt());

                    holder.itemState.text = state
                    holder.itemPers.setText(String.format("%.1f", percent) + "%");

                    // Zero or negative downloaded sizes show the literal "0 B" instead of passing
                    // through Common.displaySize.
                    val downloadSize = if (downSize > 0) Common.displaySize(downSize) else "0 B"
                    holder.itemSize.setText(downloadSize + "/" + Common.displaySize(mItemList!![position]!!.second!!.fileSize!!))
                }
                Define.PURCHASE, Define.WISH -> {
                    holder.itemDownloadLayout1.visibility = View.GONE
                    holder.itemABCLayout.visibility = View.VISIBLE

                    holder.itemFileName.setLines(2)
                }
            }

            try {

                // thumbnail(0.1f) shows a tenth-size version while the full image loads, and
                // e_thumbnail_non replaces it on failure. Its own try keeps an image error from
                // reaching the outer catch.
                Glide.with(context!!)
                        .load(imageURL)
                        .thumbnail(0.1f)
                        .error(R.drawable.e_thumbnail_non)
                        .into(holder.itemThumb)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }catch (e : Exception){
            Log.d(TAG, "onBindViewHolder ex: " + e.message)
        }
    }

    /**
     * Pulses the given text from black to the app color and back over 1200 ms, once.
     */
    fun downloadingAnimation(filename: TextView){

            val color : ValueAnimator = ValueAnimator.ofArgb(
                    context!!.getColor(R.color.text_black),
                    context!!.getColor(R.color.onplay_color),
                    context!!.getColor(R.color.text_black)
            )
            color.duration = 1200L
            color.addUpdateListener { animator ->
                filename.setTextColor(animator.animatedValue as Int)
            }
            color.start()
    }


    /**
     * Stores the hash as lastPlay_Hash, which bind reads to place the play button, and reports it
     * through updatePlayHash before opening the player with false as the last argument. Any
     * exception, including a null or wrong-typed MainActivity.activity, is reported with a toast
     * and a log.
     */
    fun startVideoPlay(url:String, hash:String, fileName:String){
        try {
            val activity = MainActivity.activity as MainActivity?
            activity!!.lastPlay_Hash = hash
            activity!!.updatePlayHash(hash)
            activity!!.belratorPlayer(url, fileName, false)
        }catch (e:Exception){
            Toast.makeText(context, "미확인 파일",Toast.LENGTH_LONG).show()
            Log.d(TAG, "exception :: " + e)

            e.printStackTrace()
        }
    }

    /**
     * Only records the target position. A later notify with the "shake" payload must follow for
     * the row to animate.
     */
    fun shakeItemView(shake_pos : Int){
        this.shake_pos = shake_pos
    }

    fun shakeItem(){

        // Uses the no-argument Handler, which binds to the calling thread's looper. After 500 ms,
        // and only if newfiles still holds entries, it sets shake_pos to 1.
        Handler().postDelayed({
            if(DialogMain.newfiles.isNotEmpty()){
                Log.d(TAG, "흔들기 요청")
                shake_pos = 1

            }

        }, 500)



    }


    /**
     * Sets isChecked on every item, then hands the list back through itemList. Visible rows show
     * the new state only once they are rebound.
     */
    fun checkToAll(value:Boolean){
        Log.d(TAG, "checktoAll " + value)

        for(pos in 0 until mItemList.size){
            mItemList!![pos]!!.second!!.isChecked = value
        }

        itemList = mItemList
    }

    /**
     * Returns the live backing list, not a copy, so changes by the caller affect the adapter. It
     * throws ClassCastException if the list given at construction was not an ArrayList.
     */
    fun getItemArray() : ArrayList<Pair<Long, LockerModel>> {
        return mItemList as ArrayList<Pair<Long, LockerModel>>
    }

    fun checkedVisible(value: Boolean){
        Log.d(TAG, "checkedVisible " + value)
        for(pos in 0 until mItemList.size){
            mItemList!![pos]!!.second!!.isCheckedVisible = value
        }

        itemList =mItemList
    }

    /**
     * The drag library needs a stable id per item; Pair.first supplies it, so it must be unique in
     * the list.
     */
    override fun getUniqueItemId(position: Int): Long {
        return (mItemList!![position]!!.first)!!

    }

    /**
     * Sets isEdit on every item. Entering edit mode on the locker or download tab pauses each item
     * with status 1: the transfer is stopped, the status set to 2 and the new status reported to
     * MainActivity. Leaving edit mode clears every check. The list is then handed back with
     * setItemList.
     */
    fun setEdit(value : Boolean){

        Log.d(TAG, "setEdit " + value)
        for(pos in 0 until mItemList.size){

            mItemList!![pos]!!.second!!.isEdit = value

            when(value) {
                true -> {

                    when (currentTab) {
                        Define.LOCKER, Define.DOWNLOAD -> { //다운로드 중지
                            if (mItemList.get(pos)!!.second!!.status == 1) {
                                (DialogMain.context as DialogMain).download_stop()
                                mItemList.get(pos)!!.second!!.status = 2

                                (MainActivity.activity as MainActivity).updateItemStatus(mItemList.get(pos)!!.second!!.hash, 2)
                            }
                        }
                    }


                }

                false -> { //전체 체크해제
                    mItemList!![pos]!!.second!!.isChecked =  false
                }
            }
        }

        setItemList(mItemList)
    }

    /**
     * Finds the first entry with a matching fileIndex and removes it. Then, if entries remain, it
     * tries to start whatever is now at index 0, whatever that item's status. The break after
     * removeAt is needed because the indices have shifted. If nothing matches, nothing changes.
     */
    fun setStartDownload(fileIndex: Long){
        if(mItemList.size > 0) {
            for (i in 0 until mItemList.size) {

                if (mItemList!![i]!!.second!!.fileIndex == fileIndex) {
                    mItemList.removeAt(i)
                    if (mItemList.isEmpty()) break

                    // Remaining bytes for the new head, e.g. fileSize 500 with downSize 200 needs
                    // 300. If space is short, only a log entry is written and the item keeps its
                    // status.
                    val needSize = mItemList[0]!!.second!!.fileSize!! - mItemList[0]!!.second!!.downSize!!

                    if (Utils.checkSpace(context!!, needSize)) { //여유공간이 충분하면
                        mItemList[0]!!.second!!.status = 1  //다운로드중으로 전환

                        (DialogMain.context as DialogMain).download_start(mItemList!![0]!!.second!!, 0)
                    }else{
                        Log.d(TAG, "용량부족")
                    }
                    break
                }
            }
        }


    }


    /**
     * Only acts on the download tab. It stops the transfer in DialogMain, then marks every
     * status-1 item paused and announces each one locally.
     */
    fun setStopDownload(){
        if(currentTab == Define.DOWNLOAD) {
            (DialogMain.context as DialogMain).download_stop()  //현재 다운로드중인것 일시중지
            for (pos in 0 until mItemList.size) {
                if (mItemList!![pos]!!.second!!.status == 1) {
                    mItemList!![pos]!!.second!!.status = 2

                    //Broadcast로 일시중지 메세지 송신
                    val intent = Intent(Define.EVENT_RECEIVE)
                    intent.putExtra("method", 2)
                    intent.putExtra("file_idx", mItemList!![pos]!!.second!!.fileIndex)
                    intent.putExtra("down_size", mItemList!![pos]!!.second!!.downSize)
                    intent.putExtra("status", 2)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)


                }
            }
        }
    }

    /**
     * status 0 closes the panel and 1 opens it; other values do nothing. Over 200 ms the width
     * moves between 0 and list_slide_w while the alpha fades with it. With a 300 px target, a
     * close at interpolatedTime 0.25 gives 225 px and an open gives 75 px.
     */
    private fun slideOnOff(status : Int, slide: LinearLayout) {
        Log.d("slideOnOff", "" + status.toString())
        val finalDist = context!!.resources.getDimension(R.dimen.list_slide_w).toInt()

        val animationSet = AnimationSet(true)

        when (status) {
            0 -> { //닫기
                // 슬라이드 폭을 finalDist에서 0으로 줄인다
                val slideOut = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                        slide.layoutParams.width = (finalDist * (1 - interpolatedTime)).toInt()
                        slide.requestLayout()
                    }

                    // Reporting changed bounds matches the width change that applyTransformation
                    // makes through layout params.
                    override fun willChangeBounds(): Boolean = true
                }
                slideOut.duration = 200
                animationSet.addAnimation(slideOut)

                val alpha: Animation = AlphaAnimation(1.0f,0.0f);
                alpha.duration = 200;
                animationSet.addAnimation(alpha)
                // Hidden once the shrink and fade have played; a hidden view would not show them.
                animationSet.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) { slide.visibility = View.GONE }
                })


                slide.startAnimation(animationSet)

            }
            1 -> { //열기

                // 슬라이드 폭을 0에서 finalDist로 늘린다
                val slideIn = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                        slide.layoutParams.width = (finalDist * interpolatedTime).toInt()
                        slide.requestLayout()
                    }

                    override fun willChangeBounds(): Boolean = true
                }
                slideIn.duration = 200
                animationSet.addAnimation(slideIn)

                val alpha: Animation = AlphaAnimation(0.0f,1.0f);
                alpha.duration = 200;
                // The panel is made visible before the animation starts, since a GONE view would
                // not draw the opening.
                slide.visibility = View.VISIBLE
                animationSet.addAnimation(alpha)

                slide.startAnimation(animationSet)

            }
            }
        }

}
