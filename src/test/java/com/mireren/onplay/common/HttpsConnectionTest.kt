/*
 * Sends one HttpsConnection list request (Define.H_PURCHASE_LIST) to a local HttpServer and checks
 * how each reply ends up on screen, through the purchase tab's lockerItems and the latest toast. A
 * MainActivity and a DialogMain are launched first so that the tab exists and has finished its own
 * first load. Each get() then runs the connection on the test thread and idles the main looper so
 * that the reply's UI work runs. The server contexts cover a 302, a large EUC-KR body, an HTTP
 * error and an error code inside the JSON; the last request is made after the server has stopped.
 */
package com.mireren.onplay.common

import android.os.Looper
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.fragment.TotalFragment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** HttpsConnection's reply paths for a list request (201): a redirect it follows by hand, error statuses, no server. */
@RunWith(RobolectricTestRunner::class)
class HttpsConnectionTest {
    /**
     * The declared length is the byte count, which differs from the character count for non-ASCII
     * text.
     */
    private fun reply(x: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    @After
    fun logOut() {
        // The login fields are static on MainActivity, so they are cleared after each test to keep
        // later tests logged out.
        MainActivity.login_token = ""
        MainActivity.user_key = ""
    }

    @Test
    fun aRedirectIsFollowedAndAFailedReplyShowsTheFallback() {
        // This static field is cleared before launch so that nothing an earlier test left in it
        // carries over.
        DialogMain.context = null
        val main = AppHost.launch()
        MainActivity.login_token = AppHost.TOKEN
        MainActivity.user_key = AppHost.USER_KEY
        main.openDialog(Define.PURCHASE, "")
        // openDialog only starts an intent, and the test builds DialogMain from that intent
        // itself.
        val dialog = Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = dialog.supportFragmentManager.fragments.filterIsInstance<TotalFragment>().single()
        fun titles() = page.lockerItems.map { it.second.title }
        for (i in 0 until 100) {                 // the tab's own request to the API stand-in ends first
            // The reply comes from another thread, so the main looper is idled and the loop
            // sleeps, for up to 100 × 50 ms.
            shadowOf(Looper.getMainLooper()).idle()
            if (titles().isNotEmpty()) break
            Thread.sleep(50)
        }
        assertTrue(titles().isNotEmpty())

        // Port 0 lets the OS pick a free port, which base then reads back from the server's
        // address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // A length of -1 means the response has no body, so only the Location header leads on to
        // /list.
        server.createContext("/moved") { it.responseHeaders.add("Location", "$base/list"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/list") { reply(it, 200, """{"status":{"code":"200","message":"success"},"result":{"buy_list":[{"idx":77,"bbs_idx":777,"bbs_title":"Moved"}]}}""") }
        // HTTP 200, but with code 401 inside the JSON, whose message is what the toast shows.
        server.createContext("/refused") { reply(it, 200, """{"status":{"code":"401","message":"token refused"}}""") }
        server.createContext("/busy") { reply(it, 503, "<html>Service Unavailable</html>") }
        val longTitle = "샘플 영화 하나 ".repeat(120).trim()   // the app reads replies as EUC-KR; this one passes 1024 bytes
        server.createContext("/long") { x ->
            val bytes = """{"status":{"code":"200","message":"success"},"result":{"buy_list":[{"idx":78,"bbs_idx":778,"bbs_title":"$longTitle"}]}}""".toByteArray(charset("euc-kr"))
            x.sendResponseHeaders(200, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
        fun get(path: String) {
            // run() is called directly, so the request completes on the test thread before idle()
            // delivers its result.
            HttpsConnection(base + path, Define.GET, "", "", Define.H_PURCHASE_LIST).run()
            shadowOf(Looper.getMainLooper()).idle()
        }
        try {
            get("/moved")
            assertEquals(listOf("Moved"), titles())
            // The JSON's bbs_idx of 777 is read into a Long field.
            assertEquals(777L, page.lockerItems.single().second.bbs_idx)
            get("/long")
            assertEquals(listOf(longTitle), titles())

            get("/busy")                         // an error status: the list empties, the tab's own message shows
            assertEquals(listOf<String>(), titles())
            assertEquals("목록을 가져오지 못했습니다.", ShadowToast.getTextOfLatestToast())

            get("/refused")                      // the server's own error status: its message shows
            assertEquals("token refused", ShadowToast.getTextOfLatestToast())
        } finally {
            // The server is stopped in finally so that its port is released even when an assertion
            // fails.
            server.stop(0)
        }
        // The toast is reset so that the next assertion cannot pass on the toast left by /busy.
        ShadowToast.reset()
        get("/list")                             // nobody answers (code 101): the same
        assertEquals("목록을 가져오지 못했습니다.", ShadowToast.getTextOfLatestToast())
    }
}
