/*
 * Receives calls from web page JavaScript and turns them into app actions: login state, streaming
 * playback, download queue entries, purchase and wish list rows, and Wi-Fi and error alerts. Both
 * bridge methods post their work to a Handler, then branch on a key string and read a JSON or
 * query-style argument. A download request goes through createModel, then createParam to build a
 * JSON descriptor, then createFileInfo, which copies that JSON into the mutable fields, and then
 * insertQuery, which writes those fields to the fileInfo table. That field state is shared between
 * calls, so those steps must run in that order. The results reach the UI through MainActivity and
 * DialogMain statics and local broadcasts.
 */
package com.mireren.onplay.script

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.ServerConnection
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.data.BbsModel
import com.mireren.onplay.dialog.data.FileModel
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

/**
 * 스크립트 Response Class
 */
class ResponseJs(mContext: Context?) {
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds this
     * object; the bridge methods use it to move work off the WebView's JavaScript thread.
     */
    private val responseHandler = Handler()
    /**
     * Used for toasts, preferences, string resources and the broadcast manager; exec dereferences
     * it with !!, so it must be non-null for those paths.
     */
    private var context: Context? = null
    private val TAG = "ResponseJs"

    /**
     * Reset to 0 by createFileInfo and written as the status column of every new fileInfo row.
     */
    private var status = 0                              // 다운로드 상태
    /**
     * Constant written into the fileInfo row right after the file name.
     */
    private val division = 1                           // 구분값

    private var viewIndex = 0                           // 글 번호
    private var fileIndex = 0                           // 파일 번호
    private var isAdult = 0                             // 19금 여부
    private var category = 0                            // 카테고리
    private var filesize: Long = 0                      // 파일사이즈
    private var duration: Long = 0                      // 재생시간
    private var playtime: Long = 0                      // 재생시간
    /**
     * JSON download descriptor made by createParam; createFileInfo parses it and insertQuery
     * stores it Base64-encoded in the json column.
     */
    private var fileJson: String? = null
    private var fileurl = ""
    private var filename = ""
    private var realname = ""
    private var thumbnail = ""
    private var hash = ""
    private var isHd = 0                                // HD 유무값
    private val json = ""
    /**
     * Keys matched by the when block in Data; a key not among them falls to the empty else branch.
     */
    private val LOGIN = "login"
    private val DOWNLOAD = "download"
    private val ACTIVITY = "activity"
    private val STREAMING = "streaming"
    private val BILLING = "billing"

    /**
     * Only stores the context; the Handler field was already bound when the object was created.
     */
    init {
        context = mContext
        Log.d(TAG, "ResponseJs Init")
    }

