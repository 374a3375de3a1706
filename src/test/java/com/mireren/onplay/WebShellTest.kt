/*
 * Drives MainActivity's WebView shell on Robolectric. Each test starts from AppHost.launch, then
 * feeds the WebView clients, the bottom bar, new intents and the OnPlay_Android bridge. It checks
 * loaded URLs, started activities and services, toasts, dialogs and database rows. Loads are read
 * from lastLoadedUrl, history is pushed by hand, and the main looper is idled so posted work runs.
 */
package com.mireren.onplay

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils
import com.mireren.onplay.db.DownloadObject
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.down.DownloadActivity
import com.mireren.onplay.script.ResponseJs
import kr.co.belrator.lib.player.PlayerItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * The portal start page; the launch adds app_ver=6 with empty push_key and app_key, as
     * homeWithVersion records.
     */
    private val home = "https://m.vodportal.example/mobile.php?is_app=1"
    private val homeWithVersion = "$home&app_ver=6&push_key=&app_key="
    private lateinit var main: MainActivity
    private lateinit var web: WebView

    @Before
    fun setUp() {
        // These static fields can carry over from an earlier test, so they are reset before each
        // launch.
        DialogMain.context = null
        MainActivity.video_flag = 0
        MainActivity.vm_flag = false
        main = AppHost.launch()
        web = main.findViewById(R.id.onplay_webview)
    }

    /**
     * With 0 this runs only tasks already due; a larger value moves the clock, so idle(500) lets a
     * 500 ms delay fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun touch(id: Int, action: Int) {
        val now = SystemClock.uptimeMillis()
        // A touch at (5, 5) lands inside the view; down and up are sent as separate events, as a
        // finger sends them.
        main.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5f, 5f, 0))
    }
    /**
     * The object the page calls as OnPlay_Android; tests call its methods directly, as page script
     * would.
     */
    private fun bridge() = shadowOf(web).getJavascriptInterface("OnPlay_Android") as ResponseJs
    /**
     * Delivers the intent to the running activity's onNewIntent, as a second launch does.
     */
    private fun newIntent(intent: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
    /**
     * Expects the latest dialog to be an AlertDialog; the click runs its positive listener, and
     * idle lets the load that follows run.
     */
    private fun confirmLatestAlert() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun portalHomeLoadsWithVersionBridgeProgressAndErrorPage() {
        // Right after launch, the start page with version parameters is what the WebView has
        // loaded.
        assertEquals(homeWithVersion, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" APP_ONPLAY_Android/1.5"))
        assertTrue(bridge() is ResponseJs)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.settings.mixedContentMode)   // no http scripts or frames in a portal page

        val bar = main.findViewById<ProgressBar>(R.id.webview_progressbar)
        // The clients are called as WebView would call them: the bar shows the reported progress
        // while a page loads and hides once it finishes.
        shadowOf(web).webViewClient.onPageStarted(web, homeWithVersion, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        shadowOf(web).webViewClient.onPageFinished(web, homeWithVersion)
        assertEquals(View.GONE, bar.visibility)

        web.loadUrl("https://m.vodportal.example/mobile.php/view/1")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://m.vodportal.example/mobile.php/view/1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A main-frame host lookup failure shows the error page over the WebView.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        val errorPage = main.findViewById<View>(R.id.web_error_page)
        assertEquals(View.VISIBLE, errorPage.visibility)
        main.findViewById<View>(R.id.web_refresh).performClick()
        assertEquals(View.GONE, errorPage.visibility)
        // Refresh loads the start page with version, not the page that failed.
        assertEquals(homeWithVersion, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bottomBarHighlightsOnDownAndActsOnUp() {
        // Two history entries give back and forward somewhere to go; originalUrl follows the
        // shadow's history position.
        shadowOf(web).pushEntryToHistory("$home#a")
        shadowOf(web).pushEntryToHistory("$home#b")
        touch(R.id.navi_back_btn, MotionEvent.ACTION_DOWN)
        // Touch down lights the icon fully; touch up dims it back to 0.7 and only then acts.
        assertEquals(1f, main.findViewById<ImageView>(R.id.barBack).alpha)
        touch(R.id.navi_back_btn, MotionEvent.ACTION_UP)
        assertEquals(0.7f, main.findViewById<ImageView>(R.id.barBack).alpha)
        assertEquals("$home#a", web.originalUrl)
        touch(R.id.navi_next_btn, MotionEvent.ACTION_UP)
        assertEquals("$home#b", web.originalUrl)

        touch(R.id.navi_charge_btn, MotionEvent.ACTION_UP)
        // Charge loads the m_point charge page, and home loads the bare start page without version
        // parameters.
        assertEquals("https://m.vodportal.example/mobile.php/charge/m_point", shadowOf(web).lastLoadedUrl)
        touch(R.id.navi_home_btn, MotionEvent.ACTION_UP)
        assertEquals(home, shadowOf(web).lastLoadedUrl)

        touch(R.id.navi_up_btn, MotionEvent.ACTION_UP)
        // The up button starts an activity with currentItem 5; the dialog button starts DialogMain
        // with currentItem 1.
        assertEquals(5, shadowOf(main).nextStartedActivity.getIntExtra("currentItem", 0))
        touch(R.id.navi_dialog_btn, MotionEvent.ACTION_UP)
        val locker = shadowOf(main).nextStartedActivity
        assertEquals(DialogMain::class.java.name, locker.component!!.className)
        assertEquals(1, locker.getIntExtra("currentItem", 0))
    }

    @Test
    fun backKeyGoesBackThenHomeAfterADeepLinkThenExitsOnASecondPress() {
        shadowOf(web).pushEntryToHistory(homeWithVersion)
        shadowOf(web).pushEntryToHistory("$home#next")
        main.onBackPressed()
        // With history, back asks the WebView to go back once.
        assertEquals(1, shadowOf(web).goBackInvocations)

        val page = "https://m.vodportal.example/mobile.php/view/77"
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("onplay://open?onplay_request_url=" + URLEncoder.encode(page, "UTF-8"))))
        // The deep-linked page is loaded 500 ms after the intent arrives.
        idle(500)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        main.onBackPressed()
        // After a deep link, back reloads the start page with version instead of going back.
        assertEquals(homeWithVersion, shadowOf(web).lastLoadedUrl)

        main.onBackPressed()
        // From there, the first press only shows one toast and the activity stays; the next press
        // finishes it.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pageLinksStayPlayOpenDownloadsOrOpenApps() {
        val client = shadowOf(web).webViewClient
        val page = "https://m.vodportal.example/mobile.php/view/5"
        // A portal https link returns true and loads in this WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, page))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // another site, or the portal without https, opens in the browser and not beside the bridge
        val other = listOf("https://news.example/today", "http://m.vodportal.example/mobile.php/view/6")
        other.forEach { client.shouldOverrideUrlLoading(web, it) }
        // Each outside link starts an intent carrying exactly its URL; comparing sets ignores the
        // order they started in.
        assertEquals(other.toSet(), other.map { shadowOf(main).nextStartedActivity.dataString }.toSet())
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        // For a streaming link, the title is the decoded filename parameter, "Clip%20One" becoming
        // "Clip One", while videoURI keeps the text after the scheme unchanged.
        client.shouldOverrideUrlLoading(web, MainActivity.SCHEMA_STREMING + "https://cdn.example/v/clip.mp4?t=1&filename=Clip%20One")
        val play = shadowOf(main.application).nextStartedService
        assertEquals("ACTION_PLAY", play.action)
        val item = play.getSerializableExtra("PLAY_ITEM") as PlayerItem
        assertEquals("Clip One", item.Title)
        assertEquals("https://cdn.example/v/clip.mp4?t=1&filename=Clip%20One", item.videoURI)

        client.shouldOverrideUrlLoading(web, MainActivity.SCHEMA_DOWNLOADER)
        assertEquals(DialogMain::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        client.shouldOverrideUrlLoading(web, "market://details?id=com.example.viewer")
        // A market link is handed on unchanged, and the downloader link above opens DialogMain.
        assertEquals(Uri.parse("market://details?id=com.example.viewer"), shadowOf(main).nextStartedActivity.data)
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.viewer"; name = "Main" } }
        // Registers a launcher activity for com.example.viewer, so that package counts as
        // installed.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.viewer"), viewer)
        client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=viewer;package=com.example.viewer;end")
        val toApp = shadowOf(main).nextStartedActivity
        assertEquals("com.example.viewer", toApp.`package`)
        assertTrue(toApp.hasCategory(Intent.CATEGORY_BROWSABLE))   // opened as a browser opens it
        client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=viewer;package=com.example.other;end")
        // An intent link whose package has no launcher activity falls back to the market details
        // page for that package.
        assertEquals(Uri.parse("market://details?id=com.example.other"), shadowOf(main).nextStartedActivity.data)

        // two entries: url&&name&&size&&filehash, joined by ||
        val toDialog = AppHost.dialogIntentOf { client.shouldOverrideUrlLoading(web, MainActivity.SCHEMA_DOWN_START +
                "https://files.example/d/aa11.mp4&&First%20file&&1000&&h1||https://files.example/d/bb22.mp4&&Second&&2000&&h2") }
        // Filenames are URL-decoded, and the stored hash is the URL's file name without its
        // extension ("aa11" from .../aa11.mp4), not the fourth field.
        assertEquals(DialogMain::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val sent = toDialog.getSerializableExtra(MainActivity.DOWNLOAD_LIST) as ArrayList<*>
        assertEquals(listOf("First file", "Second"), sent.map { (it as DownloadObject).filename })
        assertEquals(listOf("aa11", "bb22"), sent.map { (it as DownloadObject).hash })
        // DialogMain started from that intent passes both entries straight on to DownloadActivity.
        val dialog = Robolectric.buildActivity(DialogMain::class.java, toDialog).setup().get()
        val toScreen = shadowOf(dialog).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, toScreen.component!!.className)
        assertEquals(2, (toScreen.getSerializableExtra(MainActivity.DOWNLOAD_LIST) as ArrayList<*>).size)
    }

    @Test
    fun openedByIntentLoadsPortalLinksOnlyAndOpensTabs() {
        val page = "https://m.vodportal.example/mobile.php/view/9"
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("onplay://open?onplay_request_url=" + URLEncoder.encode(page, "UTF-8"))))
        // At 499 ms the deep link has not loaded; one more millisecond loads it, so the delay is
        // exactly 500 ms.
        idle(499)
        assertEquals(homeWithVersion, shadowOf(web).lastLoadedUrl)
        idle(1)
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        // A link to another site and a link without onplay_request_url both leave the loaded page
        // unchanged, even a second later.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("onplay://open?onplay_request_url=" + URLEncoder.encode("https://other.example/x", "UTF-8"))))
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("onplay://open")))
        idle(1000)
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        // The download extra opens an activity at currentItem 2, and the locker extra opens one at
        // currentItem 1.
        newIntent(Intent(main, MainActivity::class.java).putExtra("download", true))
        assertEquals(2, shadowOf(main).nextStartedActivity.getIntExtra("currentItem", 0))
        newIntent(Intent(main, MainActivity::class.java).putExtra("locker", true))
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("currentItem", 0))
    }

    @Test
    fun pageBridgeLogsInPlaysQueuesABundleAndStoresPurchases() {
        val user = """{"login_token":"${AppHost.TOKEN}","user_key":"${AppHost.USER_KEY}"}"""
        // Login data arrives Base64-encoded under encode_data; once decoded, login_token and
        // user_key are stored on MainActivity.
        bridge().Data("login", """{"encode_data":"${Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP)}"}""")
        idle()
        assertEquals(AppHost.TOKEN, MainActivity.login_token)
        assertEquals(AppHost.USER_KEY, MainActivity.user_key)

        // With grid_use false, the streaming call starts the play service with the given filename
        // as the title.
        bridge().exec("streaming", """{"grid_use":false,"url":"https://cdn.example/v/s.mp4","filename":"Stream"}""")
        idle()
        assertEquals("Stream", (shadowOf(main.application).nextStartedService.getSerializableExtra("PLAY_ITEM") as PlayerItem).Title)

        val folder = main.getExternalFilesDir(null)!!.absolutePath   // fresh install: the start chose this folder
        // The bundle's fields are parallel arrays with one index per file, so "Part B", hb_200,
        // size 200 and the ?key=7 origin all belong to the second file.
        bridge().exec("bundle", """{"category":1,"bbs_idx":10,"is_adult":0,
            "url":["https://files.example/a.mp4","https://files.example/b.mp4"],"server":["files.example","files.example"],
            "filename":["Part A","Part B"],"extension":["mp4","mp4"],"thumbnail":["",""],"hash":["ha_100","hb_200"],
            "size":[100,200],"origin_url":["http://files.example/d/a.mp4","http://files.example/d/b.mp4?key=7"],
            "grid_use":[false,false],"file_idx":[21,22],"duration":[60,70],"track":["",""]}""")
        idle()
        // Each file becomes one row. hash keeps the text before the underscore ("ha_100" becomes
        // "ha"), and real_name is folder/filename.extension. The Base64 json holds the origin
        // URL's path, without its query, as serverfilename.
        val rows = main.selectFileList(2)
        assertEquals(2, rows.length())
        assertEquals("ha", rows.getJSONObject(0).getString("hash"))
        assertEquals("https://files.example/b.mp4", rows.getJSONObject(1).getString("down_url"))
        assertEquals("$folder/Part B.mp4", rows.getJSONObject(1).getString("real_name"))
        assertEquals("/d/b.mp4", JSONObject(Utils.base64Dec(rows.getJSONObject(1).getString("json"))).getString("serverfilename"))
        // Queuing the bundle also opens DialogMain at currentItem 2.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(DialogMain::class.java.name, opened.component!!.className)
        assertEquals(2, opened.getIntExtra("currentItem", 0))

        // Only idx and bbs_idx vary between entries; every other field is shared.
        val entry = """{"idx":%d,"bbs_idx":%d,"bbs_title":"T","thumbnail":"","category":1,"playtime":60,"size":5,
            "display_playtime":"1:00","is_adult":0,"remain_time":3,"display_remain_time":"3일"}"""
        bridge().exec("purchase", """{"is_login":true,"list":[${entry.format(1, 10)},${entry.format(2, 11)}]}""")
        bridge().exec("wishdata", """{"is_login":true,"list":[${entry.format(3, 12)}]}""")
        idle()
        // The condition "1 = 1" counts every row: two purchased entries in bbsList and one wished
        // entry in wishList.
        assertEquals(2, main.getCount("bbsList", "idx", "1 = 1"))
        assertEquals(1, main.getCount("wishList", "idx", "1 = 1"))
    }

    @Test
    fun bridgeRejectsBadJsonAndMissingArguments() {
        // Malformed JSON shows the return error toast, and a null argument shows the parameter
        // error toast; neither adds a row.
        bridge().exec("download", "{not json")
        idle()
        assertEquals(main.getString(R.string.return_erorr), ShadowToast.getTextOfLatestToast())
        bridge().exec("download", null)
        idle()
        assertEquals(main.getString(R.string.error_param), ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.selectFileList(2).length())
    }

    @Test
    fun appCallsReachThePage() {
        // A Define code from the app becomes a javascript: URL on the WebView once the posted load
        // runs.
        main.setRequestJs(Define.SCRIPT_LOGIN)
        idle()
        assertEquals("javascript:login()", shadowOf(web).lastLoadedUrl)

        SharedPrefUtil.putSharedPreference(main, "setupWifiAlert", "1")   // on mobile data: ask first
        bridge().exec("isDownload", """{"bbs_idx":"10","file_idx":"20"}""")
        idle()
        confirmLatestAlert()
        // After the user confirms, the page's download function gets both indexes as quoted
        // strings.
        assertEquals("javascript:download(\"10\", \"20\")", shadowOf(web).lastLoadedUrl)

        // An error message brings up an alert; confirming it calls the page's error function with
        // the page name.
        bridge().exec("error", """{"errorMsg":"Session ended","page":"buy"}""")
        idle()
        confirmLatestAlert()
        assertEquals("javascript:error(\"buy\")", shadowOf(web).lastLoadedUrl)
    }
}
