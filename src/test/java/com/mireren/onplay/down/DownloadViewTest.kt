/*
 * Drives the download screen under Robolectric: a link built from (id, filename, size) triples
 * opens DownloadView, the files are fetched into the download directory, and each test waits on
 * file lengths and DownloadListAdapter.download_flag before asserting. The bytes on disk are
 * checked by md5 against what served reports for the same id and size. Rows are read through the
 * RecyclerView's view holders, so the looper has to have run layout first.
 * DownloadListAdapter.download_list and DownloadView.download_list_viewmodel are static, so their
 * contents outlive any one screen until a test replaces them.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.db.DBController
import com.mireren.onplay.down.DownloadHost.link
import com.mireren.onplay.down.DownloadHost.looper
import com.mireren.onplay.down.DownloadHost.md5
import com.mireren.onplay.down.DownloadHost.openScreen
import com.mireren.onplay.down.DownloadHost.served
import com.mireren.onplay.down.DownloadHost.start
import com.mireren.onplay.down.DownloadHost.waitFor
import com.mireren.onplay.down.DownloadHost.waitPartial
import com.mireren.onplay.down.DownloadHost.wifi
import com.mireren.onplay.mvvm.down.DownloadListAdapter
import com.mireren.onplay.mvvm.down.DownloadView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadViewTest {
    /**
     * Each triple is (id, filename, byte size). The id and size go to link and served, the
     * filename is what the list and database must show, and the size is the length a finished file
     * must reach.
     */
    private val a = Triple(9002, "sample_drama_e01.mp4", 262144L)
    private val b = Triple(9003, "sample_drama_e02.mp4", 300000L)

    /**
     * Runs AppHost.resetApi after every test, so each test starts from the same AppHost state
     * whatever an earlier test changed.
     */
    @After
    fun serveAtUsualSpeed() = AppHost.resetApi()

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.download_listview)

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * then throws, so callers idle the looper before reading a row.
     */
    private fun rowButton(screen: Activity, pos: Int): View =
        list(screen).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(R.id.download_btn)

    private fun rowText(screen: Activity, pos: Int, id: Int) =
        list(screen).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(id).text.toString()

    /**
     * Advances the main looper by 50 ms so that posted work, layout and rebinds run before the
     * next lookup.
     */
    private fun frame() = looper.idleFor(Duration.ofMillis(50))

    @Test
    fun linkAddsTwoFilesStartsThemResumesAPausedOneAndKeepsADraggedOrder() {
        // start and wifi run before the screen opens, because the download begins as soon as
        // openScreen hands the link to DownloadView.
        val main = start(vm = true)
        wifi()
        val screen = openScreen(main, link(a, b), DownloadView::class.java)
        val items = DownloadListAdapter.download_list
        // The list keeps the order of the triples in the link.
        assertEquals(listOf(a.second, b.second), items.map { it.filename })

        // the first starts by itself, the second follows; its row button pauses it part way, then resumes it (Range)
        val button = rowButton(screen, 1)
        // Waits on the second file's path against its full size b.third, so the pause click lands
        // while that file is only partly written.
        waitPartial(items[1].filepath!!, b.third)
        button.performClick()
        waitFor("pause") { !DownloadListAdapter.download_flag }
        looper.idle()
        // The file holds at least one byte but fewer than 300000 after the pause, which proves the
        // pause stopped the download part way through.
        assertTrue(File(items[1].filepath!!).length() in 1 until b.third)
        rowButton(screen, 1).performClick()
        // Done only when the file has reached exactly b.third bytes and no download is running any
        // more.
        waitFor("second file") { File(items[1].filepath!!).length() == b.third && !DownloadListAdapter.download_flag }
        // The md5 must equal the served checksum for the same id and size. The resumed file would
        // differ if the continued bytes were written at the wrong offset.
        assertEquals(served(a.first, a.third), md5(File(items[0].filepath!!)))
        assertEquals(served(b.first, b.third), md5(File(items[1].filepath!!)))

        // edit mode: the second dragged above the first; done saves that order
        screen.findViewById<View>(R.id.edit_btn).performClick()
        looper.idle()
        val touch = DownloadView.itemTouchHelper!!
        // ItemTouchHelper keeps its callback in a private field, so reflection reads mCallback to
        // drive a drag without real touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touch) as ItemTouchHelper.Callback
        // Moves the view holder at position 1 onto position 0, which is the second file dragged
        // above the first.
        callback.onMove(list(screen), list(screen).findViewHolderForAdapterPosition(1)!!, list(screen).findViewHolderForAdapterPosition(0)!!)
        // The second click on the edit button leaves edit mode, and the new order is read back
        // from the database rather than from the adapter.
        screen.findViewById<View>(R.id.edit_btn).performClick()
        looper.idle()
        assertEquals(listOf(b.second, a.second), DBController.selectDownloadList().map { it.filename })

        // a file larger than the free space: refused with its toast
        openScreen(main, link(Triple(9001, "sample_movie_1.mp4", 5_000_000_000L)), DownloadView::class.java)
        assertEquals("남은 용량이 부족하여\n'sample_movie_1.mp4'은 다운로드 진행할 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPartFileIsDownloadedWholeWhenTheServerIgnoresRange() {
        val main = start(vm = true)
        wifi()
        // 100,000 bytes from a formula of the index, so the content does not repeat in short
        // blocks and a misplaced append would change the result.
        val body = ByteArray(100_000) { (it * 31 + it / 256).toByte() }
        // A 40,000-byte head of the body already sits at the target path, so the download sees a
        // partial file to continue from.
        val part = File(Common.directoryCheck(), "whole.mp4").apply { writeBytes(body.copyOf(40_000)) }
        DownloadHost.wholeBodyServer(body) { url ->
            openScreen(main, MainActivity.SCHEMA_DOWN_START + "$url&&whole.mp4&&${body.size}&&hash-whole", DownloadView::class.java)
            // Waits until the first item's downloading value turns false, which is the point where
            // the transfer has ended, successfully or not.
            waitFor("end") { DownloadListAdapter.download_list[0].downloading!!.value == false }
        }
        // The file must equal the 100,000-byte body exactly. Appending the whole response to the
        // 40,000 bytes already there would give 140,000 bytes and fail.
        assertArrayEquals(body, part.readBytes())
        looper.idle()
        assertTrue(DownloadListAdapter.download_list[0].download_complete)
    }

    @Test
    fun editModeDeletesSelectedRowsBelowTheFirstAndANewScreenShowsTheRest() {
        val main = start(vm = true)
        wifi()
        val c = Triple(9004, "sample_ani.mp4", 196608L)
        val screen = openScreen(main, link(a, b, c), DownloadView::class.java)
        val items = DownloadListAdapter.download_list
        // Waits until all three files have their full sizes and the download flag is clear, so
        // deleting cannot race a running transfer.
        waitFor("all files") { items.all { File(it.filepath!!).length() == it.filesize } && !DownloadListAdapter.download_flag }

        // frame lets the rows rebind in edit mode before they are clicked.
        screen.findViewById<View>(R.id.edit_btn).performClick(); frame()
        // Selects rows 1 and 2 and leaves row 0, so only the first file should survive.
        for (pos in 1..2) list(screen).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        screen.findViewById<View>(R.id.delete_btn).performClick()
        // The delete button only asks for confirmation, and the deletion runs when the dialog's
        // positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(Duration.ofSeconds(1))   // the removal animations too
        assertEquals(listOf(a.second), items.map { it.filename })
        // A single child means the RecyclerView itself has dropped the removed rows, not just the
        // backing list.
        assertEquals(1, list(screen).childCount)
        assertEquals(a.second, rowText(screen, 0, R.id.download_filename))
        assertEquals(listOf(a.second), DBController.selectDownloadList().map { it.filename })

        // the screen opened anew (the app started again) on the stored queue: its row shows the file's state at once
        DownloadView.download_list_viewmodel = ObservableArrayList()
        val again = Robolectric.buildActivity(DownloadView::class.java).setup().get()
        frame()
        // The status text must start with 완료 as soon as the row is drawn, without any download
        // having run on this screen.
        assertTrue(rowText(again, 0, R.id.download_status).startsWith("완료"))
    }
}
