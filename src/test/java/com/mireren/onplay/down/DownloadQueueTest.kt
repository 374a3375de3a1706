/*
 * Tests the download queue behind DialogMain's download tab. The page's JavaScript interface logs
 * in and asks for files, and rows appear in MainActivity's file list for the DOWNLOAD tab.
 * DownloadThread2 then fetches them one after the other, and finished files move to the LOCKER
 * tab. Rows are read back as JSON from selectFileList, progress is watched through local
 * EVENT_RECEIVE broadcasts, and control from the background goes through notification
 * PendingIntents. Each test begins with DownloadHost.start to clear static download state, and the
 * After hook restores the ApiServer's usual speed.
 */
package com.mireren.onplay.down

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Define
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.down.DownloadHost.button
import com.mireren.onplay.down.DownloadHost.md5
import com.mireren.onplay.down.DownloadHost.start
import com.mireren.onplay.down.DownloadHost.waitFor
import com.mireren.onplay.down.DownloadHost.waitPartial
import com.mireren.onplay.script.ResponseJs
import org.json.JSONObject
import com.mireren.onplay.dialog.data.LockerModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The page logs in and asks for both files of bbs 502 (ResponseJs download -> DialogMain tab 2 -> 221). */
    private fun request(main: MainActivity): ActivityController<DialogMain> {
        // The page's bridge object is fetched by the name the WebView registered it under, and its
        // methods are called directly as the page's script would call them.
        val js = shadowOf(main.findViewById<WebView>(R.id.onplay_webview)).getJavascriptInterface("OnPlay_Android") as ResponseJs
        val user = """{"login_token":"${AppHost.TOKEN}","user_key":"${AppHost.USER_KEY}"}"""
        // The login data is sent as Base64 of a JSON object holding the token and the user key,
        // with no line breaks.
        js.Data("login", """{"encode_data":"${Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP)}"}""")
        // Idling here lets the login be handled before the download request that depends on it.
        DownloadHost.looper.idle()
        js.Data("download", """{"bbs_idx":"502","file_idx":"","payType":"cash"}""")
        DownloadHost.looper.idle()
        // The request starts DialogMain, which is built from the next started activity, and setup
        // runs its lifecycle up to resume.
        return Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * selectFileList returns a JSONArray, which is turned into a list of its objects so that size
     * checks and destructuring work.
     */
    private fun rows(main: MainActivity, tab: Int) = main.selectFileList(tab).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @After
    fun serveAtUsualSpeed() = AppHost.resetApi()

    @Test
    fun tabTwoDownloadsBothFilesInTurnAndTheNotificationPausesAndResumesOne() {
        val main = start()
        val events = ArrayList<Intent>()
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside the app with EVENT_RECEIVE are collected into events.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { events.add(i) }
        }, IntentFilter(Define.EVENT_RECEIVE))
        val dialog = request(main)
        waitFor("221 rows") { rows(main, Define.DOWNLOAD).size == 2 }
        // The destructuring needs at least two rows, and the wait above ensures exactly two.
        val (first, second) = rows(main, Define.DOWNLOAD)

        // the first starts by itself; its progress reaches its row (event_receive method 2)
        waitFor("progress") { events.any { it.getIntExtra("method", 0) == 2 && it.getLongExtra("file_idx", 0) == first.getLong("file_idx") && it.getIntExtra("status", 0) == 1 } }
        dialog.pause().stop()   // the app goes to the background: notifications from here on

        // the second follows; its progress notification's button pauses it
        waitPartial(second.getString("real_name"), second.getLong("file_size"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A progress notification under DOWNLOAD_ING is present once the dialog has been stopped.
        assertTrue(nm.getNotification(DownloadThread2.Downloader.DOWNLOAD_ING) != null)
        button(DownloadThread2.NOTIFY_STOP)!!.send()
        waitFor("paused notification") { button(DownloadThread2.NOTIFY_START) != null }
        assertTrue(File(second.getString("real_name")).length() < second.getLong("file_size"))

        // its play button resumes it (Range); both end as status 3, in the locker, with a completion notification
        button(DownloadThread2.NOTIFY_START)!!.send()
        // Both rows reaching the LOCKER list means both downloads finished and were moved there.
        waitFor("both done") { rows(main, Define.LOCKER).size == 2 }
        // Each row's hash must equal the md5 of its saved file, so a resume at the wrong offset
        // would show up here.
        for (row in listOf(first, second)) assertEquals(row.getString("hash"), md5(File(row.getString("real_name"))))
        val done = nm.getNotification(DownloadThread2.Downloader.DOWNLOAD_END)
        val tap = shadowOf(done.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("locker", false))
    }

    @Test
    fun aPartFileIsDownloadedWholeWhenTheServerIgnoresRange() {
        val main = start()
        val body = ByteArray(100_000) { (it * 31 + it / 256).toByte() }
        // 40000 of the 100000 bytes are written at the row's realName, so the queue finds an
        // existing partial file and asks to resume it.
        val part = File(main.getExternalFilesDir(null), "whole.mp4").apply { writeBytes(body.copyOf(40_000)) }
        DownloadHost.wholeBodyServer(body) { url ->
            main.insertDownload(LockerModel().apply {
                hash = "hash-whole"; fileIndex = 9100; fileName = "whole.mp4"; realName = part.path
                fileSize = body.size.toLong(); down_url = url; status = Define.DOWNLOAD_WAIT
            })
            main.openDialog(Define.DOWNLOAD, "")
            Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup()
            // DialogMain.context holds the running dialog. The wait ends once the file has reached
            // full length and download_isPause reports that no download is active.
            waitFor("end") { part.length() >= body.size && (DialogMain.context as DialogMain).download_isPause() }
        }
        assertArrayEquals(body, part.readBytes())
        waitFor("locker row") { rows(main, Define.LOCKER).size == 1 }
    }

    @Test
    fun anExpiredLinkIsDroppedWithItsToast() {
        // A negative link lifetime makes every download link expire 60 s in the past, so the
        // server refuses the download and the app shows the expired-link toast.
        val main = start(linkSeconds = -60)
        request(main)
        waitFor("403") { ShadowToast.getTextOfLatestToast() == "다운로드 유효기간이 지났습니다.\n리스트에서 삭제됩니다." }
        // The first file is fetched first, so it is the row whose expired link is hit.
        val expired = File(main.getExternalFilesDir(null), "sample_drama_e01.mp4")
        // Only the row with idx 9002 is dropped, and the row with idx 9003 is still waiting.
        assertEquals(listOf(9003), rows(main, Define.DOWNLOAD).map { it.getInt("file_idx") })
        // No partial file of the dropped row is left behind.
        assertFalse(expired.exists())
    }
}
