/*
 * Exercises MainActivity's fileInfo queries through a launched MainActivity: rows are written with
 * insertDownload and read back through selectFileList, getFileCheck, the count methods and the
 * new-file counter. The first test's hashes and names contain single and double quotes, so every
 * query that embeds them as text is covered. The second test uses DBController's separate
 * download-list store.
 */
package com.mireren.onplay.db

import com.mireren.onplay.AppHost
import com.mireren.onplay.common.Define
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.dialog.data.LockerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's fileInfo queries that the locker, the download tab, duplicate refusal and the badges rest on; the download screens' queue store. */
@RunWith(RobolectricTestRunner::class)
class FileInfoQueriesTest {

    @Test
    fun namesWithQuotesSurviveAndRowsCountByStatus() {
        DialogMain.context = null
        val main = AppHost.launch()
        // Builds a row with only the fields these queries read; status decides which lists and
        // counts the row joins.
        fun row(hash: String, name: String, status: Int) = main.insertDownload(LockerModel().apply {
            this.hash = hash; title = name; fileName = "$name.mp4"; realName = "/d/$name.mp4"; category = "11000"; this.status = status
        })
        row("q'1", "Tom's \"Diner\"", Define.DOWNLOAD_COMPLETE)
        row("w2", "wait", Define.DOWNLOAD_WAIT)
        // Status 1 is given as a bare number, and getDownloadingCount below counts exactly this
        // row.
        row("r3", "running", 1)
        fun locker() = main.selectFileList(Define.LOCKER).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

        // quotes in a title, a file name or a hash are stored, renamed, found and deleted as they are
        assertEquals("Tom's \"Diner\"", locker().single().getString("title"))
        // The rename looks the row up by a hash that itself contains a quote.
        main.updateFileName("q'1", "/d/It's.mp4", "It's.mp4")
        assertEquals(listOf("It's.mp4", "/d/It's.mp4"), locker().single().let { listOf(it.getString("file_name"), it.getString("real_name")) })

        // type 0 any row, 1 done, 2 queued: DialogMain refuses a 221 file already there (type 0)
        assertEquals(listOf(1, 1, 0), (0..2).map { main.getFileCheck(it, "q'1") })
        assertEquals(listOf(1, 0, 1), (0..2).map { main.getFileCheck(it, "w2") })
        assertEquals(0, main.getFileCheck(0, "x"))
        // download badge: status below 3; downloading: status 1
        assertEquals(2, main.getDownloadCount())
        assertEquals(1, main.getDownloadingCount())

        // Deleting by the quoted hash removes the only finished row, which leaves the locker list
        // empty.
        main.setDeleteItem("q'1")
        assertEquals(0, locker().size)

        // locker badge: new files add up, 0 resets
        assertEquals(0, main.getNewFileCount())
        // The running total is returned: 0 + 3 = 3, then 3 + 2 = 5, and passing 0 resets it rather
        // than adding.
        assertEquals(3, main.setNewFileUpdate(3))
        assertEquals(5, main.setNewFileUpdate(2))
        main.setNewFileUpdate(0)
        assertEquals(0, main.getNewFileCount())
    }

    @Test
    fun aQueueEntryIsStoredAndItsDeleteReportsSuccess() {
        AppHost.launch()
        val item = DownloadObject().apply { filehash = "f1"; filename = "a.mp4"; filepath = "/d/a.mp4"; filesize = 10L }
        // Insert and delete both report success as a boolean; the select afterwards confirms the
        // row is really gone.
        assertTrue(DBController.insertDownloadList(item))
        assertTrue(DBController.deleteDownloadList("f1"))
        assertTrue(DBController.selectDownloadList().none { it.filehash == "f1" })
    }
}
