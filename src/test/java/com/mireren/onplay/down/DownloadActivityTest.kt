/*
 * Tests DownloadActivity from end to end. A download link passes through MainActivity's WebView
 * and DialogMain to this screen, whose rows fetch real files over HTTPS from the ApiServer, and
 * the files are then checked by length and md5. Downloads run on worker threads while the screen's
 * handlers post to the main looper. The tests therefore poll static state such as
 * DownloadAdapter.download_flag and file lengths with waitFor, which also idles the looper.
 * DownloadHost.start must come first in each test to clear the static list and threads an earlier
 * test left behind, and the After hook returns the server to its usual speed.
 */
package com.mireren.onplay.down

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.PathSetting
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.db.DBController
import com.mireren.onplay.down.DownloadHost.button
import kr.co.belrator.lib.player.PlayerItem
import com.mireren.onplay.down.DownloadHost.link
import com.mireren.onplay.down.DownloadHost.looper
import com.mireren.onplay.down.DownloadHost.openScreen
import com.mireren.onplay.down.DownloadHost.served
import com.mireren.onplay.down.DownloadHost.start
import com.mireren.onplay.down.DownloadHost.waitFor
import com.mireren.onplay.down.DownloadHost.waitPartial
import com.mireren.onplay.down.DownloadHost.wifi
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {
    /**
     * Each triple holds the file's idx on the server, its name and its size in bytes.
     * DownloadHost.link also uses idx for the URL path and for the record hash hash-idx.
     */
    private val a = Triple(9002, "sample_drama_e01.mp4", 262144L)
    private val b = Triple(9003, "sample_drama_e02.mp4", 300000L)

    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Builds a new row view from the adapter instead of reading a child that is already laid out,
     * so the button matches the row's current state and a click runs that position's listener.
     */
    private fun rowButton(screen: DownloadActivity, pos: Int): View {
        val list = screen.findViewById<ListView>(R.id.download_listview)
        return list.adapter.getView(pos, null, list).findViewById(R.id.download_btn)
    }

    /**
     * start() restarts the ApiServer with slower chunks and a chosen link lifetime, and this puts
     * back its default settings after each test.
     */
    @After
    fun serveAtUsualSpeed() = AppHost.resetApi()

    @Test
    fun linkAddsTwoFilesStartsThemAndResumesAPausedOne() {
        val main = start()
        wifi()
        val screen = openScreen(main, link(a, b), DownloadActivity::class.java)
        // download_list is static, so it is read from the class rather than the screen, and
        // start() reset it to empty.
        val items = DownloadActivity.download_list
        assertEquals(listOf(a.second, b.second), items.map { it.filename })

        // the first starts by itself, the second follows; the second's row button pauses it part way
        val button = rowButton(screen, 1)
        // The files download one after the other, so a partial second file means the first is
        // already complete. At 8 KB every 30 ms, the 300000-byte file needs about 37 chunks, which
        // takes more than a second and leaves time to click.
        waitPartial(items[1].filepath!!, b.third)
        button.performClick()
        // download_flag turning false means no worker thread is running after the pause.
        waitFor("pause") { !DownloadAdapter.download_flag }
        assertEquals(a.third, File(items[0].filepath!!).length())
        // A length strictly between 0 and the full size shows that the pause cut the transfer
        // midway and kept the partial file for resuming.
        assertTrue(File(items[1].filepath!!).length() in 1 until b.third)

        // the button again resumes it with Range
        rowButton(screen, 1).performClick()
        // Checking the length and the md5 also shows that the resumed bytes were appended at the
        // right offset, because restarting from zero or repeating a range would change the digest.
        waitFor("second file") { File(items[1].filepath!!).length() == b.third && !DownloadAdapter.download_flag }
        // served asks the ApiServer for the md5 of the bytes it sends for that idx and size.
        assertEquals(served(a.first, a.third), DownloadHost.md5(File(items[0].filepath!!)))
        assertEquals(served(b.first, b.third), DownloadHost.md5(File(items[1].filepath!!)))

        // a finished row's button plays its file
        rowButton(screen, 0).performClick()
        // Started services are taken from the queue until one has ACTION_PLAY, and first throws if
        // the sequence runs out without one.
        val play = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "ACTION_PLAY" }
        assertEquals(items[0].filepath, (play.getSerializableExtra("PLAY_ITEM") as PlayerItem).videoURI)

        // the same link again: refused with a toast
        openScreen(main, link(a), DownloadActivity::class.java)
        // Only a fixed fragment of the duplicate-link toast is matched, and the row count must
        // stay at 2.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("이미 리스트에 존재"))
        assertEquals(2, DownloadActivity.download_list.size)
        // Runs the tasks that the refused link posted before the test ends.
        looper.idle()
    }

    @Test
    fun selectAllRefusesDeleteWhileDownloadingAndWifiRestartsAStoppedRow() {
        val main = start()
        // wifi() is not called here, so both downloads start without a Wi-Fi network.
        val screen = openScreen(main, link(a, b), DownloadActivity::class.java)
        val items = DownloadActivity.download_list
        waitPartial(items[1].filepath!!, b.third)
        screen.findViewById<View>(R.id.all_select_btn).performClick()
        // file_select 1 marks a selected row, and select all sets it on both rows.
        assertEquals(listOf(1, 1), items.map { it.file_select })
        screen.findViewById<View>(R.id.delete_btn).performClick()
        // Delete is refused while the second file is still downloading, so the rows and the files
        // stay.
        assertEquals("다운로드 중에는 삭제할 수 없습니다.\n중지 후 삭제해주세요.", ShadowToast.getTextOfLatestToast())

        // Wi-Fi comes up (the screen's network callback) while the second runs without it: stopped, it starts again
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        rowButton(screen, 1).performClick()     // the row as shown now: select all redrew the list
        // the worker stops by itself; the main looper is left alone, since its stop message restarts the row
        repeat(4000) { if (DownloadAdapter.download_flag) Thread.sleep(5) }
        // The row is stopped part way: no worker is running and the file is shorter than 300000
        // bytes.
        assertTrue(!DownloadAdapter.download_flag && File(items[1].filepath!!).length() < b.third)
        // Only the looper idling inside waitFor delivers the stop message, which restarts the row
        // and lets it run to the end.
        waitFor("restart to the end") { File(items[1].filepath!!).length() == b.third && !DownloadAdapter.download_flag }
        assertFalse(DownloadAdapter.wifi_connection)
        assertEquals(served(b.first, b.third), DownloadHost.md5(File(items[1].filepath!!)))

        // after it, the selected rows go with their files
        val files = items.map { File(it.filepath!!) }
        // The files were collected before this click because the delete empties items. The confirm
        // dialog's positive button then removes the rows, their database records and their files.
        screen.findViewById<View>(R.id.delete_btn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(items.isEmpty() && DBController.selectDownloadList().isEmpty() && files.none { it.exists() })
    }

    @Test
    fun aPartFileIsDownloadedWholeWhenTheServerIgnoresRange() {
        val main = start()
        wifi()
        // Each byte is built from its own position, so a section written at the wrong offset would
        // not match the body.
        val body = ByteArray(100_000) { (it * 31 + it / 256).toByte() }
        // A 40000-byte part file, the first 40% of the body, is already in the download folder
        // before the link arrives, so the screen finds it and asks to resume with Range.
        val part = File(Common.directoryCheck(), "whole.mp4").apply { writeBytes(body.copyOf(40_000)) }
        // The server sends all 100000 bytes with status 200, so the screen must start over rather
        // than append, or the file would grow to 140000 bytes.
        DownloadHost.wholeBodyServer(body) { url ->
            openScreen(main, MainActivity.SCHEMA_DOWN_START + "$url&&whole.mp4&&${body.size}&&hash-whole", DownloadActivity::class.java)
            // The check is >= rather than ==, so a file that grows past the body size still ends
            // the wait and fails the byte comparison instead of timing out.
            waitFor("end") { part.length() >= body.size && !DownloadAdapter.download_flag }
        }
        assertArrayEquals(body, part.readBytes())
        // Runs the completion messages the worker posted, so download_complete is set before it is
        // read.
        looper.idle()
        assertTrue(DownloadActivity.download_list[0].download_complete)
    }

    @Test
    fun tooBigAFileIsRefusedAndThePathButtonOpensTheFolderPanel() {
        val main = start()
        // A 5000000000-byte file, about 5 GB, is more than the space left in the download folder,
        // so it is refused with a toast and no download starts.
        val screen = openScreen(main, link(Triple(9001, "sample_movie_1.mp4", 5_000_000_000L)), DownloadActivity::class.java)
        assertEquals("남은 용량이 부족하여\n'sample_movie_1.mp4'은 다운로드 진행할 수 없습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(DownloadAdapter.download_flag)

        // set_path_btn opens PathSetting; cancel closes it
        screen.findViewById<View>(R.id.set_path_btn).performClick()
        // PathSetting is built from the intent that set_path_btn started, and the cancel button
        // must finish it.
        val cancel = Robolectric.buildActivity(PathSetting::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        cancel.findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(cancel.isFinishing)

        // check stores the download folder (here over a store that has none)
        DBController.insertPath("")
        screen.findViewById<View>(R.id.set_path_btn).performClick()
        val check = Robolectric.buildActivity(PathSetting::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        check.findViewById<View>(R.id.check_btn).performClick()
        assertTrue(check.isFinishing)
        assertEquals(Common.directoryCheck(), DBController.selectPath())
        assertTrue(DBController.selectPath().isNotEmpty())
    }

    @Test
    fun notificationsFollowTheDownloadKeepTheServiceInFrontAndTheirButtonsReachDownloadThread() {
        val main = start()
        wifi()
        openScreen(main, link(a, b), DownloadActivity::class.java)
        val items = DownloadActivity.download_list
        waitPartial(items[1].filepath!!, b.third)

        // the task shows MainActivity (AppHost), so the progress is a notification whose tap opens the downloads
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val progress = nm.getNotification(DownloadThread.Downloader.DOWNLOAD_ING)
        assertTrue(shadowOf(progress.contentIntent).savedIntent.getBooleanExtra("download", false))
        // DestroyService was only asked to start, so it is built here from that intent. Its
        // onStartCommand is run so it can come to the foreground with the progress notification.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DestroyService::class.java.name }
        val service = Robolectric.buildService(DestroyService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(DownloadThread.Downloader.DOWNLOAD_ING, shadowOf(service).lastForegroundNotificationId)

        // its pause button stops DownloadThread part way; play resumes it
        button(DownloadActivity.NOTIFY_STOP)!!.send()
        // The start button's PendingIntent exists only after the paused notification has been
        // built, and FLAG_NO_CREATE returns null until then.
        waitFor("paused notification") { button(DownloadActivity.NOTIFY_START) != null }
        assertTrue(File(items[1].filepath!!).length() < b.third)
        button(DownloadActivity.NOTIFY_START)!!.send()
        waitFor("resumed") { DownloadAdapter.download_flag && nm.getNotification(DownloadThread.Downloader.DOWNLOAD_ING) != null }

        // removing the app's task cancels the progress notification and ends the service
        service.onTaskRemoved(null)
        assertNull(nm.getNotification(DownloadThread.Downloader.DOWNLOAD_ING))
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The download itself keeps running after the task is removed: the file still completes
        // and the end notification is posted.
        waitFor("end") { File(items[1].filepath!!).length() == b.third && !DownloadAdapter.download_flag }
        assertEquals(served(b.first, b.third), DownloadHost.md5(File(items[1].filepath!!)))
        val done = nm.getNotification(DownloadThread.Downloader.DOWNLOAD_END)
        // Tapping the end notification sends the locker extra instead of the download extra.
        assertTrue(shadowOf(done.contentIntent).savedIntent.getBooleanExtra("locker", false))
    }
}