    /**
     * Bridge entry point for JavaScript. The body runs on the Handler's thread. It first clears
     * the loading indicator of an open DialogMain, then acts on one of five keys, and it logs any
     * exception instead of returning it to the page.
     */
    @JavascriptInterface
    fun Data(key: String, arg: String?) {
        responseHandler.post {
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setDiaLogLoading(false)
            }

            // The page can pass the literal text "null" as the key; that case is only logged.
            if (key != "null") {
                try {
                    when (key) {
                        // 로그인시 User_key 받음
                        LOGIN -> {
                            // 로그인시 대기 호출정보
                            if (arg != null && arg != "null") {
                                // Expected shape: {"encode_data": base64 of a JSON object holding
                                // login_token and/or user_key}; the decoded keys are copied into
                                // MainActivity statics when present.
                                val jsonParam = JSONObject(arg)
                                if (jsonParam.has("encode_data")) {
                                    val logindata = Utils.base64Dec(jsonParam.getString("encode_data"))
                                    if (logindata != null) {
                                        val logParam = JSONObject(logindata)
                                        if (logParam.has("login_token")) {
                                            MainActivity.login_token = logParam.getString("login_token")
                                        }
                                        if (logParam.has("user_key")) {
                                            MainActivity.user_key = logParam.getString("user_key")
                                        }
                                        // At most one pending list request is resent after login,
                                        // and purchases win over wishes; the flag is cleared first
                                        // so a later login does not send it again.
                                        if (DialogMain.purchaselist_flag) {
                                            DialogMain.purchaselist_flag = false
                                            Log.d(ServerConnection.TAG, "로그인 완료 구매자료 요청")
                                            ServerConnection.getData(Define.H_PURCHASE_LIST, "")
                                        } else if (DialogMain.wishlist_flag) {
                                            DialogMain.wishlist_flag = false
                                            Log.d(ServerConnection.TAG, "로그인 완료 찜한자료 요청")
                                            ServerConnection.getData(Define.H_WISH_LIST, "")
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "no data")
                                }
                            } else {
                                // A null or "null" argument means the user is logged out, so the
                                // stored token and user key are cleared.
                                MainActivity.login_token = ""
                                MainActivity.user_key = ""
                                Log.d(TAG, "로그인이 필요함")
                            }
                        }
                        // 스트리밍
                        STREAMING -> {
                            if (arg != null) {
                                // mp4 가 맞는지 먼저 체크해서 확장자 구분
                                if (!arg.contains("mp4") && !arg.contains("MP4")) {
                                    // Leaves the posted runnable early, so an argument without
                                    // "mp4" or "MP4" starts no player.
                                    return@post
                                }
                                // Default title, kept only if the decode below fails, since split
                                // always returns at least one element.
                                var streamingfilename = " 온플레이 플레이어"
                                // 파일정보 - 플레이시에 사용
                                val fileinfo = arg.split("&").toTypedArray()
                                if (fileinfo.isNotEmpty()) {
                                    val filename = fileinfo[fileinfo.size - 1]
                                    streamingfilename = URLDecoder.decode(filename, "UTF-8")
                                    streamingfilename = streamingfilename.replace("filename=", "")
                                }

                                // The full argument, title parameter included, is the URL handed
                                // to the player.
                                var streamingUrl = arg
                                // 스트리밍 URL 이 // 로 시작하면 https: 를 붙임
                                if (streamingUrl.startsWith("//")) {
                                    streamingUrl = "https:$streamingUrl"
                                }

                                // 스트리밍 URL http:// 로 시작되는지 체크
                                if (streamingUrl.startsWith("http://") || streamingUrl.startsWith("https://")) {
                                    Log.d(TAG, "streamingUrl:$streamingUrl")
                                    (MainActivity.activity as MainActivity).belratorPlayer(streamingUrl, streamingfilename, true)
                                }
                            }
                        }
                        // 개별다운로드
                        DOWNLOAD -> {
                            Log.d(TAG, "다운로드 요청")
                            // Any failure while opening the download dialog, including a failed
                            // cast of MainActivity.activity, is turned into a user-facing toast.
                            try {
                                (MainActivity.activity as MainActivity).openDialog(Define.DOWNLOAD, arg.toString())
                            } catch (e: Exception) {
                                Toast.makeText(context, "다운로드에 실패하였습니다.\n해당 콘텐츠에 대한 문의는 고객센터를 이용해주세요.", Toast.LENGTH_LONG).show()
                            }
                        }
                        // 다운로드 창이동
                        ACTIVITY -> {
                            // Opens the locker dialog; the argument is not used.
                            Log.d(TAG, "다운로드창 호출")
                            (MainActivity.activity as MainActivity).openDialog(Define.LOCKER, "")
                        }
                        // Only logs; no billing work is started here.
                        BILLING ->
                            // 인앱 결제용 요청
                            Log.d(TAG, "인앱 결제 요청")
                        else -> {
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the branches above is only logged.
                    Log.d(TAG, e.message.toString())
                }
            } else {    // 정의된 key 값이 아닐경우
                // Reached only for the literal key "null"; unknown non-null keys are dropped
                // silently by the when.
                Log.d(TAG, "알수없는 키값")
            }
        }
    }

    /**
     * Second bridge entry point; its argument must be a JSON object for every key. Because
     * JSONObject(arg) is parsed before the key is matched, malformed JSON under any key shows the
     * generic error toast. Only JSONException and SQLiteException are caught here.
     */
    @JavascriptInterface
    fun exec(key: String, arg: String?) {

        responseHandler.post(Runnable {
            Log.d(TAG, "ResponseJs $key : $arg")
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setDiaLogLoading(false)
            }
            // A null argument shows the error_param toast, and nothing else happens.
            if (arg == null) {
                // 잘못된 접근 에러처리
                Toast.makeText(context, context!!.getResources().getString(R.string.error_param), Toast.LENGTH_LONG).show()
            } else {
                try {
                    // 요청한 방식에 따라서 동작 , 요청시 전달해주는 값을 판단하여 Preference 정보 생성
                    val jsonParam = JSONObject(arg)
                    when (key) {
                        "streaming", "grid_streaming" -> openVideoDialog(arg)
                        "purchase" -> {
                            (MainActivity.activity as MainActivity).updateQuery("DELETE FROM bbsList")
                            // The bbsList table is emptied first, so when is_login is false the
                            // list stays empty and the broadcast reports isLogin=false.
                            val isLogin = if (jsonParam.getBoolean("is_login")) {
                                var i = 0
                                val count = jsonParam.getJSONArray("list").length()
                                while (i < count) {
                                    val bbsJson = jsonParam.getJSONArray("list").getJSONObject(i)
                                    val model = createBbsModel(bbsJson)
                                    insertBbsList(model)
                                    i++
                                }
                                true
                            } else {
                                false
                            }
                            // Listeners registered for "dialogEvent" are told to reload the
                            // purchase list; the method extra selects the action and isLogin says
                            // whether rows were written.
                            val purchaseIntent = Intent("dialogEvent")
                            purchaseIntent.putExtra("method", "purchaseRefresh")
                            purchaseIntent.putExtra("isLogin", isLogin)
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(purchaseIntent)
                        }
                        "wishdata" -> {
                            (MainActivity.activity as MainActivity).updateQuery("DELETE FROM wishList")
                            // Same steps as purchase but for wishList, using insertWishList, whose
                            // rows carry price instead of remaining time.
                            val isLogin = if (jsonParam.getBoolean("is_login")) {
                                var i = 0
                                val count = jsonParam.getJSONArray("list").length()
                                while (i < count) {
                                    val bbsJson = jsonParam.getJSONArray("list").getJSONObject(i)
                                    val model = createBbsModel(bbsJson)
                                    insertWishList(model)
                                    i++
                                }
                                true
                            } else {
                                false
                            }
                            // Tells "dialogEvent" listeners to reload the wish list.
                            val wishIntent = Intent("dialogEvent")
                            wishIntent.putExtra("method", "wishdataRefresh")
                            wishIntent.putExtra("isLogin", isLogin)
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(wishIntent)
                        }
                        "download" -> {
                            // 단독다운로드
                            val fileModel = createModel(jsonParam)
                            // A successful insert opens the download dialog. A refused one opens
                            // the locker instead. Both paths still ask DialogMain to scroll to the
                            // fileIndex field 500 ms later.
                            if (insertDownload(fileModel)) {
                                openDialog(Define.DOWNLOAD, true)
                            } else {
                                openDialog(Define.LOCKER, true)
                            }
                        }
                        "bundle" -> {
                            // 묶음다운로드
                            var moveCheck = false
                            // The value 0 stands for "no target", so a first file whose file_idx
                            // is 0 behaves as if none was found.
                            var firstIdx = 0
                            var i = 0
                            // The length of the "url" array sets the file count; every other
                            // per-file array must have at least that many elements, or the index
                            // read throws JSONException.
                            val count = jsonParam.getJSONArray("url").length()
                            while (i < count) {
                                val fileModel = createModel(jsonParam, i)
                                if (insertDownload(fileModel)) {
                                    if (!moveCheck) {
                                        // Only the first successful insert is checked. If the
                                        // download count is 0 right after it, that file becomes
                                        // the scroll target. Example: three files, the first two
                                        // refused and the third accepted with a count of 0, so
                                        // firstIdx is the third file's index.
                                        if ((MainActivity.activity as MainActivity).getDownloadingCount() == 0) {
                                            firstIdx = fileModel.fileIndex
                                        }
                                        moveCheck = true
                                    }
                                }
                                i++
                            }
                            // There are three outcomes: a scroll target was found, so open
                            // downloads and scroll to it; nothing was inserted, so open the
                            // locker; or files were inserted with no target, so open downloads
                            // with no scroll.
                            if (firstIdx != 0) {
                                // 위치 이동
                                Log.d(TAG, "다운로드 파일 존재")
                                openDialog(Define.DOWNLOAD, true, firstIdx)
                            } else {
                                if (!moveCheck) {
                                    Log.d(TAG, "묶음자료 보관함에 다 존재함")
                                    openDialog(Define.LOCKER, true)
                                    return@Runnable
                                }
                                Log.d(TAG, "다운로드함으로 이동")
                                (MainActivity.activity as MainActivity).openDialog(Define.DOWNLOAD, "")
                            }
                        }
                        "wish_check" -> {
                        }
                        "isDownload" ->
                            if (SharedPrefUtil.getSharedPreference(context, "setupWifiAlert") == "1") {
                                // The Wi-Fi warning only appears when the setupWifiAlert
                                // preference is exactly "1" and the device is not on Wi-Fi; every
                                // other case goes straight to the download request.
                                if (!Utils.isWifi(context!!)) {
                                    val bbs_idx = jsonParam.getString("bbs_idx")
                                    val file_idx = jsonParam.getString("file_idx")
                                    openWifiAlertDialog(bbs_idx, file_idx)
                                } else {
                                    (MainActivity.activity as MainActivity).setRequestJs("download", jsonParam.getString("bbs_idx"), jsonParam.getString("file_idx"))
                                }
                            } else {
                                (MainActivity.activity as MainActivity).setRequestJs("download", jsonParam.getString("bbs_idx"), jsonParam.getString("file_idx"))
                            }
                        "error" -> {
                            // The main dialog is closed before the alert is shown; a missing
                            // dialog is only logged.
                            try {
                                if ((DialogMain.context as DialogMain).isOpen) {
                                    (DialogMain.context as DialogMain).finish()
                                }
                            } catch (e: NullPointerException) {
                                Log.d(TAG, e.message.toString())
                            }
                            // Both "errorMsg" and "page" are required; if either is absent, the
                            // catch below shows the generic error toast and no alert appears.
                            val msg = jsonParam.getString("errorMsg")
                            val recall_page = jsonParam.getString("page")
                            openErrorDialog(msg, recall_page)
                        }
                    }
                } catch (e: JSONException) {
                    // Covers both malformed arguments and missing required keys in any branch.
                    e.printStackTrace()
                    Log.d(TAG, e.message.toString())
                    Toast.makeText(context, context!!.getText(R.string.return_erorr), Toast.LENGTH_SHORT).show()
                } catch (e: SQLiteException) {
                    Log.d(TAG, e.message.toString())
                    Toast.makeText(context, context!!.getText(R.string.return_erorr), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The "grid_use" flag picks the player. When true, the whole raw JSON goes to the internal
     * streaming player; otherwise "url" and "filename" go to the regular player. A parse failure
     * is only printed, and no player opens.
     */
    private fun openVideoDialog(data: String) {
        Log.d(TAG, "openVideoDialog")
        try {
            val jsonData = JSONObject(data)
            val is_grid = jsonData.getBoolean("grid_use")
            if (is_grid) {
                // 내부 플레이어로 호출
                (MainActivity.activity as MainActivity).belratorStreamingPlayer(data)
            } else {
                (MainActivity.activity as MainActivity).belratorPlayer(jsonData.getString("url"), jsonData.getString("filename"), true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a modal alert with the server message; confirming sends ("error", page) back through
     * setRequestJs.
     */
    private fun openErrorDialog(msg: String, type: String) {
        val alertDialog = AlertDialog.Builder(MainActivity.activity!!)
        alertDialog.setTitle(R.string.mobile_network_alert)
        alertDialog.setIcon(R.drawable.onplay_icon)
        alertDialog.setMessage(msg)
        // Not cancelable, so the confirm button, and with it the callback, is the only way to
        // close it.
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.confirm) { _, _ -> (MainActivity.activity as MainActivity).setRequestJs("error", type) }
        alertDialog.show()
    }


    // 와이파이 알럿 다이얼로그
    private fun openWifiAlertDialog(viewIndex: String, fileIndex: String) {
        Log.d(TAG, "openWifiAlertDialog")
        val alertDialog = AlertDialog.Builder(MainActivity.activity!!)
        alertDialog.setTitle(R.string.mobile_network_alert)
        alertDialog.setIcon(R.drawable.onplay_icon)
        alertDialog.setMessage(R.string.wifi_alert)
        // Cancelable, unlike the error alert; a back press or the cancel button simply dismisses
        // it, and no request is sent.
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(R.string.confirm) { _, _ -> (MainActivity.activity as MainActivity).setRequestJs("download", viewIndex, fileIndex) }
        alertDialog.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
        alertDialog.show()
    }

    /**
     * Returns true only when a fileInfo row was inserted or updated. It returns false when a row
     * for the same file already has status 3, or when createParam throws JSONException, which
     * includes a local path outside the storage folder.
     */
    private fun insertDownload(fileModel: FileModel): Boolean {
        Log.d(TAG, "insertDownload")
        var flag = false
        // Cleared before building, so a failed createParam leaves an empty string in the field,
        // not the previous descriptor.
        fileJson = ""
        try {
            fileJson = createParam(fileModel)
            Log.d(TAG, "json: $fileJson")
            // Must run after fileJson is set, because it fills the shared fields that insertQuery
            // writes.
            createFileInfo()
            // Replaces the server-side path that createFileInfo just stored, so the model's file
            // name is what reaches both name columns of the INSERT.
            filename = fileModel.filename.toString()
            isAdult = fileModel.isAdult
            isHd = fileModel.isHd
            Log.d(TAG, "hd : $isHd")
            // By this point createFileInfo has set fileIndex, viewIndex and the other fields this
            // method reads.
            flag = insertQuery()
        } catch (e: JSONException) {
            Log.d(TAG, e.message.toString())
        }

        Log.d(TAG, "insertDownload() $flag")
        return flag
    }

    // SQL 문자열 리터럴용 작은따옴표 이스케이프
    private fun escapeSql(value: Any?): String = value.toString().replace("'", "''")

    /**
     * Relies on the fields set by createFileInfo and insertDownload. A row for the same file_idx
     * with status 3 blocks the call. Any other existing row only has its json column replaced.
     * With no existing row, a new one is appended whose priority is one more than getPriority
     * returns.
     */
    private fun insertQuery(): Boolean {
        var flag = true
        // 현재 다운로드 중이면 중복방지용 부가설명
        val count = (MainActivity.activity as MainActivity).getCount("fileInfo", "file_idx", "status = 3 AND file_idx = $fileIndex")
        // Numeric fields such as fileIndex go into the SQL unquoted; only the text values go
        // through escapeSql.
        Log.d(TAG, "isExist? $fileIndex ,$count")
        // Two count queries run in this order: the status-3 check first, then the existence check,
        // so an existing row that is not status 3 reaches the UPDATE branch.
        if (count > 0) {
            return false
        }
        // VALUES is positional, so the order of these fields must match the fileInfo column order.
        // The category is written twice, once quoted and once as a number. The timestamp comes
        // from SQLite's strftime('%s','now').
        if ((MainActivity.activity as MainActivity).getCount("fileInfo", "file_idx", "file_idx = $fileIndex") == 0) {
            // 기존 DB에 없으면 INSERT / 있으면 JSON만 UPDATE
            val query =
                    "INSERT INTO fileInfo VALUES ('${escapeSql(hash)}', $fileIndex, 0, $viewIndex, '${escapeSql(filename)}', " +
                            "$division, $status, " +
                            "$viewIndex, '${escapeSql(fileurl)}', '${escapeSql(filename)}', '${escapeSql(realname)}', $filesize, " +
                            "$duration, $playtime, strftime('%s', 'now'), '" + Utils.base64Enc(fileJson!!) + "', 0, '" +
                            "${escapeSql(thumbnail)}', " +
                            ((MainActivity.activity as MainActivity).getPriority("fileInfo") + 1L) + ", " +
                            "'$category', $category, 0 " +
                            ", $isAdult, $isHd, 0)"
            (MainActivity.activity as MainActivity).updateQuery(query)
            flag = true

        } else {
            // 해당 조건일 경우 이미 존재하기 때문에 INSERT하지않고 JSON만 업데이트 처리해준다
            val query = "UPDATE fileInfo SET json =  '" + Utils.base64Enc(fileJson!!) + "' where file_idx = " + fileIndex

            (MainActivity.activity as MainActivity).updateQuery(query)
            flag = true
        }
        return flag
    }

    /**
     * Parses fileJson back into the shared fields. Numbers were stored as strings by createParam,
     * and getInt and getLong convert them. On a JSON error, the fields set before the failing key
     * keep their new values and the rest keep their old ones.
     */
    private fun createFileInfo() {
        try {
            val jsonParams = JSONObject(fileJson)
            status = 0
            viewIndex = jsonParams.getInt("view_idx")
            fileIndex = jsonParams.getInt("index")
            category = jsonParams.getInt("category")
            hash = jsonParams.getString("hash")
            fileurl = jsonParams.getString("server_url")
            filename = jsonParams.getString("serverfilename")
            // Full path under the storage folder, already checked by requireInStorage in
            // createParam.
            realname = jsonParams.getString("localfilename") //실제 저장될 이름이 필요함.
            filesize = jsonParams.getLong("filesize")
            duration = jsonParams.getLong("duration")
            thumbnail = jsonParams.getString("thumbnail")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // 구매목록에 추가
    private fun insertBbsList(bbsModel: BbsModel) {
        // Positional INSERT into bbsList: quoted text goes through escapeSql and numbers are
        // inserted raw. Remaining-time values are left at BbsModel's defaults when the JSON had no
        // remain_time.
        val query = "INSERT INTO bbsList VALUES (${bbsModel.idx}, " +
                "${bbsModel.bbsIdx}, " +
                "'${escapeSql(bbsModel.bbsTitle)}', " +
                "'${escapeSql(bbsModel.thumbnail)}', " +
                "${bbsModel.category}, " +
                "${bbsModel.duration}, " +
                "${bbsModel.size}, " +
                "${bbsModel.remainTime}, " +
                "'${escapeSql(bbsModel.disRemainTime)}', " +
                "'${escapeSql(bbsModel.disDuration)}', " +
                "${bbsModel.isAdult})"
        (MainActivity.activity as MainActivity).updateQuery(query)
    }

    // 찜한목록에 추가
    private fun insertWishList(bbsModel: BbsModel) {
        // Same layout as the purchase row, but the two slots after size hold price and display
        // price instead of remaining time.
        val query = "INSERT INTO wishList VALUES (${bbsModel.idx}, " +
                "${bbsModel.bbsIdx}, " +
                "'${escapeSql(bbsModel.bbsTitle)}', " +
                "'${escapeSql(bbsModel.thumbnail)}', " +
                "${bbsModel.category}, " +
                "${bbsModel.duration}, " +
                "${bbsModel.size}, " +
                "${bbsModel.price}, " +
                "'${escapeSql(bbsModel.disPrice)}', " +
                "'${escapeSql(bbsModel.disDuration)}', " +
                "${bbsModel.isAdult})"
        (MainActivity.activity as MainActivity).updateQuery(query)
    }

    /**
     * Every listed key except the two optional pairs is required; a missing one throws
     * JSONException, which ends the whole list rebuild in exec.
     */
    private fun createBbsModel(bbsJson: JSONObject): BbsModel {
        val bbsModel = BbsModel()

        bbsModel.idx = bbsJson.getInt("idx")
        bbsModel.bbsIdx = bbsJson.getInt("bbs_idx")
        bbsModel.bbsTitle = bbsJson.getString("bbs_title")
        bbsModel.thumbnail = bbsJson.getString("thumbnail")
        bbsModel.category = bbsJson.getInt("category")
        bbsModel.duration = bbsJson.getLong("playtime")
        bbsModel.size = bbsJson.getLong("size")
        bbsModel.disDuration = bbsJson.getString("display_playtime")
        bbsModel.isAdult = bbsJson.getInt("is_adult")
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // leaves the BbsModel defaults in place.
        if (!bbsJson.isNull("remain_time")) {
            bbsModel.remainTime = bbsJson.getLong("remain_time")
            bbsModel.disRemainTime = bbsJson.getString("display_remain_time")
        }
        // Only wish list items are expected to carry a price; a purchase item without one keeps
        // the defaults.
        if (!bbsJson.isNull("price")) {
            bbsModel.price = bbsJson.getLong("price")
            bbsModel.disPrice = bbsJson.getString("display_price")
        }

        return bbsModel;
    }

    /**
     * Builds a FileModel from one single-file download request. Every key read here is required,
     * "track" included, even when it is empty.
     */
    private fun createModel(bbsJson: JSONObject): FileModel {
        Log.d(TAG, "createModel")
        val model = FileModel()
        model.url = bbsJson.getString("url") // 다운로드 주소
        model.filename = bbsJson.getString("filename") //파일이름
        model.category = bbsJson.getInt("category") // 카테고리
        model.server = bbsJson.getString("server") // 서버
        model.extension = bbsJson.getString("extension") // 확장자
        model.thumbnail = bbsJson.getString("thumbnail")
        model.hash = bbsJson.getString("hash")
        model.size = bbsJson.getLong("size")
        model.originUrl = bbsJson.getString("origin_url")
        model.isGrid_use = bbsJson.getBoolean("grid_use")
        model.fileIndex = bbsJson.getInt("file_idx")
        model.duration = bbsJson.getLong("duration")
        model.viewIndex = bbsJson.getInt("bbs_idx")
        model.isAdult = bbsJson.getInt("is_adult")
        // The HD flag mirrors grid_use: true gives isHd 1, otherwise 0.
        if (bbsJson.getBoolean("grid_use")) {
            model.isHd = 1
        } else {
            model.isHd = 0
        }
        // 자막처리 // 주소가 없으면 무시함
        if (bbsJson.getString("track") != null && bbsJson.getString("track") != "") {
            // A subtitle path shorter than 32 characters is ignored, so the model keeps its
            // default track. When kept, the subtitle takes the video's file name and later gets
            // the .smi extension.
            if (bbsJson.getString("track").length >= 32) {
                // track 파일이 비정상적이면 if 문에서 걸려버림
                model.track = bbsJson.getString("track")
                // 트랙명은 비디오파일명과 같게 저장
                model.trackLocalFileName = bbsJson.getString("filename")
            }
        }

        return model
    }

    /**
     * Bundle form: category, bbs_idx and is_adult are single values shared by all files, while the
     * other fields come from parallel arrays at position i.
     */
    private fun createModel(bbsJson: JSONObject, i: Int): FileModel {
        Log.d(TAG, "createModel : $i")
        val model = FileModel()
        model.category = bbsJson.getInt("category") // 카테고리
        model.viewIndex = bbsJson.getInt("bbs_idx")
        model.isAdult = bbsJson.getInt("is_adult")
        // get(i).toString() turns non-string array entries into their text form, so numbers are
        // accepted here as well.
        model.url = bbsJson.getJSONArray("url").get(i).toString() // 다운로드 주소
        model.server = bbsJson.getJSONArray("server").get(i).toString() // 서버
        model.filename = bbsJson.getJSONArray("filename").get(i).toString() //파일이름
        model.extension = bbsJson.getJSONArray("extension").get(i).toString() // 확장자
        model.thumbnail = bbsJson.getJSONArray("thumbnail").get(i).toString()
        model.hash = bbsJson.getJSONArray("hash").get(i).toString()
        model.size = bbsJson.getJSONArray("size").getLong(i)
        model.originUrl = bbsJson.getJSONArray("origin_url").get(i).toString()
        model.isGrid_use = bbsJson.getJSONArray("grid_use").getBoolean(i)
        model.fileIndex = bbsJson.getJSONArray("file_idx").getInt(i)
        model.duration = bbsJson.getJSONArray("duration").getLong(i)
        if (model.isGrid_use) {
            model.isHd = 1
        } else {
            model.isHd = 0
        }
        // 자막처리 // 주소가 없으면 무시함
        if (bbsJson.getJSONArray("track") != null && bbsJson.getJSONArray("track").get(i).toString() != "") {
            // Same 32-character minimum as the single-file form; shorter entries leave the track
            // unset.
            if (bbsJson.getJSONArray("track").get(i).toString().length >= 32) {
                // track 파일이 비정상적이면 if 문에서 걸려버림
                model.track = bbsJson.getJSONArray("track").get(i).toString()
                // 트랙명은 비디오파일명과 같게 저장
                model.trackLocalFileName =
                        bbsJson.getJSONArray("filename").get(i).toString()
            }
        }

        return model
    }

    /**
     * Builds the JSON descriptor that createFileInfo later parses, with numbers stored as strings.
     * It throws JSONException when a target path escapes the storage folder, and insertDownload
     * then reports false.
     */
    @Throws(JSONException::class)
    private fun createParam(fileModel: FileModel): String {
        Log.d(TAG, "createParam")
        // Requires the storagePath preference; a missing value fails the !! check here.
        val storagePath = SharedPrefUtil.getSharedPreference(context, "storagePath")!!
        val params = JSONObject()
        params.put("site", "filecast")
        // The hash has the form "<hash>_<size>" for grid files. For example, "ab12_1048576" stores
        // hash "ab12" and, when grid_use is set, filesize "1048576"; otherwise the model's size is
        // used.
        params.put("hash", fileModel.hash!!.split("_").toTypedArray()[0])
        if (fileModel.isGrid_use) {
            Log.d(TAG, "그리드파일 사이즈 : " + fileModel.hash!!.split("_").toTypedArray()[1])
            params.put("filesize", fileModel.hash!!.split("_").toTypedArray()[1])
        } else {
            Log.d(TAG, "일반파일 사이즈 : " + fileModel.size.toString())
            params.put("filesize", fileModel.size.toString())
        }
        params.put("server_url", fileModel.url)
        params.put("server", fileModel.server)
        params.put("index", fileModel.fileIndex.toString())
        val serverfilename = fileModel.originUrl!!.replace("http://", "").split("?").toTypedArray()[0].split("/".toRegex()).toTypedArray()
        var servername = ""
        // Starts at 1, so the host is skipped and each part gets a "/" before it. The example
        // above yields "/a/b.mp4".
        for (i in 1 until serverfilename.size) {
            servername = if (i == 0) {
                serverfilename[i]
            } else {
                "$servername/" + serverfilename[i]
            }
        }
        params.put("serverfilename", servername)
        // Runs before the path is stored, so a name like "../x" aborts the descriptor.
        requireInStorage(storagePath, fileModel.filename + "." + fileModel.extension)
        params.put("localfilename", storagePath + "/" + fileModel.filename + "." + fileModel.extension)
        params.put("use_mserver", fileModel.isMserver.toString())
        params.put("user_name", fileModel.userName)
        params.put("user_pwd", fileModel.userPass)
        params.put("duration", fileModel.duration.toString())
        params.put("view_idx", fileModel.viewIndex.toString())
        params.put("category", fileModel.category.toString())
        params.put("thumbnail", fileModel.thumbnail)
        params.put("mobile_local_url", "file://$storagePath/" + fileModel.filename + "." + fileModel.extension)
        params.put("grid_use", fileModel.isGrid_use)
        var track = ""
        var track_filename = ""
        // With no usable subtitle, "track" and "tracklocalfilename" are stored as empty strings.
        if (fileModel.track != "") {
            if (fileModel.track!!.length >= 32) {
                // 오타 or 다른 상황으로 form 이 안맞으면 걍 패스
                track_filename = fileModel.trackLocalFileName.toString()
                requireInStorage(storagePath, "$track_filename.smi")
                // The subtitle is fetched over plain http from the file's own server, and the
                // local copy is saved beside the video with a .smi extension.
                track = "http://${fileModel.server}/${fileModel.track}"
                track_filename = "$storagePath/$track_filename.smi"
            }
        }
        params.put("track", track)
        params.put("tracklocalfilename", track_filename)
        return params.toString()
    }

    // 저장 파일이 저장 폴더 안에 위치하는지 확인
    @Throws(JSONException::class)
    private fun requireInStorage(storagePath: String, name: String) {
        // Paths are resolved in canonical form, so ".." parts and symbolic links are followed
        // before the comparison.
        val base = File("$storagePath/")
        val inside = try {
            val dir = base.canonicalFile
            // The check starts from the target's parent folder, so the target must sit inside the
            // storage folder or one of its subfolders.
            var p: File? = File(base, name).canonicalFile.parentFile
            // Climbs toward the root; reaching null means the storage folder was never an
            // ancestor. For example, "../x.mp4" resolves to the storage folder's parent and ends
            // at null.
            while (p != null && p != dir) p = p.parentFile
            p != null
        } catch (e: IOException) {
            false
        }
        // An IOException from canonicalization also counts as outside, so the download is refused.
        if (!inside) throw JSONException("invalid local file name: $name")
    }

    /**
     * Opens the dialog and, 500 ms later, asks DialogMain to scroll to the fileIndex field as it
     * stands then. The move flag is not read. The delay gives the dialog time to set
     * DialogMain.context; if it is still null, no scroll happens.
     */
    private fun openDialog(type: Int, move: Boolean) {
        (MainActivity.activity as MainActivity).openDialog(type, "")

        // Created on the calling thread, which is the Handler thread that exec posts to.
        Handler().postDelayed({
            if (DialogMain.context != null) {
                Log.d(TAG, "다운로드 위치이동 요청 : $fileIndex")
                (DialogMain.context as DialogMain).moveDownloading(fileIndex)
            }
        }, 500)

    }

    /**
     * Same as the two-argument form, but it scrolls to the given index instead of the shared
     * field, so later inserts cannot change the target.
     */
    private fun openDialog(type: Int, move: Boolean, fileindex: Int) {
        (MainActivity.activity as MainActivity).openDialog(type, "")

        // The 500 ms delay and the null check on DialogMain.context work as in the overload above.
        Handler().postDelayed({
            if (DialogMain.context != null) {
                Log.d(TAG, "다운로드 위치이동 요청")
                (DialogMain.context as DialogMain).moveDownloading(fileindex)
            }
        }, 500)
    }
}
