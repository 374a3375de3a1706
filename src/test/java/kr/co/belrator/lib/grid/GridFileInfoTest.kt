/*
 * Feeds GridFileInfo hand-written engine replies and checks what they leave in its mGridState and
 * getters. JUnit builds a new test instance, and so a new GridFileInfo, for each test. State
 * carried between calls is therefore checked only inside one test: parseDownInfo merges each reply
 * into the same mGridState, and parseStartDown keeps earlier URLs when a reply lacks them.
 */
package kr.co.belrator.lib.grid

import android.content.ContextWrapper
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The grid engine's replies read into GridState (StreamingThread polls, GridPlayHelper starts); Robolectric for the log. */
@RunWith(RobolectricTestRunner::class)
class GridFileInfoTest {
    /**
     * The base context is null, so any Context call other than getCacheDir would fail; getCacheDir
     * points at java.io.tmpdir so the test can build the expected local path.
     */
    private val info = GridFileInfo(object : ContextWrapper(null) {
        override fun getCacheDir() = File(System.getProperty("java.io.tmpdir"))
    })

    @Test
    fun engineInfoFillsGridStateAndAShortInfoKeepsTheRest() {
        info.parseDownInfo("""{"state":2,"current_file_size":10,"speed":3,"remain_time":9,"server_count":4,"server_speed":5,
            "server_receive_size":3145728,"peer_count":6,"peer_speed":7,"peer_receive_size":1048576,"current_play_position":524288,
            "current_rev_position":1048576,"gethash":true,"getpeers":false,"getcrc":true,"getplcount":8}""")
        // Worked numbers for the toString check: progress is 1048576 / (1048576 + 3145728) = 0.25,
        // shown as 25; server 3145728 and peer 1048576 bytes become 12 and 4 units of 262144;
        // positions 524288 and 1048576 become 2 and 4.
        val s = info.mGridState
        assertEquals(listOf(2, 3, 4, 5, 6, 7, 8), listOf(s.status, s.speed, s.serverCount, s.serverSpeed, s.peerCount, s.peerSpeed, s.plCount))
        assertEquals(listOf(3145728L, 1048576L, 524288L, 1048576L), listOf(s.serverReceiveSize, s.peerReceiveSize, s.rangeStart, s.rangeEnd))
        assertEquals(listOf(true, false, true), listOf(s.hasHash, s.hasPeers, s.hasCrc))
        // progress = peer bytes / (peer + server bytes); offsets in 256 KiB units
        assertEquals("2,25,3 s:4(12)5, p:6(4)7, \n(2, 4)2, h:true,p:false,c:true,8", s.toString())

        // an info cut short still brings the state (the thread stops at 3); what it lacks stays
        info.parseDownInfo("""{"state":3}""")
        assertEquals(3, s.status)
        assertEquals(3145728L, s.serverReceiveSize)
    }

    @Test
    fun startReplyGivesItsCodeAndUrls() {
        // An empty reply gives -100 and an unparsable one -99; a JSON reply gives its err value.
        assertEquals(-100, info.parseStartDown(""))
        assertEquals(-99, info.parseStartDown("{not json"))
        assertEquals(0, info.parseStartDown("""{"err":0,"url":"http://127.0.0.1:9/h_1","subtitle":"http://127.0.0.1:9/h.srt"}"""))
        assertEquals("http://127.0.0.1:9/h_1", info.mGridState.videoUrl)
        assertEquals("http://127.0.0.1:9/h.srt", info.mGridState.subtitleUrl)
        // This reply has no url or subtitle, so only startCode changes and the earlier videoUrl
        // stays.
        assertEquals(-3, info.parseStartDown("""{"err":-3}"""))
        assertEquals(-3, info.mGridState.startCode)
        assertEquals("http://127.0.0.1:9/h_1", info.mGridState.videoUrl)
    }

    @Test
    fun gridInfoFromJsonSaysItWasReadAndKeepsOneLocalPath() {
        val json = JSONObject().put("site", "onplay").put("index", "7").put("server", "127.0.0.1:9").put("serverfilename", "h_1")
            .put("hash", "h").put("filesize", 1048576).put("user_name", "u").put("user_pwd", "p").put("user_params", "")
            .put("track", "").put("tracklocalfilename", "").put("title", "Grid clip")
        assertTrue(info.setJson(json.toString()))
        info.setLocalFilename("Grid clip")
        // the engine's JSON asks for the path twice over a play (both variants): the same each time
        val path = File(System.getProperty("java.io.tmpdir"), "Grid clip").path
        assertEquals(path, info.localFilename)
        assertEquals(path, JSONObject(info.makeGridJson()).getString("localfilename"))
    }

    @Test
    fun encodedInfoWithoutVersionIsReadAndItsPasswordStaysOutOfTheLog() {
        val data = JSONObject().put("server", "127.0.0.1:9").put("serverfilename", "h_1").put("user_pwd", "pw-j21").put("filesize", "1048576")
        val encoded = Base64.encodeToString(JSONObject().put("data", data).toString().toByteArray(), Base64.NO_WRAP)
        assertTrue(info.setParseEncodeJson(encoded, "")) // no room key: the data is plain
        // version is absent and reads as 0; filesize arrives as a string and reads as a Long.
        assertEquals(listOf(0, 1048576L, "pw-j21"), listOf(info.version, info.fileSize, info.userPassword))
        // ShadowLog holds the android.util.Log calls made during the test, so none of their
        // messages may contain the password.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("pw-j21") })
    }
}
