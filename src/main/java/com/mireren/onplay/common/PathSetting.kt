/*
 * Activity shown as a dimmed, dialog-like window sized to 90% of the screen in each direction. Its
 * check button stores the path returned by Common.directoryCheck() through DBController.insertPath
 * and then closes. Its cancel button closes without saving anything.
 */
package com.mireren.onplay.common

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mireren.onplay.R
import com.mireren.onplay.db.DBController

class PathSetting : AppCompatActivity() {
    private val TAG = "PathSetting"
    private val STORAGE = "/storage"
    private val EMULATED = "/storage/emulated"
    private val LOCALSTORAGE = "<내부저장소>"
    private val SDCARDSTORAGE = "<외부저장소(SD 카드)>"
    private val FOLDERTAG = "folderlog"

    private var DownView: View? = null
    private val mRoot = ""
    private val mPath = ""
    private var mTextMsg: TextView? = null
    private var mArrFile: ArrayList<String>? = null
    var activity: Activity? = null

    private var view_height = 0
    private var view_width = 0

    private val localPath = ""
    private val exterPath = ""


    private var mListFile: ListView? = null
    var listview: ListView? = null

override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity = this
    // A new LayoutParams replaces the window's attributes as a whole. Within it, FLAG_DIM_BEHIND
    // together with dimAmount 0.8 darkens whatever lies beneath the activity.
    val layoutParams = WindowManager.LayoutParams()
    layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
    layoutParams.dimAmount = 0.8f
    window.attributes = layoutParams;

    setContentView(R.layout.activity_path_setting)

    val dm = activity!!.resources.displayMetrics
    val width = dm.widthPixels
    val height = dm.heightPixels

    // For example, a 1080×2340 display gives view_width 972 and view_height 2106.
    view_width = (width * 0.9).toInt()
    view_height = (height * 0.9).toInt()


    // This must run after setContentView so that path_main exists. The width is set on the
    // existing layoutParams object without reassigning it, which relies on the first layout pass
    // reading it.
    if(view_width != 0){
        val mLayout = findViewById<LinearLayout>(R.id.path_main)
        val lp = mLayout.layoutParams


        lp.width = view_width
    }

    if(view_height != 0){
        val mLayout = findViewById<LinearLayout>(R.id.path_main)
        val lp = mLayout.layoutParams

        lp.height = view_height
    }


    // 취소하면
    findViewById<LinearLayout>(R.id.cancel_btn).setOnClickListener {
        Log.d(TAG,"cancel")
        finish()

    }
    // 다운로드경로 변경
    findViewById<LinearLayout>(R.id.check_btn).setOnClickListener {
        Log.d(TAG,"check_btn")
        // The path is saved before finish(), so it is already stored by the time the window
        // closes.
        DBController.insertPath(Common.directoryCheck())
        finish()

    }

}
}
