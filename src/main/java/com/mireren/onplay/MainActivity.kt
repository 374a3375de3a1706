/*
 * Hosts the portal's mobile pages in one WebView, with a bottom navigation bar, and turns the
 * pages' custom-scheme links into native actions: playback, downloads, and the DialogMain screen.
 * Launch and relaunch intents are routed the same way. A "download" or "locker" extra opens
 * DialogMain on that page, and a data URI carries a portal address that is loaded after a short
 * delay. The page reaches native code through the ResponseJs bridge, and native code calls back
 * into the page through RequestJs once onCreate has finished. The activity also wraps DBHelper
 * with SQL for the fileInfo table used by other screens. The companion object holds shared static
 * state such as the running activity, the reusable dialog intent and the player choice.
 */
package com.mireren.onplay

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mireren.onplay.common.Common
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils
import com.mireren.onplay.db.DBController
import com.mireren.onplay.db.DBHelper
import com.mireren.onplay.db.DownloadObject
import com.mireren.onplay.dialog.DialogLock
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.data.LockerModel
import com.mireren.onplay.script.RequestJs
import com.mireren.onplay.script.ResponseJs
import com.mireren.onplay.video.VideoPlayerActivity
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission

import java.io.Serializable
import java.net.URLDecoder

import kr.co.belrator.lib.grid.GridFileInfo
import kr.co.belrator.lib.player.PlayerIntentService
import kr.co.belrator.lib.player.PlayerItem

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Request code passed to requestPermissions in permissionCheck and matched again in
     * onRequestPermissionsResult.
     */
    val PERMISSION_REQUEST_CODE = 1113

    /**
     * Name of the query parameter in an incoming data URI whose value is the page to open, for
     * example "?onplay_request_url=https%3A%2F%2F..." on a launch link.
     */
    val HOST_SCHEMA_URL = "onplay_request_url"
    /**
     * Bare home address loaded by the home button; onCreate builds onplay_home from it by
     * appending the app version and empty push_key and app_key parameters.
     */
    val ONPLAY_ANDROID_HOME = "https://m.vodportal.example/mobile.php?is_app=1"
    /**
     * Kept as a var so checkDeepLink can append view_id, user_id and token; onplay_home_co_kr is
     * copied from it once in onCreate, and isAppUrl compares only its host, so later appends
     * change neither.
     */
    var ONPLAY_ANDROID_HOME_CO_KR = "https://m.vodportal.example/mobile.php?is_app=1"
    var ONPLAY_CHARGE_PAGE = "https://m.vodportal.example/mobile.php/charge/m_point"
    /**
     * Appended with the version name to the WebView user agent so the portal can tell requests
     * made from the app.
     */
    val ONPLAY_HEADER = "APP_ONPLAY_Android"
    var onplay_home = ""
    var onplay_home_co_kr = ""
    /**
     * Separators for the download-start payload. Files are split on "||", each file's fields on
     * "&&", and a streaming link's title is taken after its last "&".
     */
    val FILE_SPLIT = "||"
    val DATA_SPLIT = "&&"
    val TITLE_SPLIT = "&"
    /**
     * Holds the page requested by the latest deep link; the delayed runnables read this field when
     * they run, not when they are posted, so a second link arriving within the delay replaces the
     * first.
     */
    var request_url = ""

    /**
     * Database file name and schema version 3 for the helper through which every fileInfo query
     * below runs.
     */
    private val dbHelper = DBHelper(this, "onplay_android.db", null, 3)
    /**
     * Filled in onCreate from the last-played hash stored by updatePlayHash.
     */
    var lastPlay_Hash = ""

    /**
     * One listener is shared by all six navigation buttons. On ACTION_DOWN it brightens the
     * pressed icon to alpha 1 with white text, and on ACTION_UP it dims it back to 0.7 and runs
     * that button's action. Returning false leaves the button's own touch handling in place.
     */
    private val naviTouchListener = object: View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val action = event.actionMasked

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    when (view.id) {
                        R.id.navi_home_btn -> {
                            Log.d(TAG, "눌림 홈")
                            findViewById<ImageView>(R.id.barHome).alpha = 1f
                            findViewById<TextView>(R.id.navi_home_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                        R.id.navi_back_btn -> {
                            Log.d(TAG, "눌림 뒤로가기")
                            findViewById<ImageView>(R.id.barBack).alpha = 1f
                            findViewById<TextView>(R.id.navi_back_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                        R.id.navi_next_btn -> {
                            Log.d(TAG, "눌림 앞으로가기")
                            findViewById<ImageView>(R.id.barNext).alpha = 1f
                            findViewById<TextView>(R.id.navi_next_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                        R.id.navi_charge_btn -> {
                            Log.d(TAG, "눌림 충전")
                            findViewById<ImageView>(R.id.barCharge).alpha = 1f
                            findViewById<TextView>(R.id.navi_charge_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                        R.id.navi_up_btn -> {
                            Log.d(TAG, "눌림 설정")
                            findViewById<ImageView>(R.id.barUp).alpha = 1f
                            findViewById<TextView>(R.id.navi_top_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                        R.id.navi_dialog_btn -> {
                            Log.d(TAG, "눌림 다운로드")
                            findViewById<ImageView>(R.id.barDialog).alpha = 1f
                            findViewById<TextView>(R.id.navi_dialog_text).setTextColor(resources.getColor(R.color.text_white))
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    when (view.id) {
                        R.id.navi_home_btn -> {
                            Log.d(TAG, "홈")
                            findViewById<ImageView>(R.id.barHome).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_home_text).setTextColor(resources.getColor(R.color.text_white_5))
                            // Loads ONPLAY_ANDROID_HOME itself, not onplay_home, so this request
                            // carries no app_ver parameter.
                            findViewById<WebView>(R.id.onplay_webview).loadUrl(ONPLAY_ANDROID_HOME)

                        }
                        R.id.navi_back_btn -> {
                            Log.d(TAG, "뒤로가기")
                            findViewById<ImageView>(R.id.barBack).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_back_text).setTextColor(resources.getColor(R.color.text_white_5))
                            // Back and forward move only when the WebView has history in that
                            // direction; otherwise the release just restores the button's look.
                            if (findViewById<WebView>(R.id.onplay_webview).canGoBack()) {
                                findViewById<WebView>(R.id.onplay_webview).goBack()
                            }
                        }
                        R.id.navi_next_btn -> {
                            Log.d(TAG, "앞으로가기")
                            findViewById<ImageView>(R.id.barNext).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_next_text).setTextColor(resources.getColor(R.color.text_white_5))
                            if (findViewById<WebView>(R.id.onplay_webview).canGoForward()) {
                                findViewById<WebView>(R.id.onplay_webview).goForward()
                            }
                        }
                        R.id.navi_charge_btn -> {
                            Log.d(TAG, "충전")
                            findViewById<ImageView>(R.id.barCharge).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_charge_text).setTextColor(resources.getColor(R.color.text_white_5))
                            // Opens the charge page inside the same WebView, so the back button
                            // returns from it through the page history.
                            findViewById<WebView>(R.id.onplay_webview).loadUrl(ONPLAY_CHARGE_PAGE)
                        }
                        R.id.navi_up_btn -> {
                            Log.d(TAG, "위로")
                            findViewById<ImageView>(R.id.barUp).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_top_text).setTextColor(resources.getColor(R.color.text_white_5))
                            // Both dialog buttons go through openDialog, which first checks the
                            // storage permission and may open nothing until it is granted.
                            openDialog(Define.SETTING, "")
                        }
                        R.id.navi_dialog_btn -> {
                            Log.d(TAG, "다운로드")
                            findViewById<ImageView>(R.id.barDialog).alpha = 0.7f
                            findViewById<TextView>(R.id.navi_dialog_text).setTextColor(resources.getColor(R.color.text_white_5))
                            openDialog(Define.LOCKER, "")
                        }
                    }
                }
                else -> {}
            }
            return false
        }

    }

    /**
     * Used only when a second permission request is made through TedPermission after a denial.
     * Both callbacks just show a toast, because the blocked download is not resumed and the user
     * must start it again.
     */
    private val permissionlistener = object : PermissionListener {
        override fun onPermissionGranted() {
            Toast.makeText(activity, "권한 요청이 완료되었습니다.\n다시 시도하면 다운로드를 진행할 수 있습니다.", Toast.LENGTH_LONG).show()
        }

        override fun onPermissionDenied(deniedPermissions: ArrayList<String>?) {
            Toast.makeText(activity, "권한 요청이 거절되어 다운로드를 진행할 수 없습니다.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Set when a page arrived through a deep link; onBackPressed uses it once to return to
     * onplay_home_co_kr before the two-press exit logic applies.
     */
    var schema_call_flag = false

    /**
     * Called when a new intent reaches this running activity. The extras follow the same rules as
     * in onCreate, but here the existing WebView is not reloaded first and no slide animation is
     * set.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        if (intent != null) {
            Log.d(TAG, "intent : "+intent.action)
            if (intent.getBooleanExtra("download", false)) {
                Log.d(TAG, "intent download")
                dialogIntent = Intent(activity, DialogMain::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra("currentItem", Define.DOWNLOAD)
                startActivity(dialogIntent)
                // Removes the flag from the delivered intent so the same download request is not
                // handled again.
                intent.removeExtra("download")

            }else if (intent.getBooleanExtra("locker", false)) {
                Log.d(TAG, "intent locker")
                dialogIntent = Intent(activity, DialogMain::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra("currentItem", Define.LOCKER)
                startActivity(dialogIntent)
                intent.removeExtra("locker")
            }else {
                var url = intent.data
                if (url != null) {
                    schema_call_flag = true
                    // A missing parameter becomes an empty string, which has no scheme and so
                    // fails isAppUrl below; nothing is loaded then.
                    request_url = URLDecoder.decode(url.getQueryParameter(HOST_SCHEMA_URL) ?: "", "UTF-8")

                    // Only an https address on a portal host is loaded. The load is posted 500 ms
                    // later on this thread's looper, not run at once.
                    if (isAppUrl(request_url)) {
                        val handler = Handler()
                        handler.postDelayed(
                            object : Runnable {
                                override fun run() {
                                    findViewById<WebView>(R.id.onplay_webview).loadUrl(request_url)
                                }
                            }, 500
                        )
                    }

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_main)

        // versionCode goes into the home query strings and versionName into the user agent further
        // down.
        val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
        // The static activity reference is set before anything that reads it, such as the WebView
        // client, permissionCheck calls and belratorPlayer.
        activity = this
        DBController.initDB(this)

        // 최초 실행: 내부 저장소를 다운로드 폴더로 사용
        val storagePath = SharedPrefUtil.getSharedPreference(this, "storagePath")
        // A null, empty or "0" path counts as unset. The first app-specific external files
        // directory is then stored as storagePath, with setupStorage set to "0".
        if (storagePath == null || storagePath.isEmpty() || "0" == storagePath) {
            val path = ContextCompat.getExternalFilesDirs(applicationContext, null)
            SharedPrefUtil.putSharedPreference(applicationContext, "setupStorage", "0")
            SharedPrefUtil.putSharedPreference(applicationContext, "storagePath", path[0].absolutePath)
        }

        // For example, with versionCode 57 this gives the home address followed by
        // "&app_ver=57&push_key=&app_key=".
        onplay_home = ONPLAY_ANDROID_HOME+"&app_ver=${packageInfo.versionCode}&push_key=&app_key="

        onplay_home_co_kr = ONPLAY_ANDROID_HOME_CO_KR+"&app_ver=${packageInfo.versionCode}&push_key=&app_key="

        Log.d(TAG, "onCreate $onplay_home")
        window.decorView.let {
            // Saves the window's systemUiVisibility flags in the companion so other screens can
            // restore them later.
            uiOption = it.systemUiVisibility
        }


        // When a password is enabled, the lock screen starts over this activity while the rest of
        // onCreate still sets up and loads the WebView underneath.
        checkPassword()


        findViewById<Button>(R.id.navi_home_btn).setOnTouchListener(naviTouchListener)
        findViewById<Button>(R.id.navi_back_btn).setOnTouchListener(naviTouchListener)
        findViewById<Button>(R.id.navi_next_btn).setOnTouchListener(naviTouchListener)
        findViewById<Button>(R.id.navi_charge_btn).setOnTouchListener(naviTouchListener)
        findViewById<Button>(R.id.navi_up_btn).setOnTouchListener(naviTouchListener)
        findViewById<Button>(R.id.navi_dialog_btn).setOnTouchListener(naviTouchListener)



        // onestore_flag is false unless another class sets it before this activity is created.
        // When it is set, the AAID task runs asynchronously and the installer and SIM operator are
        // stored in companion fields.
        if (onestore_flag) {
            Common.Companion.GetAAIDTask(this@MainActivity.applicationContext).execute()
            installer_info = Common.getInstallerPackageName(this@MainActivity.applicationContext)
            simoperator = Common.getSimOperator(this@MainActivity.applicationContext)
        }


        // The retry button hides the error page and always reloads onplay_home, not the address
        // that failed.
        findViewById<Button>(R.id.web_refresh).setOnClickListener(
            object :View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<LinearLayout>(R.id.web_error_page).visibility = View.GONE
                    findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home)
                }
            }
        )

        findViewById<WebView>(R.id.onplay_webview).webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Cancelling the JsResult ends the page's blocking alert call at once.
                result!!.cancel()
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // WebView reports progress from 0 to 100, which maps straight onto the progress
                // bar.
                findViewById<ProgressBar>(R.id.webview_progressbar).progress = newProgress
                super.onProgressChanged(view, newProgress)
            }

            // A page's request for a new window is given a fresh WebView through the transport
            // message. That WebView is never added to the layout. True is returned even when the
            // cast fails, for example on a null message.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                Log.d(TAG, "onCreateWindow:" + view?.url.toString()+", "+resultMsg.toString())
                try {
                    val newWebView = WebView(this@MainActivity)
                    (resultMsg?.obj as WebView.WebViewTransport).webView = newWebView
                    resultMsg?.sendToTarget()
                    newWebView.settings.javaScriptEnabled = true
                    newWebView.settings.setSupportMultipleWindows(true)
                    newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                    return true
                }catch (e: Exception) {
                    Log.d(TAG, e.toString())
                    return true
                }
            }
        }
        // webSettings and the repeated findViewById calls refer to the same settings object, so
        // the settings below all apply to the one WebView.
        val webSettings = findViewById<WebView>(R.id.onplay_webview).settings
        findViewById<WebView>(R.id.onplay_webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.onplay_webview).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.onplay_webview).settings.cacheMode = WebSettings.LOAD_NORMAL
        findViewById<WebView>(R.id.onplay_webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.onplay_webview).settings.textZoom = 100 // 폰트사이즈 100% 고정값 적용 (시스템 글자크기 설정에 영향 받지 않음)
        responseJs = ResponseJs(this@MainActivity.applicationContext)
        // Exposes the bridge to page scripts as window.OnPlay_Android; it is given the application
        // context, not the activity.
        findViewById<WebView>(R.id.onplay_webview).addJavascriptInterface(responseJs!!, "OnPlay_Android")
        // For example, version name 2.1.0 gives a user agent ending in "
        // APP_ONPLAY_Android/2.1.0".
        webSettings.userAgentString = webSettings.userAgentString + " " + ONPLAY_HEADER + "/" + packageInfo.versionName
        // Compatibility mode lets the https pages load some http sub-resources, such as images,
        // instead of blocking all mixed content.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies must be enabled per WebView, in addition to the global
        // setAcceptCookie.
        cookieManager.setAcceptThirdPartyCookies(findViewById(R.id.onplay_webview), true)


        // Every navigation passes through these checks in order: plain web links, mp4 streaming
        // links, the downloader screen, download start, option links, market links, and then any
        // other scheme as an intent. Only option links fall through to the default handling.
        findViewById<WebView>(R.id.onplay_webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                if (url != null && (
                            url.startsWith("http://") ||
                            url.startsWith("https://"))
                ) {
                    // only the portal's https pages open in this WebView, which holds the app's bridge; other sites open in the browser
                    if (isAppUrl(url)) view!!.loadUrl(url) else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    // Returning true for every http(s) address means portal pages are loaded only
                    // through the explicit loadUrl above.
                    return true
                }
                // 스트리밍 스키마 중 mp4 가 아닌 경우는 아래의 스키마 처리로 넘어간다
                if (url != null && url.startsWith(SCHEMA_STREMING)) {
                    if (url.contains(".mp4") || url.contains(".MP4")) {
                        var streamingTitle = ""
                        val title_info = url.split(TITLE_SPLIT)
                        streamingTitle = if (title_info.isNotEmpty()) {
                            URLDecoder.decode(title_info[(title_info.size)-1], "UTF-8").replace("filename=","")
                        }else {" 온플레이 플레이어"}
                        // With the scheme prefix removed, the player receives the plain http(s)
                        // address, and casting is allowed.
                        belratorPlayer(url.replace(SCHEMA_STREMING, ""), streamingTitle, true)
                        return true
                    }
                }
                if (url != null && url.startsWith(SCHEMA_DOWNLOADER)) {
                    // Without the storage permission, this only starts the permission request; the
                    // link is still consumed, so the user must tap it again.
                    if (permissionCheck(activity as MainActivity)) {
                        dialogIntent = Intent(activity, DialogMain::class.java)
                        startActivity(dialogIntent)
                        overridePendingTransition(R.anim.slide_up, R.anim.hold)
                    }
                    return true
                }
                if (url != null && url.startsWith(SCHEMA_DOWN_START)) {
                    Log.d(TAG, "다운로드 요청 : "+url)
                    if (permissionCheck(activity as MainActivity)) {
                        val downloadList = ArrayList<DownloadObject>()
                        val downloadInfos = url.replace(SCHEMA_DOWN_START, "")
                        val sub = downloadInfos.split(FILE_SPLIT)
                        if (sub.isEmpty()) {
                            val nodes = downloadInfos.split(DATA_SPLIT)
                            val item = DownloadObject()
                            // Entries with fewer than four fields are skipped silently; extra
                            // fields after the fourth are ignored.
                            if (nodes.size >= 4) {
                                Log.d(TAG,"downloadObject.download_url : "+item.download_url)
                                item.setDownload_url(nodes[0])
                                item.setFilename(URLDecoder.decode(nodes[1], "UTF-8"))
                                item.setFilesize(nodes[2].toLong())
                                item.setFilehash(nodes[3])
                                Log.d(TAG,"download_url : "+item.download_url)
                                // The item's hash is derived from its download URL by
                                // Common.getStreamingHash, the same derivation belratorPlayer uses
                                // for VideoPlayerActivity.
                                item.setHash(Common.getStreamingHash(nodes[0]))
                                Log.d(TAG,"hash : "+item.getHash())
                                downloadList.add(item)
                            }
                        }else {
                            for (s in sub) {
                                val nodes = s.split(DATA_SPLIT)
                                val item = DownloadObject()
                                if (nodes.size >= 4) {
                                    item.setDownload_url(nodes[0])
                                    item.setFilename(URLDecoder.decode(nodes[1], "UTF-8"))
                                    item.setFilesize(nodes[2].toLong())
                                    item.setFilehash(nodes[3])
                                    item.setHash(Common.getStreamingHash(nodes[0]))
                                    Log.d(TAG,"hash : "+item.getHash())
                                    downloadList.add(item)
                                }
                            }
                        }
                        // DialogMain starts only when at least one entry parsed. The shared
                        // dialogIntent is reused if one exists, so it can still carry extras put
                        // on it elsewhere.
                        if (downloadList.size > 0) {
                            dialogIntent = if (dialogIntent == null) {
                                Intent(activity, DialogMain::class.java)
                                    .setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .putExtra(DOWNLOAD_LIST, downloadList as Serializable)
                            }else {
                                dialogIntent?.setAction(Intent.ACTION_MAIN)
                                    ?.addCategory(Intent.CATEGORY_LAUNCHER)
                                    ?.putExtra(DOWNLOAD_LIST, downloadList as Serializable)
                            }

                            startActivity(dialogIntent)
                            // Once the intent has been sent, its extras are cleared so the next
                            // reuse of dialogIntent does not carry this download list again.
                            dialogIntent!!.replaceExtras(Bundle())
                        }
                    }
                    return true
                }
                if (url != null && url.startsWith(SCHEMA_OPTION)) {
                    // Calls the default handling, which returns false, so the WebView itself gets
                    // the option link.
                    return super.shouldOverrideUrlLoading(view, url)
                }
                if (url != null && url.startsWith("market://")) {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    startActivity(intent)
                    return true
                }
                //시스템에 해당 스키마에 대한 앱이 있는지 확인하고 호출한다.
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // a page may only open what a browser may: no named component or selector
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.getPackage() == null || packageManager.getLaunchIntentForPackage(intent.getPackage()!!) != null){
                        //존재 하는 경우 (패키지를 지정하지 않은 링크는 바로 실행)
                        Log.d(TAG, "스키마실행 : "+url)
                        startActivity(intent)
                    }else {
                        //마켓 실행
                        Log.d(TAG, "앱이 존재하지 않음 "+intent.getPackage())
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                        marketIntent.data = Uri.parse("market://details?id="+intent.getPackage())
                        startActivity(marketIntent)
                    }
                } catch (e: Exception) {
                    // Parse errors and failed starts are only printed. Because the method still
                    // returns true, an unknown scheme never reaches the WebView as a page load.
                    e.printStackTrace()
                }
                return true
            }

            // The bar shows while a page loads and hides on finish; onProgressChanged fills it in
            // between.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<ProgressBar>(R.id.webview_progressbar).visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<ProgressBar>(R.id.webview_progressbar).visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a failure of the main document shows the error page, which stays until the
                // retry button hides it; failed images or scripts are ignored.
                if (request?.isForMainFrame == true) {
                    findViewById<LinearLayout>(R.id.web_error_page).visibility = View.VISIBLE
                }
            }
        }
        lastPlay_Hash = selectPlayHash()
        // Launch intents follow the same routing as onNewIntent. Here the home page is loaded
        // first so the WebView has content under the dialog, and the slide-up animation is
        // applied.
        if (intent.getBooleanExtra("download", false)) {
            Log.d(TAG, "intent download")
            findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home)
            dialogIntent = Intent(activity, DialogMain::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("currentItem", Define.DOWNLOAD)
            startActivity(dialogIntent)
            overridePendingTransition(R.anim.slide_up, R.anim.hold)
            intent.removeExtra("download")
        }else if (intent.getBooleanExtra("locker", false)) {
            Log.d(TAG, "intent locker")
            findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home)
            dialogIntent = Intent(activity, DialogMain::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("currentItem", Define.LOCKER)
            startActivity(dialogIntent)
            overridePendingTransition(R.anim.slide_up, R.anim.hold)
            intent.removeExtra("locker")
        }else {
            //스키마 사용하는 경우
            var url = getIntent().getData()
            if (url != null) {
                // The second home address is loaded at once and the requested page 600 ms later.
                // That first load becomes the history entry that the back button returns to.
                findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home_co_kr)

                schema_call_flag = true
                request_url = URLDecoder.decode(url.getQueryParameter(HOST_SCHEMA_URL) ?: "", "UTF-8")

                if (isAppUrl(request_url)) {
                    val handler = Handler()
                    handler.postDelayed(
                        object : Runnable {
                            override fun run() {
                                findViewById<WebView>(R.id.onplay_webview).loadUrl(request_url)
                            }
                        }, 600
                    )
                }

            } else {
                // A plain launch with no extras and no data just opens the home page with the
                // version parameters.
                findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home)
            }
        }

        // Created last, after the first load has been requested. Until this line, every
        // setRequestJs call does nothing because of the safe calls on the null field.
        requestJs = RequestJs(applicationContext, findViewById<WebView>(R.id.onplay_webview))
    }


    /**
     * Back first walks the page history. Once that is empty, it returns once to the second home
     * address after a deep link, and only then uses the two-press exit. For example, presses at
     * 10000 ms and 11500 ms exit, because the gap is 1500 ms, at most 2000; a press at 12500 ms
     * instead shows the toast again and restarts the timer.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.onplay_webview).canGoBack()) {
            findViewById<WebView>(R.id.onplay_webview).goBack()
        }else if (schema_call_flag) {
            schema_call_flag = false
            findViewById<WebView>(R.id.onplay_webview).loadUrl(onplay_home_co_kr)
        }else {
            if (System.currentTimeMillis() - lastTimeBackPressed <= 2000) {
                super.onBackPressed()
                return
            }
            lastTimeBackPressed = System.currentTimeMillis()
            Toast.makeText(this, "한 번 더 뒤로 가기 버튼을 누르면 종료됩니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starting at 0 means the first press in the exit stage always shows the toast, never exits.
     */
    var lastTimeBackPressed: Long = 0
    var customTabsIntent: CustomTabsIntent? = null

    /**
     * When DialogMain has no live context, or has one that is not open, it is started on the
     * requested page with CLEAR_TOP, plus the download list if that is non-empty. When it is
     * already open, only its current page is switched, and the list is not passed. Nothing happens
     * without the storage permission.
     */
    fun openDialog(currentItem: Int, downloadlist: String) {
        Log.d(TAG, "openDialog currentItem: "+currentItem)
        if (permissionCheck(this@MainActivity)) {
            if (DialogMain.getContext() == null) {
                Log.d(TAG, "IDialog null")
                val intent = Intent(getApplicationContext(), DialogMain::class.java);
                //인자값 넘겨줄 것 있으면 아래와 같이 작성하기
                intent.putExtra("currentItem", currentItem);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                if (downloadlist != "") intent.putExtra("downloadList", downloadlist);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up, R.anim.hold)
            }else {
                if (!(DialogMain.getContext() as DialogMain).isOpen) {
                    Log.d(TAG, "openDialog open")
                    val intent = Intent(getApplicationContext(), DialogMain::class.java);
                    //인자값 넘겨줄 것 있으면 아래와 같이 작성하기
                    intent.putExtra("currentItem", currentItem);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    if (downloadlist != "") intent.putExtra("downloadList", downloadlist);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.hold)
                }else {
                    Log.d(TAG, "openDialog change")
                    (DialogMain.getContext() as DialogMain).changeCurrentItem(currentItem);
                }

            }
        }
    }

    /**
     * Accepts only https addresses whose host matches, ignoring case, the host of one of the three
     * portal constants; path and query are ignored. For example, an http address on a portal host
     * returns false, and so does a string with no scheme.
     */
    private fun isAppUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        if (!scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host ?: return false
        return listOf(ONPLAY_ANDROID_HOME, ONPLAY_ANDROID_HOME_CO_KR, ONPLAY_CHARGE_PAGE)
            .any { Uri.parse(it).host.equals(host, ignoreCase = true) }
    }

    /**
     * When the password switch preference is "1", opens DialogLock with "from" = 1 under
     * REQUEST_PASS; onActivityResult here only passes the result to the superclass.
     */
    private fun checkPassword() {
        if (SharedPrefUtil.getSharedPreference(this@MainActivity, "setupPassSwitch") == "1") {
            Log.d(TAG, "패스워드 확인")
            val intent = Intent(getApplicationContext(), DialogLock::class.java);
            var bundle = Bundle()
            bundle.putInt("from", 1)
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_PASS);
            overridePendingTransition(R.anim.slide_up, R.anim.hold)
        }
    }

    private fun checkDeepLink() {
        if (intent.data != null) {
            Log.d(TAG, "checkDeepLink")
            try {
                val url_info = intent.data.toString().split("/")
                var base64String = ""
                for (i in 3 until url_info.size) {
                    if (i == 3)
                        base64String += url_info[i]
                    else
                        base64String += "/"+url_info[i]
                }
                val response = JSONObject(Utils.base64Dec(base64String))

                val bbs_idx = JSONObject(response.getString("data")).getString("bbs_idx")
                val user_id = JSONObject(response.getString("data")).getString("user_id")
                val token = JSONObject(response.getString("data")).getString("token")
                if (!JSONObject(response.getString("data")).isNull("hash")) {
                    val casting_hash = JSONObject(response.getString("data")).getString("hash")

                    belratorPlayer(response.getString("data"), casting_hash, true)
                } else {
                    ONPLAY_ANDROID_HOME_CO_KR = ONPLAY_ANDROID_HOME_CO_KR+"&view_id=${bbs_idx}&user_id=${user_id}&token=${token}"

                    if (!JSONObject(response.getString("data")).isNull("file_idx")) {
                        Log.d(TAG, "다운로드 요청")
                        val file_idx = response.getString("file_idx")
                        setRequestJs("download", bbs_idx, file_idx)
                    }
                }
            }catch (e: Exception) {
                Log.e(TAG, e.message+"")
            }

        }
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private fun sqlText(value: Any?): String = value.toString().replace("'", "''")

    /**
     * Delegates the lookup to DBHelper.getFileSearch; the meaning of the returned number is
     * defined there.
     */
    fun getFileCheck(type: Int, hash: String): Int {
        return dbHelper.getFileSearch(type, hash)
    }

    /**
     * Deletes every fileInfo row with this hash; the hash is escaped with sqlText before it is
     * placed in the quoted literal.
     */
    fun setDeleteItem(hash: String) {
        val query_text = "DELETE FROM fileInfo WHERE hash = '${sqlText(hash)}'"
        Log.d(TAG, "setDeleteItem : "+query_text)
        dbHelper.query(query_text)
    }

    /**
     * Builds a positional INSERT whose values must follow the fileInfo column order defined in
     * DBHelper. The priority is one past getPriority for the table, which puts the new row after
     * the existing ones. Text fields are quoted and escaped, numbers are inserted bare, file_date
     * is the current Unix time in seconds as computed by SQLite, and the type column takes the
     * companion's division value.
     */
    fun insertDownload(lockerModel: LockerModel) {
        val priority = getPriority("fileInfo")+1

        val query_text = "INSERT INTO fileInfo VALUES " +
                "('${sqlText(lockerModel.hash)}', " +
                "${lockerModel.fileIndex}, " +
                "${lockerModel.log_idx}, " +
                "${lockerModel.bbs_idx}, " +
                "'${sqlText(lockerModel.title)}', " +
                "${division}, " +                            //type
                "${lockerModel.status}, " +                     //status
                "${lockerModel.viewIndex}, " +
                "'${sqlText(lockerModel.down_url)}', " +
                "'${sqlText(lockerModel.fileName)}', " +
                "'${sqlText(lockerModel.realName)}', " +
                "${lockerModel.fileSize}, " +
                "${lockerModel.duration}, " +   //duration
                "${lockerModel.playTime}, " +                         //play_time
                "strftime('%s', 'now'), " +                 //file_date
                "'', " +                                    //last_play
                "0, " +                                     //down_size
                "'${sqlText(lockerModel.imageURL)}', " +                    //img_link
                "${priority}, " +                               //priority
                "'${sqlText(lockerModel.category)}', " +                    //category
                "${lockerModel.category_number}, " +
                "${lockerModel.downSize}, " +
                "${lockerModel.isAdult}, " +
                "${lockerModel.isHd}, " +
                "${lockerModel.isCopy}" +
                ")"

        dbHelper.query(query_text)
    }

    /**
     * Type 1 selects rows with status 3 and type 2 selects every other status, both in priority
     * order. Any other type passes an empty query to getResult.
     */
    fun selectFileList(type: Int): JSONArray {
        var query_text = ""
        if (type == 1) {
            query_text = "SELECT * FROM fileInfo WHERE status = 3 ORDER BY priority"
        }else if (type == 2) {
            query_text = "SELECT * FROM fileInfo WHERE status != 3 ORDER BY priority"
        }
        return getResult(query_text, "fileInfo")
    }

    /**
     * The status number is inserted unquoted; only the hash needs escaping.
     */
    fun updateItemStatus(hash: String, status: Int) {
        val query_text = "UPDATE fileInfo SET status = ${status} WHERE hash = '${sqlText(hash)}'"

        dbHelper.query(query_text)
    }

    fun updateFileName(hash: String, realname: String, filename: String) {
        val query_text = "UPDATE fileInfo SET real_name = '${sqlText(realname)}', file_name = '${sqlText(filename)}' WHERE hash = '${sqlText(hash)}'"

        dbHelper.query(query_text)
    }

    /**
     * Callers that reorder items must rewrite each affected row's priority, because selectFileList
     * orders by this column.
     */
    fun updatePriority(hash: String, priority: Int) {
        val query_text = "UPDATE fileInfo SET priority = ${priority} WHERE hash = '${sqlText(hash)}'"
        dbHelper.query(query_text)
    }

    /**
     * The hash stored here is what selectPlayHash returns into lastPlay_Hash on the next onCreate.
     */
    fun updatePlayHash(hash: String) {
        dbHelper.updateLastPlay(hash)
    }

    fun selectPlayHash(): String{
        return dbHelper.getLastPlayHash()
    }

    fun getDownloadCount(): Int {
        return dbHelper.getDownloadCount()
    }

    fun getDownloadingCount(): Int {
        return dbHelper.getDownloadingCount()
    }

    fun setNewFileUpdate(count: Int): Int {
        return dbHelper.updateNewFileCount(count)
    }

    fun getNewFileCount(): Int {
        return dbHelper.getNewFileCount()
    }

    /**
     * Runs caller-built SQL as given, with no escaping; a null query throws NullPointerException
     * at the !! operator.
     */
    fun updateQuery(query: String?) {
        dbHelper.query(query!!)
    }

    fun getJson(fileIndex: Long): String? {
        return dbHelper.getJson(fileIndex)
    }

    /**
     * The !! operators here and in getCount and getPriority turn a null argument into a
     * NullPointerException, not an empty result.
     */
    fun getResult(query: String?, table: String?): JSONArray {
        return dbHelper.getResult(query, table!!)
    }

    fun getStatus(qry: String?): JSONObject? {
        return dbHelper.getStatus(qry)
    }

    fun getCount(table: String?, field: String?, where: String?): Int {
        return dbHelper.getCount(table!!, field!!, where!!)!!
    }
    fun getPriority(table: String?): Long {
        return dbHelper.getPriority(table!!)
    }

    private var requestJs: RequestJs? = null
    private var responseJs: ResponseJs? = null

    /**
     * These overloads forward to RequestJs for calls into the page, and do nothing while requestJs
     * is still null.
     */
    fun setRequestJs(method: Int?) {
        requestJs?.sendToJavascript(method)
    }

    fun setRequestJs(method: String, viewIndexs: String) {
        requestJs?.sendToJavascript(method, viewIndexs)
    }

    fun setRequestJs(method: String, viewIndexs: String, fileIndex: String) {
        requestJs?.sendToJavascript(method, viewIndexs, fileIndex)
    }

    fun belratorPlayer(url:String, title: String, cast_flag: Boolean) {
        if (SharedPrefUtil.getSharedPreference(this@MainActivity, "setupPlayer") == "1") {
            val vlcIntent = Intent(Intent.ACTION_VIEW);
            val uri = Uri.parse(url);
            vlcIntent.setDataAndType(uri, "video/*");
            startActivity(vlcIntent);
        }else if (video_flag == 1) {
            // VideoPlayerActivity reads the type, the prefixed address under that type, the title and the hash
            val type = if (url.startsWith("http://") || url.startsWith("https://")) SCHEMA_STREMING else SCHEMA_DOWNLOAD
            val videoIntent = Intent(this, VideoPlayerActivity::class.java)
            videoIntent.putExtra(TYPE, type)
            videoIntent.putExtra(type, type + url)
            videoIntent.putExtra(TITLE, title)
            videoIntent.putExtra(HASH, Common.getStreamingHash(url))
            startActivity(videoIntent)
        }else {
            val playerItem = PlayerItem()
            playerItem.Title = title
            playerItem.setUseCast(cast_flag)
            playerItem.setVideoURI(url)
            playerItem.setCastVideoURI(url)

            val intentService = Intent(activity, PlayerIntentService::class.java)

            intentService.action = "ACTION_PLAY"
            intentService.putExtra("PLAY_ITEM", playerItem as Serializable)
            // Uses the static activity reference set in onCreate to start the service.
            activity!!.startService(intentService)
        }

    }

    @Throws(JSONException::class)
    fun belratorStreamingPlayer(data: String) {
        val jObj = JSONObject(data)
        val hash = jObj.getString("hash")
        val filehash = hash.split("_")
        val filesize = hash.split("_")
        val grid_info = GridFileInfo(activity)
        grid_info.setSite("onplay")
        grid_info.setServerIP(jObj.getString("server"))
        grid_info.setServerFilename(jObj.getString("hash"))
        grid_info.setUserID("111")
        grid_info.setUserPassword("222")
        grid_info.setUserParams("")
        grid_info.setFileHash(filehash[0])
        grid_info.setLocalFilename(jObj.getString("filename"))
        if (jObj.getString("track") != null && jObj.getString("track") != "" && jObj.getString(
                "track"
            ).length >= 32
        ) {
            grid_info.setCaptionFilename(jObj.getString("track"))
            grid_info.setCaptionURL("http://" + jObj.getString("server") + "/" + jObj.getString("track"))
        } else {
            grid_info.setCaptionFilename("")
            grid_info.setCaptionURL("")
        }
        grid_info.setFileIndex("" + jObj.getString("file_idx") + "")
        grid_info.setFileSize(filesize.get(1).toLong())
        grid_info.setTitle(jObj.getString("filename"))

        val intentService = Intent(applicationContext, PlayerIntentService::class.java) //서비스객체 생성
        intentService.action = "ACTION_GRID"
        intentService.putExtra("GRID_ITEM", grid_info as Serializable)
        // The grid item travels to PlayerIntentService as a Serializable extra under "GRID_ITEM"
        // with action "ACTION_GRID".
        if (activity != null) activity?.startService(intentService)
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE. When it is missing, the request is started and false is
     * returned at once, so callers drop the current action and the answer arrives later in
     * onRequestPermissionsResult.
     */
    fun permissionCheck(activity: Activity): Boolean {
        val requestList: MutableList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (requestList.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, requestList.toTypedArray(), PERMISSION_REQUEST_CODE)
            return false
        }
        return true
    }

    /**
     * If any requested permission was denied, the first denial hands over to TedPermission to ask
     * again with an explanation. If all were granted, a toast tells the user to retry. Empty
     * results, as after a cancelled request, do nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty()) {
                    for (i in grantResults.indices) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Log.d(TAG, "거절 : $i")
                            TedPermission.with(this@MainActivity)
                                .setPermissionListener(permissionlistener)
                                .setDeniedMessage(R.string.permission_again_request)
                                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .check()
                            return
                        }
                    }
                    Toast.makeText(activity, "권한 요청이 완료되었습니다.\n다시 시도하면 다운로드를 진행할 수 있습니다.", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Static state shared across instances and with other classes; it outlives any single activity
     * instance.
     */
    companion object {
        val TAG = "OnPlayMainActivity"
        /**
         * Request code used when checkPassword starts DialogLock.
         */
        val REQUEST_PASS = 1004
        
        var login_token = ""
        var user_key = ""

        /**
         * Extra keys read by VideoPlayerActivity and filled in belratorPlayer.
         */
        val HASH = "hash"
        val TITLE = "title"
        val TYPE = "type"

        /**
         * Link prefixes matched with startsWith in shouldOverrideUrlLoading; SCHEMA_DOWNLOAD and
         * SCHEMA_STREMING also tag addresses passed to VideoPlayerActivity.
         */
        val SCHEMA_DOWNLOAD = "onplay.download://"
        val SCHEMA_STREMING = "onplay.streaming://"
        val SCHEMA_DOWNLOADER = "onplay.downloader.activity://"
        val SCHEMA_DOWN_START = "onplay.downloader.start://"
        val SCHEMA_OPTION = "onplay.option://"
        val DOWNLOAD_LIST = "download_list"

        //설치 경로
        var installer_info = ""
        var simoperator = ""
        var google_adid = ""
        /**
         * Written into the type column by insertDownload; it is private and nothing shown changes
         * it from 1.
         */
        private var division = 1
        /**
         * Reused by the download-start handler and reassigned by the launch and relaunch routing.
         */
        var dialogIntent: Intent? = null
        var downloadIntent: Intent? = null

        /**
         * Set in onCreate and used by the permission toasts, belratorPlayer,
         * belratorStreamingPlayer and getPendingIntent, so those need onCreate to have run.
         */
        var activity: Activity? = null

        var mPendingIntent: Void? = null

        /**
         * 1 sends playback to VideoPlayerActivity in belratorPlayer; any other value uses
         * PlayerIntentService, unless the external player preference is set.
         */
        var video_flag = 0
        var vm_flag = false
        /**
         * Builds an intent that reopens MainActivity, with request code 0 and FLAG_UPDATE_CURRENT;
         * the static activity must already be set to serve as context.
         */
        fun getPendingIntent(): PendingIntent{
            return PendingIntent.getActivity(activity, 0, Intent(activity, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        }

        var onestore_flag = false
        /**
         * Stores the advertising ID passed in from outside in the companion field.
         */
        fun sendOneStoreInfo(google_adid: String) {
            this.google_adid = google_adid
        }

        /**
         * Filled in onCreate with the decor view's systemUiVisibility flags.
         */
        var uiOption = 0
    }
}
