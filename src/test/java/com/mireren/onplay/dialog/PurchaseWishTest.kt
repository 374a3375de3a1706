/*
 * Covers DialogMain's purchase and wish tabs, whose lists come from the server. Each test logs in
 * by calling the web view's JavaScript bridge with the payload the page would send, then opens a
 * tab through MainActivity.openDialog and builds DialogMain from the started intent. Replies
 * arrive on an HTTP thread, so await() alternates idling the main looper with short sleeps until
 * the observed value matches. setUp clears the static login fields and calls AppHost.resetApi()
 * before every launch so that each test starts logged out with the same lists, since some tests
 * delete items on the server.
 */
package com.mireren.onplay.dialog

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.ServerConnection
import com.mireren.onplay.dialog.fragment.TotalFragment
import com.mireren.onplay.script.ResponseJs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseWishTest {
    private lateinit var main: MainActivity
    private val movie = "샘플 영화 하나"
    private val drama = "샘플 드라마 1-2화"
    private val ani = "샘플 애니메이션"
    private val lecture = "샘플 강의"

    @Before
    fun setUp() {
        DialogMain.context = null
        MainActivity.login_token = ""
        MainActivity.user_key = ""
        AppHost.resetApi()
        main = AppHost.launch()
    }

    /**
     * Builds the user JSON, Base64-encodes it with NO_WRAP, and passes it as encode_data under the
     * "login" action, as the page does.
     */
    private fun login(token: String = AppHost.TOKEN, key: String = AppHost.USER_KEY) {
        val web = main.findViewById<WebView>(R.id.onplay_webview)
        val js = shadowOf(web).getJavascriptInterface("OnPlay_Android") as ResponseJs
        val user = """{"login_token":"$token","user_key":"$key"}"""
        js.Data("login", """{"encode_data":"${Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP)}"}""")
        // idle() runs whatever the bridge call queued on the main looper before the tab is opened.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(tab: Int): DialogMain {
        main.openDialog(tab, "")
        return Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * single() holds because these tabs attach exactly one TotalFragment.
     */
    private fun page(dialog: DialogMain) = dialog.supportFragmentManager.fragments.filterIsInstance<TotalFragment>().single()

    private fun titles(dialog: DialogMain) = page(dialog).lockerItems.map { it.second.title }

    /** Lets the HTTP thread's reply reach the main looper; asserts once it matches or time is up. */
    private fun <T> await(expected: T, actual: () -> T) {
        // Up to 100 rounds of 50 ms, about five seconds; the final assertEquals reports the last
        // value if it never matched.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (actual() == expected) break
            Thread.sleep(50)
        }
        assertEquals(expected, actual())
    }

    private fun row(dialog: DialogMain, pos: Int) =
        page(dialog).drag_list_view!!.recyclerView.findViewHolderForAdapterPosition(pos)!!.itemView

    /** fileInfo rows, queued (tab 2) or already done (tab 1). */
    private fun downloadRows() = listOf(Define.DOWNLOAD, Define.LOCKER).map { main.selectFileList(it) }
        .flatMap { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun purchaseListComesFromTheServer() {
        login()
        val dialog = open(Define.PURCHASE)
        await(listOf(movie, drama, ani)) { titles(dialog) }
        assertEquals(listOf(12L, 15L, 20L), page(dialog).lockerItems.map { it.second.log_idx })
        // The third item's remaining-time text is the expired label.
        assertEquals("기간만료", page(dialog).lockerItems[2].second.disRemainTime)
        assertEquals("3", page(dialog).tvTotal!!.text.toString())
    }

    @Test
    fun deletingTwoSelectedPurchasesRemovesThemOnTheServer() {
        login()
        val dialog = open(Define.PURCHASE)
        await(listOf(movie, drama, ani)) { titles(dialog) }
        val page = page(dialog)
        // Edit mode shows the check boxes, and idle() lets the rows rebind before they are
        // clicked.
        page.editBtn!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(dialog, 0).findViewById<View>(R.id.itemCheck).performClick()
        row(dialog, 1).findViewById<View>(R.id.itemCheck).performClick()
        page.delBtn!!.performClick()
        // Only the unchecked third item remains once the server confirms the delete, and the count
        // text follows.
        await(listOf(ani)) { titles(dialog) }
        assertEquals("1", page.tvTotal!!.text.toString())
    }

    @Test
    fun listsAndDeletesReachTheServerWhenTheTokensBase64HasAPlus() {
        login("token-1003~", "user-1003")   // the Base64 of its request JSON carries a '+'
        val dialog = open(Define.PURCHASE)
        // This user's purchase list holds only the lecture.
        await(listOf(lecture)) { titles(dialog) }
        dialog.findViewById<View>(R.id.dialog_tab4).performClick()
        await(listOf(drama, movie)) { titles(dialog) }
        page(dialog).editBtn!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(dialog, 0).findViewById<View>(R.id.itemCheck).performClick()
        // Deleting row 0, the drama, leaves only the movie.
        page(dialog).delBtn!!.performClick()
        await(listOf(movie)) { titles(dialog) }
    }

    @Test
    fun pullToRefreshFetchesTheWishListAgain() {
        login()
        val dialog = open(Define.WISH)
        await(listOf(lecture, ani)) { titles(dialog) }
        val before = page(dialog).lockerItems.map { it.second }
        val swipe = page(dialog).swipe_refresh_layout!!
        val t = SystemClock.uptimeMillis()
        // A pull from y 10 to 800 goes far past the trigger distance, so the release starts
        // refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // the layout calls its listener when the spinner's view animation ends, which Robolectric never reports
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(0, page(dialog).count)   // cleared, asked again
        // Only items missing from the earlier snapshot are counted, so the check proves new items
        // arrived and the old list was not simply kept.
        await(listOf(lecture, ani)) { page(dialog).lockerItems.map { it.second }.filter { it !in before }.map { it.title } }
        assertTrue(!swipe.isRefreshing)   // stopped by the reply, before RefreshDoneRunnable's 3 s
    }

    @Test
    fun downloadingAPurchaseFetchesItsFiles() {
        login()
        val dialog = open(Define.PURCHASE)
        await(listOf(movie, drama, ani)) { titles(dialog) }
        row(dialog, 1).findViewById<View>(R.id.imageLL).performClick()   // 드라마: two files
        // The file ids are sorted, since the order in which the rows are written is not fixed.
        await(listOf(9002L, 9003L)) { downloadRows().map { it.getLong("file_idx") }.sorted() }
        // Each download URL lies under homeUrl + "/files/".
        assertTrue(downloadRows().all { it.getString("down_url").startsWith(ServerConnection.homeUrl + "/files/") })
        // The page's currentTab argument switches to DOWNLOAD once the files are queued.
        await(Define.DOWNLOAD) { page(dialog).arguments!!.getInt("currentTab") }
        await(listOf(3, 3)) { downloadRows().map { it.getInt("status") } }   // both files arrive, one after the other
    }

    @Test
    fun buyingAWishItemAsksFirstThenDownloadsIt() {
        login()
        val dialog = open(Define.WISH)
        await(listOf(lecture, ani)) { titles(dialog) }
        // Tapping a wish row opens an AlertDialog, and only its positive button goes on to buy and
        // download.
        row(dialog, 0).findViewById<View>(R.id.imageLL).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await(listOf(9005L)) { downloadRows().map { it.getLong("file_idx") } }
        // The stored file name comes from the server's reply for that item.
        assertEquals("sample_lecture.mp4", downloadRows()[0].getString("file_name"))
        await(listOf(3)) { downloadRows().map { it.getInt("status") } }
    }

    @Test
    fun withoutLoginTheListAsksForLoginAndCloses() {
        // setUp left login_token empty, so the tab refuses to load.
        val dialog = open(Define.PURCHASE)
        assertEquals("로그인이 필요합니다.", ShadowToast.getTextOfLatestToast())
        // The dialog finishes itself after showing the toast.
        assertTrue(dialog.isFinishing)
    }
}
