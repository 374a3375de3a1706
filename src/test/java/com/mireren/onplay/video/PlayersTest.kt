package com.mireren.onplay.video

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import app.stream.grid.GridPlayHelper
import com.google.android.gms.cast.framework.CastContext
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.video.cast.server.LocalServer
import kr.co.belrator.lib.cast.ExpandedControlsActivity
import kr.co.belrator.lib.R as LibR
import kr.co.belrator.lib.player.PlayerActivity
import kr.co.belrator.lib.player.PlayerIntentService
import kr.co.belrator.mstreamgrid.Streaming
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val open = mutableListOf<ActivityController<*>>()

    @After
    fun closePlayers() {
        // players left resumed would keep their listeners on the process-wide CastContext
        open.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager.endCurrentSession(true)
        LocalServer.closeLocalServer()
        MainActivity.video_flag = 0
    }

    // J19
    @Test
    fun videoPlayerOpensFromBelratorPlayerAndResumesPerHash() {
        val main = AppHost.launch()
        MainActivity.video_flag = 1
        val url = "http://127.0.0.1:9/vod/j19hash.mp4"
        main.belratorPlayer(url, "J19 clip", true)
        var player = openVideoPlayer(url)
        val video = player.findViewById<VideoView>(R.id.video_player)
        assertEquals(url, shadowOf(video).videoURIString)
        assertEquals(0, video.currentPosition) // nothing stored for this hash yet: from the start

        player.findViewById<View>(R.id.video_start_pause).performClick()
        assertTrue(video.isPlaying)
        player.findViewById<View>(R.id.video_forward_10_btn).performClick()
        player.findViewById<View>(R.id.video_forward_10_btn).performClick()
        assertEquals(20_000, video.currentPosition)
        player.findViewById<View>(R.id.video_back_10_btn).performClick()
        assertEquals(10_000, video.currentPosition)

        open.removeAt(open.size - 1).pause().stop().destroy() // leaving stores the position for the hash
        main.belratorPlayer(url, "J19 clip", true)
        player = openVideoPlayer(url)
        assertEquals(10_000, player.findViewById<VideoView>(R.id.video_player).currentPosition)
    }

    // J20
    @Test
    fun vlcPlayerPlaysFromBelratorPlayerWithItsControls() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20clip.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 clip", true)
        val player = followPlayerService()
        val video = player.playerFragment.videoView
        val controls = player.controllerFragment
        assertTrue(video.isPlaying)
        assertEquals(url, video.vlcPlayer.path)
        assertEquals("J20 clip", controls.titleText.text.toString())

        controls.playButton.performClick()
        assertFalse(video.isPlaying)
        controls.playButton.performClick()
        assertTrue(video.isPlaying)
        player.findViewById<View>(LibR.id.player_overlay_rotate).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        player.findViewById<View>(LibR.id.lock_overlay_button).performClick()
        assertEquals(View.VISIBLE, controls.unlockButton.visibility)
        controls.unlockButton.performClick()
        assertEquals(View.INVISIBLE, controls.unlockButton.visibility)

        // two speed steps from 1.0, then a rate between two steps moves to the next one above it
        controls.speedButton.performClick()
        assertEquals(1.2f, video.playbackSpeed)
        controls.speedButton.performClick()
        assertEquals(1.4f, video.playbackSpeed)
        video.mediaPlayer.rate = 1.3f
        controls.speedButton.performClick()
        assertEquals(1.4f, video.playbackSpeed)

        // double tap on the right half: +10 s, on the left half: -10 s
        video.seekTo(60_000)
        doubleTap(player, 700f)
        assertEquals(70_000.0, video.currentPosition.toDouble(), 500.0)
        doubleTap(player, 20f)
        assertEquals(60_000.0, video.currentPosition.toDouble(), 500.0)

        // a ringing call pauses, the end of the call plays on (the telephony service calls the listener)
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "")
        idle()
        assertFalse(video.isPlaying)
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        idle()
        assertTrue(video.isPlaying)
    }

    // J20
    @Test
    fun vlcPlayerOffersToResumeWhereTheSameTitleWasLeft() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20resume.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 resume", true)
        val first = followPlayerService()
        assertTrue(first.playerFragment.videoView.isPlaying) // nothing saved for the title: no question
        first.controllerFragment.seekListener.onProgressChanged(first.controllerFragment.seekBar, 90_000, true)
        open.removeAt(open.size - 1).pause().stop().destroy()

        main.belratorPlayer(url, "J20 resume", true)
        val second = followPlayerService()
        assertFalse(second.playerFragment.videoView.isPlaying)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        assertTrue(second.playerFragment.videoView.isPlaying)
        assertEquals(89_800.0, second.playerFragment.videoView.currentPosition.toDouble(), 500.0)
    }

    // J21
    @Test
    fun gridStreamingPlaysTheEngineUrlAndPollsUntilComplete() {
        val player = openGridPlayer()
        val thread = GridPlayHelper.downloadThread
        thread.join(10_000)
        assertFalse(thread.isAlive)
        assertEquals(Streaming.StateCode.Complete.value(), player.gridFileInfo.mGridState.status)
        assertTrue(player.playerFragment.videoView.isPlaying)
    }

    // J21
    @Test
    fun closingTheGridPlayerStopsTheEngineThread() {
        val player = openGridPlayer()
        val thread = GridPlayHelper.downloadThread
        Thread.sleep(700)
        assertTrue(thread.isAlive)
        open.removeAt(open.size - 1).pause().stop().destroy()
        assertFalse(thread.isAlive)
        assertTrue(player.gridFileInfo.mGridState.status < Streaming.StateCode.Complete.value())
    }

    // J22
    @Test
    fun castSessionTakesThePlayingVlcItemAndHandsItBack() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j22clip.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J22 clip", true)
        val player = followPlayerService()
        val video = player.playerFragment.videoView
        video.seekTo(30_000)
        idle()

        val sessions = CastContext.getSharedInstance(player).sessionManager
        sessions.startSession(Intent())
        idle()
        assertFalse(video.isPlaying)
        val remote = sessions.currentCastSession!!.remoteMediaClient!!
        assertEquals("video/mp4", remote.mediaInfo!!.contentType)
        assertEquals(url, remote.mediaInfo!!.contentId)
        assertEquals(30_000.0, remote.approximateStreamPosition.toDouble(), 500.0)

        // the expanded controls open; leaving them hands playback back to the local player
        val expanded = shadowOf(player).nextStartedActivityForResult
        assertEquals(ExpandedControlsActivity::class.java.name, expanded.intent.component!!.className)
        remote.seek(45_000)
        shadowOf(player).receiveResult(expanded.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(sessions.currentCastSession)
        assertEquals(45_000.0, video.currentPosition.toDouble(), 500.0)
    }

    // J22
    @Test
    fun castSessionRefusesACodecTheReceiverCannotPlay() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j22hevc.mp4"
        registerMedia(url, MediaFormat.MIMETYPE_VIDEO_HEVC)
        main.belratorPlayer(url, "J22 hevc", true)
        val player = followPlayerService()

        val sessions = CastContext.getSharedInstance(player).sessionManager
        sessions.startSession(Intent())
        idle()
        assertEquals(player.getString(LibR.string.app_cast_error), ShadowToast.getTextOfLatestToast())
        assertNull(sessions.currentCastSession!!.remoteMediaClient!!.mediaInfo)
        assertTrue(player.playerFragment.videoView.isPlaying)
    }

    // J22, J23
    @Test
    fun videoPlayerCastsADownloadedFileServedOverHttpWithRange() {
        // LocalServer serves Android's storage root, /storage/; the downloaded file is put there
        val dir = File("/storage/emulated/0/Download")
        val madeRoot = !File("/storage").exists()
        assertTrue(dir.isDirectory || dir.mkdirs())
        val file = File(dir, "j23clip.mp4")
        file.writeBytes(ByteArray(4096) { it.toByte() })
        try {
            val main = AppHost.launch()
            MainActivity.video_flag = 1
            main.belratorPlayer(file.path, file.name, false)
            val player = openVideoPlayer(file.path)
            val video = player.findViewById<VideoView>(R.id.video_player)
            player.findViewById<View>(R.id.video_start_pause).performClick()
            player.findViewById<View>(R.id.video_forward_10_btn).performClick()
            player.findViewById<View>(R.id.video_player_view).performClick() // the bar shows the position

            val sessions = CastContext.getSharedInstance(player).sessionManager
            sessions.startSession(Intent())
            val remote = sessions.currentCastSession!!.remoteMediaClient!!
            assertFalse(video.isPlaying)
            assertEquals("video/mp4", remote.mediaInfo!!.contentType)
            assertEquals(10_000.0, remote.approximateStreamPosition.toDouble(), 500.0)

            // the receiver fetches the file from this machine, by range
            val http = URL(remote.mediaInfo!!.contentId).openConnection() as HttpURLConnection
            assertTrue(http.url.toString().startsWith("http://127.0.0.1:"))
            http.setRequestProperty("Range", "bytes=100-199")
            assertEquals(206, http.responseCode)
            assertArrayEquals(file.readBytes().copyOfRange(100, 200), http.inputStream.readBytes())

            // the end of the session returns to local play
            sessions.endCurrentSession(true)
            player.findViewById<View>(R.id.video_start_pause).performClick()
            assertTrue(video.isPlaying)
            assertEquals(View.VISIBLE, video.visibility)
        } finally {
            if (madeRoot) File("/storage").deleteRecursively() else file.delete()
        }
    }

    private fun openGridPlayer(): PlayerActivity {
        val main = AppHost.launch()
        val hash = "0123456789abcdef0123456789abcdef_1048576"
        val engineUrl = "http://127.0.0.1:9/$hash"
        registerMedia(engineUrl)
        main.belratorStreamingPlayer(JSONObject().put("hash", hash).put("server", "127.0.0.1:9")
            .put("filename", "Grid clip").put("track", "").put("file_idx", "7").toString())
        val player = followPlayerService()
        assertEquals(engineUrl, player.playerFragment.videoView.vlcPlayer.path)
        assertTrue(player.playerFragment.videoView.isPlaying)
        return player
    }

    private fun doubleTap(activity: PlayerActivity, x: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L,
                MotionEvent.ACTION_DOWN to 150L, MotionEvent.ACTION_UP to 200L)) {
            activity.onTouchEvent(MotionEvent.obtain(t, t + at, action, x, 400f, 0))
        }
        idle()
    }

    /** Tracks and length of a 10-minute video (H.264 unless told) with AAC sound at url, as the media framework reads them. */
    private fun registerMedia(url: String, videoMime: String = MediaFormat.MIMETYPE_VIDEO_AVC) {
        val source = DataSource.toDataSource(url)
        val video = MediaFormat.createVideoFormat(videoMime, 1280, 720)
        video.setLong(MediaFormat.KEY_DURATION, 600_000_000L)
        ShadowMediaExtractor.addTrack(source, video, ByteArray(0))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), ByteArray(0))
    }

    /** Runs the service MainActivity started, as the system would, and opens the activity it starts. */
    private fun followPlayerService(): PlayerActivity {
        val app = RuntimeEnvironment.getApplication()
        val service = shadowOf(app).nextStartedService
        assertEquals(PlayerIntentService::class.java.name, service.component!!.className)
        Robolectric.buildIntentService(PlayerIntentService::class.java, service).create().get().onHandleIntent(service)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, started).setup()
        open += controller
        idle() // the view gets its surface and the media opens
        return controller.get()
    }

    /** Opens the VideoPlayerActivity MainActivity started; its VideoView gets prepared as the media framework would. */
    private fun openVideoPlayer(source: String): VideoPlayerActivity {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup()
        open += controller
        val video = controller.get().findViewById<VideoView>(R.id.video_player)
        shadowOf(video).setDuration(600_000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(600_000, 0))
        val media = MediaPlayer()
        media.setDataSource(source)
        media.prepare()
        shadowOf(video).onPreparedListener.onPrepared(media)
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
