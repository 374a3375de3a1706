/*
 * Drives the locker dialog the way a user reaches it: a bottom-bar touch on MainActivity starts
 * DialogMain, and the test builds that DialogMain from the started intent. Its TotalFragment pages
 * are then read through lockerItems and through their RecyclerView rows. addDone writes a real
 * file together with a matching fileInfo row, so each rename or delete is checked on disk, in the
 * database through selectFileList(LOCKER) and in the page's list. idle() advances the main looper
 * by 50 ms so that layout runs and view holders exist before rows are looked up by adapter
 * position.
 */
package com.mireren.onplay.dialog

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Define
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.dialog.data.LockerModel
import com.mireren.onplay.dialog.fragment.TotalFragment
import kr.co.belrator.lib.player.PlayerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** DialogMain's tabs (J10) and the locker (J11), opened as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class DialogMainTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // The static DialogMain.context is cleared before each launch so that no earlier test's
        // value carries over.
        DialogMain.context = null
        main = AppHost.launch()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))   // a frame: layout too

    /** A bottom-bar button pressed and released, as MainActivity's touch listener reads it. */
    private fun press(id: Int) {
        // Both DOWN and UP are dispatched because the touch listener acts on them; performClick
        // would not go through that listener.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            main.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    }

    private fun openLocker(): DialogMain {
        press(R.id.navi_dialog_btn)
        // The started intent is taken from MainActivity's shadow and built into a real DialogMain,
        // then idle() lets its pages lay out.
        return Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * first() is used because more than one TotalFragment can be attached, as the tab test below
     * shows.
     */
    private fun page(dialog: DialogMain) = dialog.supportFragmentManager.fragments.filterIsInstance<TotalFragment>().first()
    private fun names(page: TotalFragment) = page.lockerItems.map { it.second.fileName }
    /**
     * The row must be laid out and bound, otherwise the holder is null and the !! throws.
     */
    private fun row(page: TotalFragment, pos: Int) =
        page.drag_list_view!!.recyclerView.findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * Returns file_name for every locker row in query order, which is how the edit test sees the
     * saved priorities.
     */
    private fun stored() = main.selectFileList(Define.LOCKER).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("file_name") } }

    /** A finished download: its file in the download folder and its fileInfo row with status 3. */
    private fun addDone(hash: String, name: String, category: Int = Define.CATEGORY_MOVIE_NUM, hd: Int = 0,
                        dir: File = main.getExternalFilesDir(null)!!): File {
        // Each file's content is its hash, so the file has a non-zero length, which is stored as
        // fileSize.
        val file = File(dir.apply { mkdirs() }, name).apply { writeText(hash) }
        main.insertDownload(LockerModel().apply {
            this.hash = hash; title = name; fileName = name; realName = file.path; fileSize = file.length(); isHd = hd
            // category_number and the category string are both set from the same number.
            category_number = category; this.category = "$category"; status = Define.DOWNLOAD_COMPLETE
        })
        return file
    }

    @Test
    fun barOpensLockerPagesAndTabsSwitch() {
        addDone("h1", "movie.mp4", Define.CATEGORY_MOVIE_NUM)
        addDone("h2", "tv.mp4", Define.CATEGORY_TV_NUM)
        // The third row is only queued, so it must not appear on the locker pages.
        main.insertDownload(LockerModel().apply { hash = "h3"; fileName = "queued.mp4"; status = Define.DOWNLOAD_WAIT })
        val dialog = openLocker()
        val pager = dialog.findViewById<ViewPager>(R.id.dialog_viewpager)
        // Six pages: the total page first, then one page per category.
        assertEquals(listOf(Define.CATEGORY_TOTAL, Define.CATEGORY_MOVIE, Define.CATEGORY_TV, Define.CATEGORY_ANI, Define.CATEGORY_ADULT, Define.CATEGORY_STUDY),
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        val pages = dialog.supportFragmentManager.fragments.filterIsInstance<TotalFragment>()
        // The total page holds both finished files and the movie page holds only the movie, so the
        // pages filter by category.
        assertEquals(listOf(listOf("movie.mp4", "tv.mp4"), listOf("movie.mp4")), pages.map { names(it) })
        // The download badge counts the one queued row.
        assertEquals("1", dialog.findViewById<TextView>(R.id.dialog_badge_download).text.toString())
        assertEquals(main.getExternalFilesDir(null)!!.path, SharedPrefUtil.getSharedPreference(main, "storagePath"))   // first run

        main.openDialog(Define.SETTING, "")          // already open: the tab changes in place
        assertNull(shadowOf(main).nextStartedActivity)
        // The setup view turns visible within the same DialogMain.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_setup).visibility)
        dialog.findViewById<View>(R.id.dialog_tab2).performClick(); idle()
        // Tab 2 shows only the queued row.
        assertEquals(listOf("queued.mp4"), names(page(dialog)))
        dialog.findViewById<View>(R.id.dialog_close).performClick()
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun lockerPlaysRenamesAndDeletes() {
        val a = addDone("ha", "alpha.mp4")
        val b = addDone("hb", "beta.mp4")
        val page = page(openLocker())
        // Row 1 is beta; tapping it starts the player service with ACTION_PLAY rather than an
        // activity.
        row(page, 1).findViewById<View>(R.id.item_layout).performClick()
        val play = shadowOf(main).nextStartedService
        assertEquals("ACTION_PLAY", play.action)
        // The PlayerItem carries beta's file path, and selectPlayHash then returns beta's hash.
        assertEquals(b.path, (play.getSerializableExtra("PLAY_ITEM") as PlayerItem).videoURI)
        assertEquals("hb", main.selectPlayHash())

        // The rename opens through the row's image area first and then the slide-out edit button;
        // confirm applies it, and idle() lets the list refresh.
        fun rename(to: String) {
            row(page, 0).findViewById<View>(R.id.imageLL).performClick()
            row(page, 0).findViewById<View>(R.id.slideEdit2).performClick()
            val dlg = ShadowDialog.getLatestDialog()
            dlg.findViewById<EditText>(R.id.filename).setText(to)
            dlg.findViewById<View>(R.id.confirm).performClick(); idle()
        }
        rename("gamma.mp4")
        // The file is renamed in its own folder, and both the stored and the shown names follow
        // while the row order stays the same.
        assertTrue(File(a.parent, "gamma.mp4").exists())
        assertEquals(listOf("gamma.mp4", "beta.mp4"), stored())
        assertEquals(listOf("gamma.mp4", "beta.mp4"), names(page))

        // Delete asks first, and only confirm removes both the file and the row.
        row(page, 1).findViewById<View>(R.id.slideDel).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick(); idle()
        assertFalse(b.exists())
        assertEquals(listOf("gamma.mp4"), stored())
        assertEquals(listOf("gamma.mp4"), names(page))
    }

    @Test
    fun aRowShowsItsOwnHdBadgeAndRenameKeepsTheFileInItsFolder() {
        addDone("ha", "alpha.mp4")
        addDone("hb", "beta.mp4", hd = 1)
        // A file with no extension, inside a folder of the same name, checks that rename keeps the
        // folder part of the path.
        val clip = addDone("hc", "clip", dir = File(main.getExternalFilesDir(null), "clip"))
        val page = page(openLocker())

        // alpha goes; its row now shows beta, which is HD
        row(page, 0).findViewById<View>(R.id.slideDel).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick(); idle()
        assertEquals(listOf("beta.mp4", "clip"), names(page))
        // The rebound row shows beta's HD badge, so the badge reflects the item now bound and not
        // the deleted alpha.
        assertEquals(View.VISIBLE, row(page, 0).findViewById<View>(R.id.itemHd).visibility)

        // "clip" in the folder "clip" becomes "clip2" in that same folder
        row(page, 1).findViewById<View>(R.id.imageLL).performClick()
        row(page, 1).findViewById<View>(R.id.slideEdit2).performClick()
        val dlg = ShadowDialog.getLatestDialog()
        dlg.findViewById<EditText>(R.id.filename).setText("clip2")
        dlg.findViewById<View>(R.id.confirm).performClick(); idle()
        // clip2 is created beside where clip was, inside the clip folder.
        assertTrue(File(clip.parent, "clip2").exists())
        assertEquals(listOf("beta.mp4", "clip2"), stored())
    }

    /** Drags row [from] by its grab handle onto row [to], as a finger does. */
    private fun drag(page: TotalFragment, from: Int, to: Int) {
        val list = page.drag_list_view!!
        // Gives the centre of a view relative to the list, because touches dispatched to the list
        // use the list's own coordinates.
        fun at(v: View): FloatArray {
            val a = IntArray(2).also { v.getLocationInWindow(it) }; val b = IntArray(2).also { list.getLocationInWindow(it) }
            return floatArrayOf(a[0] - b[0] + v.width / 2f, a[1] - b[1] + v.height / 2f)
        }
        // The drag starts on the row's image view, which acts as the grab handle.
        val start = at(row(page, from).findViewById(R.id.image))
        val end = at(row(page, to))
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start[0], start[1], 0))
        for (k in 1..5) {
            // Five MOVE steps, 20 ms apart and each idled, end 20 px above the target row's
            // centre, so the drag registers as movement over time.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * k, MotionEvent.ACTION_MOVE, start[0], start[1] + (end[1] - 20 - start[1]) * k / 5, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, start[0], end[1] - 20, 0))
        // A full second lets the drop finish and the new priorities be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun editModeReordersSelectsAndDeletes() {
        val files = listOf(addDone("ha", "alpha.mp4"), addDone("hb", "beta.mp4"), addDone("hc", "gamma.mp4"))
        val dialog = openLocker()
        val page = page(dialog)
        val edit = page.view!!
        // Edit mode is entered before dragging and selecting.
        edit.findViewById<View>(R.id.editBtn).performClick(); idle()
        drag(page, 1, 0)
        assertEquals(listOf("beta.mp4", "alpha.mp4", "gamma.mp4"), stored())    // priorities saved

        row(page, 0).findViewById<View>(R.id.item_layout).performClick()        // checks the row now on top
        assertEquals("1", edit.findViewById<TextView>(R.id.tvSelectTotal).text.toString())
        // Delete removes beta, the checked row, from disk and from the database.
        edit.findViewById<View>(R.id.delBtn).performClick(); idle()
        assertFalse(files[1].exists())
        assertEquals(listOf("alpha.mp4", "gamma.mp4"), stored())

        edit.findViewById<View>(R.id.editBtn).performClick()
        // topMenuCheck selects every remaining row, so the count reads 2.
        edit.findViewById<View>(R.id.topMenuCheck).performClick()
        assertEquals("2", edit.findViewById<TextView>(R.id.tvSelectTotal).text.toString())
        edit.findViewById<View>(R.id.delBtn).performClick(); idle()
        assertEquals(listOf<String>(), stored())
        assertTrue(files.none { it.exists() })
        // With no rows left, nothing_data is shown.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.nothing_data).visibility)
    }
}
