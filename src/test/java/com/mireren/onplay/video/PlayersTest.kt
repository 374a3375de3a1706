/*
 * Exercises the app's video players under Robolectric: the in-app VideoPlayerActivity, the library
 * PlayerActivity reached through PlayerIntentService, streaming through GridPlayHelper, and
 * handing playback to a Cast session. Media is faked by registering track formats with
 * ShadowMediaExtractor or media info with ShadowMediaPlayer. Each opened ActivityController is
 * added to open so teardown can destroy players still alive. Tests that set
 * MainActivity.video_flag to 1 go through openVideoPlayer, and the others follow the service to
 * PlayerActivity. swipe and doubleTap feed synthetic touch sequences and then idle the main
 * looper.
 */
package com.mireren.onplay.video

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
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
    /**
     * Controllers of players a test opened. Tests that destroy a player themselves remove it here
     * first, so teardown never destroys it a second time.
     */
    private val open = mutableListOf<ActivityController<*>>()

    @After
    fun closePlayers() {
        // players left resumed would keep their listeners on the process-wide CastContext
        open.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager.endCurrentSession(true)
        LocalServer.closeLocalServer()
        // Resets the flag that the VideoPlayerActivity tests set to 1, so the next test starts
        // from 0.
        MainActivity.video_flag = 0
    }

    // J19
    @Test
    fun videoPlayerOpensFromBelratorPlayerAndResumesPerHash() {
        val main = AppHost.launch()
        MainActivity.video_flag = 1
        val url = "http://127.0.0.1:9/vod/j19hash.mp4"
        main.belratorPlayer(url, "J19 clip", true)
        // openVideoPlayer takes the activity that the call above started, so the call has to come
        // first.
        var player = openVideoPlayer(url)
        val video = player.findViewById<VideoView>(R.id.video_player)
        assertEquals(url, shadowOf(video).videoURIString)
        assertEquals(0, video.currentPosition) // nothing stored for this hash yet: from the start

        player.findViewById<View>(R.id.video_start_pause).performClick()
        assertTrue(video.isPlaying)
        player.findViewById<View>(R.id.video_forward_10_btn).performClick()
        player.findViewById<View>(R.id.video_forward_10_btn).performClick()
        // Two +10 s clicks from 0 give 20,000 ms, and one -10 s click brings it back to 10,000.
        assertEquals(20_000, video.currentPosition)
        player.findViewById<View>(R.id.video_back_10_btn).performClick()
        assertEquals(10_000, video.currentPosition)

        // Removing the controller from open before destroying it keeps teardown from touching it
        // again.
        open.removeAt(open.size - 1).pause().stop().destroy() // leaving stores the position for the hash
        main.belratorPlayer(url, "J19 clip", true)
        player = openVideoPlayer(url)
        // The same URL opened again starts at 10,000 ms, the position stored when the first player
        // left.
        assertEquals(10_000, player.findViewById<VideoView>(R.id.video_player).currentPosition)
    }

    // J19
    @Test
    fun videoPlayerSwipesSetBrightnessAndVolumeTapsToggleControlsAndRotates() {
        // 128 is the system brightness the swipe below starts from, and the later expectation
        // counts from it as 50 %.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) // 50 %
        val main = AppHost.launch()
        MainActivity.video_flag = 1
        val url = "http://127.0.0.1:9/vod/j19swipe.mp4"
        main.belratorPlayer(url, "J19 swipe", true)
        val player = openVideoPlayer(url)
        player.findViewById<View>(R.id.video_start_pause).performClick()
        val controls = player.findViewById<View>(R.id.video_play_btn)
        val audio = player.getSystemService(AudioManager::class.java)
        // w is a Float, and h stays an Int so the divisions below use whole pixels.
        val (w, h) = player.resources.displayMetrics.let { it.widthPixels.toFloat() to it.heightPixels }
        val y = h * 0.65f

        // left half: brightness, 1 % per heightPixels / 200 px, in two steps up; the bar shows while swiping
        val light = (h / 200).toFloat()
        swipe(player, listOf(y, y - 5 * light, y - 10 * light).map { w * 0.1f to it }) {
            assertEquals(View.VISIBLE, player.findViewById<View>(R.id.light_seekbar_veiw).visibility)
        }
        assertEquals(0.60f, player.window.attributes.screenBrightness, 0.001f)
        // After the swipe has ended, the side control view is gone.
        assertEquals(View.GONE, player.findViewById<View>(R.id.side_control_view).visibility)
        // right half: volume, one step per heightPixels / (max * 2) px, in two steps up
        val vol = (h / (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2)).toFloat()
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        swipe(player, listOf(y, y - vol, y - 2 * vol).map { w * 0.9f to it }) {
            assertEquals(View.VISIBLE, player.findViewById<View>(R.id.sound_seekbar_view).visibility)
        }
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(View.VISIBLE, controls.visibility) // a swipe is no tap

        // a tap hides the controls, the next shows them
        swipe(player, listOf(w / 2 to y))
        assertEquals(View.INVISIBLE, controls.visibility)
        swipe(player, listOf(w / 2 to y))
        assertEquals(View.VISIBLE, controls.visibility)

        // rotate: landscape is asked for; once turned, the video fills the height and the button asks for portrait
        player.findViewById<View>(R.id.video_screen_btn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        // Setting the qualifier alone does not touch the activity, so the configuration change is
        // delivered through its controller.
        open.last().configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.findViewById<View>(R.id.video_player).layoutParams.height)
        assertEquals(R.drawable.video_small_icon, shadowOf(player.findViewById<ImageView>(R.id.video_screen_icon).drawable).createdFromResId)
        player.findViewById<View>(R.id.video_screen_btn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.requestedOrientation)
    }

    // J20
    @Test
    fun vlcPlayerPlaysFromBelratorPlayerWithItsControls() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20clip.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 clip", true)
        // With video_flag left at 0, the player call starts PlayerIntentService, which in turn
        // starts PlayerActivity.
        val player = followPlayerService()
        val video = player.playerFragment.videoView
        val controls = player.controllerFragment
        assertTrue(video.isPlaying)
        // The player's path is the URL handed to the main activity, whose tracks registerMedia set
        // up.
        assertEquals(url, video.vlcPlayer.path)
        assertEquals("J20 clip", controls.titleText.text.toString())

        controls.playButton.performClick()
        assertFalse(video.isPlaying)
        controls.playButton.performClick()
        assertTrue(video.isPlaying)
        player.findViewById<View>(LibR.id.player_overlay_rotate).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        // Locking shows only the unlock button, and clicking that unlocks and hides it again.
        player.findViewById<View>(LibR.id.lock_overlay_button).performClick()
        assertEquals(View.VISIBLE, controls.unlockButton.visibility)
        controls.unlockButton.performClick()
        assertEquals(View.INVISIBLE, controls.unlockButton.visibility)

        // two speed steps from 1.0, then a rate between two steps moves to the next one above it
        controls.speedButton.performClick()
        assertEquals(1.2f, video.playbackSpeed)
        controls.speedButton.performClick()
        assertEquals(1.4f, video.playbackSpeed)
        // Sets a rate that lies between two speed steps directly on the media player, bypassing
        // the button.
        video.mediaPlayer.rate = 1.3f
        controls.speedButton.performClick()
        assertEquals(1.4f, video.playbackSpeed)

        // double tap on the right half: +10 s, on the left half: -10 s
        video.seekTo(60_000)
        // x = 700 falls on the right half of the player in this test's display and x = 20 on the
        // left. Each double tap moves 10 s within a 500 ms tolerance.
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
    fun vlcPlayerCyclesAspectAndDragsSeekBrightnessAndVolume() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20drag.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 drag", true)
        val player = followPlayerService()
        val video = player.playerFragment.videoView
        val size = player.controllerFragment.sizeButton

        // each tap moves to the next mode: crop, full, then back to best fit, with its icon and text
        for ((icon, text) in listOf(LibR.drawable.ic_play_control_screen_crop to LibR.string.surface_fit_screen,
                LibR.drawable.ic_play_control_screen_full to LibR.string.surface_full,
                LibR.drawable.ic_play_control_screen_fit to LibR.string.surface_best_fit)) {
            size.performClick()
            assertEquals(icon, shadowOf(size.drawable).createdFromResId)
            assertEquals(player.getString(text), player.playerFragment.infoText.text.toString())
        }

        // a drag to the right seeks on release, 100 ms a pixel
        video.seekTo(60_000)
        idle()
        // The finger moves 100 px to the right between x = 100 and x = 200 with almost no vertical
        // change. At 100 ms a pixel that is 10,000 ms, so 60,000 becomes 70,000.
        swipe(player, listOf(100f to 300f, 110f to 301f, 200f to 301f))
        assertEquals(70_000.0, video.currentPosition.toDouble(), 500.0)
        // up on the left half: brightness, 0.015 a move from the system setting (128 of 255)
        swipe(player, listOf(60f to 300f, 61f to 270f, 61f to 260f))
        assertEquals(128 / 255f + 0.03f, player.window.attributes.screenBrightness, 0.001f)
        // up on the right half: volume, one step every fourth move
        val audio = player.getSystemService(AudioManager::class.java)
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // One down and eight upward moves on the right. At one step every fourth move, that is 2
        // volume steps.
        swipe(player, listOf(260f to 300f) + (1..8).map { 261f to 280f - 10 * it })
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The info text shows the volume label while the volume changes.
        assertTrue(player.playerFragment.infoText.text.startsWith(player.getString(LibR.string.volume)))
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
        // A user-flagged progress change to 90,000 ms is what the player stores for this title
        // when it is destroyed.
        first.controllerFragment.seekListener.onProgressChanged(first.controllerFragment.seekBar, 90_000, true)
        open.removeAt(open.size - 1).pause().stop().destroy()

        main.belratorPlayer(url, "J20 resume", true)
        val second = followPlayerService()
        // The second player holds off playing while the resume dialog is open.
        assertFalse(second.playerFragment.videoView.isPlaying)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the player 100 ms to seek and start after the dialog is answered.
        idleFor(100)
        assertTrue(second.playerFragment.videoView.isPlaying)
        // The resumed position must be within 500 ms of 89,800, near the 90,000 stored above.
        assertEquals(89_800.0, second.playerFragment.videoView.currentPosition.toDouble(), 500.0)
    }

    // J21
    @Test
    fun gridStreamingPlaysTheEngineUrlAndPollsUntilComplete() {
        val player = openGridPlayer()
        // openGridPlayer has already started the engine thread, and the helper's static
        // downloadThread is that thread.
        val thread = GridPlayHelper.downloadThread
        // Waits at most 10 s. If the thread is still alive after that, the next assertion fails
        // instead of the test hanging.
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
        // Waits 700 ms so the engine thread is known to be running when the player is closed.
        Thread.sleep(700)
        assertTrue(thread.isAlive)
        open.removeAt(open.size - 1).pause().stop().destroy()
        assertFalse(thread.isAlive)
        // A status below Complete shows that the thread ended because the player closed, not
        // because the stream finished.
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
        // Seeks to 30,000 ms before casting so the test can see the position carried over to the
        // receiver.
        video.seekTo(30_000)
        idle()

        val sessions = CastContext.getSharedInstance(player).sessionManager
        // Starting a session makes the player pause locally and load its current item on the
        // receiver.
        sessions.startSession(Intent())
        idle()
        assertFalse(video.isPlaying)
        val remote = sessions.currentCastSession!!.remoteMediaClient!!
        assertEquals("video/mp4", remote.mediaInfo!!.contentType)
        assertEquals(url, remote.mediaInfo!!.contentId)
        // The receiver starts within 500 ms of the local position.
        assertEquals(30_000.0, remote.approximateStreamPosition.toDouble(), 500.0)

        // the expanded controls open; leaving them hands playback back to the local player
        val expanded = shadowOf(player).nextStartedActivityForResult
        assertEquals(ExpandedControlsActivity::class.java.name, expanded.intent.component!!.className)
        remote.seek(45_000)
        // Returning a result from the expanded controls ends the session. Local play then
        // continues at the receiver's last position, 45,000 ms.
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
        // The video track is registered as HEVC instead of the default H.264, which is the codec
        // this test expects the receiver to refuse.
        registerMedia(url, MediaFormat.MIMETYPE_VIDEO_HEVC)
        main.belratorPlayer(url, "J22 hevc", true)
        val player = followPlayerService()

        val sessions = CastContext.getSharedInstance(player).sessionManager
        sessions.startSession(Intent())
        idle()
        assertEquals(player.getString(LibR.string.app_cast_error), ShadowToast.getTextOfLatestToast())
        // The session exists, but no media was loaded on it, and the local player keeps playing.
        assertNull(sessions.currentCastSession!!.remoteMediaClient!!.mediaInfo)
        assertTrue(player.playerFragment.videoView.isPlaying)
    }

    // J22, J23
    @Test
    fun videoPlayerCastsADownloadedFileServedOverHttpWithRange() {
        // the downloaded file is put in shared storage, beside another of the user's files
        val dir = File("/storage/emulated/0/Download")
        // Notes whether /storage existed before the test, so the finally block deletes the whole
        // tree only when the test created it.
        val madeRoot = !File("/storage").exists()
        assertTrue(dir.isDirectory || dir.mkdirs())
        val file = File(dir, "j23clip.mp4")
        // 4096 bytes whose values follow the index, so any range read back can be checked against
        // the file.
        file.writeBytes(ByteArray(4096) { it.toByte() })
        // A second file beside the Download folder, which the served folder must not expose.
        File("/storage/emulated/0/notes.txt").writeText("private")
        try {
            val main = AppHost.launch()
            MainActivity.video_flag = 1
            // The last argument is false here, unlike the URL tests, and the source is a local
            // path, not a URL.
            main.belratorPlayer(file.path, file.name, false)
            val player = openVideoPlayer(file.path)
            val video = player.findViewById<VideoView>(R.id.video_player)
            player.findViewById<View>(R.id.video_start_pause).performClick()
            player.findViewById<View>(R.id.video_forward_10_btn).performClick()
            // Clicking the view updates the bar, and the cast position below is read from that
            // bar.
            player.findViewById<View>(R.id.video_player_view).performClick() // the bar shows the position

            val sessions = CastContext.getSharedInstance(player).sessionManager
            sessions.startSession(Intent())
            val remote = sessions.currentCastSession!!.remoteMediaClient!!
            assertFalse(video.isPlaying)
            assertEquals("video/mp4", remote.mediaInfo!!.contentType)
            // The receiver starts near 10,000 ms, the position after one +10 s click.
            assertEquals(10_000.0, remote.approximateStreamPosition.toDouble(), 500.0)

            // the receiver fetches the file from this machine, by range
            val http = URL(remote.mediaInfo!!.contentId).openConnection() as HttpURLConnection
            // The content id points at the LocalServer on the loopback address, not at the file
            // path.
            assertTrue(http.url.toString().startsWith("http://127.0.0.1:"))
            http.setRequestProperty("Range", "bytes=100-199")
            // A byte range of 100-199 must come back as 206 Partial Content with exactly those 100
            // bytes. copyOfRange's end index is exclusive.
            assertEquals(206, http.responseCode)
            assertArrayEquals(file.readBytes().copyOfRange(100, 200), http.inputStream.readBytes())
            // only the file's own folder is served, not the rest of shared storage
            val other = URL(http.url, "/emulated/0/notes.txt").openConnection() as HttpURLConnection
            assertEquals(404, other.responseCode)

            // a drag on the bar while the receiver is paused moves the receiver
            player.findViewById<View>(R.id.video_start_pause).performClick()
            assertTrue(remote.isPaused)
            val bar = player.findViewById<SeekBar>(R.id.video_seek_bar)
            val drag = shadowOf(bar).onSeekBarChangeListener
            drag.onStartTrackingTouch(bar)
            bar.progress = 120_000
            drag.onStopTrackingTouch(bar)
            // The progress set between the start and stop of tracking reaches the receiver
            // exactly, as 120,000 ms.
            assertEquals(120_000L, remote.approximateStreamPosition)

            // leaving and coming back keeps one progress listener on the receiver
            val controller = open.last()
            // Two full pause, stop and resume cycles would leave extra listeners on the remote
            // client if each resume added one and no pause removed it.
            repeat(2) { controller.pause().saveInstanceState(Bundle()).stop().restart().resume() }
            // The progress listener list is a private field of the remote client, so it is read
            // through reflection.
            val listeners = remote.javaClass.getDeclaredField("progressListeners").apply { isAccessible = true }
            assertEquals(1, (listeners.get(remote) as List<*>).size)

            // the end of the session returns to local play; the state of the ended session is not asked for
            sessions.endCurrentSession(true)
            // The cycle after the session ends must not query the ended session, and local play
            // must work again afterwards.
            controller.pause().saveInstanceState(Bundle()).stop().restart().resume()
            player.findViewById<View>(R.id.video_start_pause).performClick()
            assertTrue(video.isPlaying)
            assertEquals(View.VISIBLE, video.visibility)
        } finally {
            // Deletes only what the test created, so files that were already under /storage
            // survive.
            if (madeRoot) File("/storage").deleteRecursively() else { file.delete(); File("/storage/emulated/0/notes.txt").delete() }
        }
    }

    // J22: opened while casting, with no video of its own
    @Test
    fun videoPlayerWithoutAVideoSendsNoLoadToTheReceiver() {
        val sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager
        sessions.startSession(Intent())
        // An empty Intent gives the player no video of its own while a session is already running.
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent()).setup()
        open += controller
        controller.get().findViewById<View>(R.id.video_start_pause).performClick()
        // Pressing play sends no load to the receiver and shows the toast for this case instead.
        assertNull(sessions.currentCastSession!!.remoteMediaClient!!.mediaInfo)
        assertEquals("미리보기는 크롬캐스트 기능을 지원하지 않습니다.", ShadowToast.getTextOfLatestToast())
    }

    /** Touches down at the first point, moves through the others and lifts at the last; check runs before the lift. */
    private fun swipe(activity: Activity, points: List<Pair<Float, Float>>, check: () -> Unit = {}) {
        // Every event shares down time t and is 50 ms later than the one before it. The lift comes
        // 50 ms after the last point.
        val t = SystemClock.uptimeMillis()
        for ((i, p) in points.withIndex()) {
            // The first point is the touch down and every later point is a move, dispatched
            // through the activity as a real touch would be.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * i, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, p.first, p.second, 0))
        }
        check()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * points.size, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
        idle()
    }

    private fun openGridPlayer(): PlayerActivity {
        val main = AppHost.launch()
        // The engine URL is built from this hash, and the same URL is registered as media so the
        // player can open it.
        val hash = "0123456789abcdef0123456789abcdef_1048576"
        val engineUrl = "http://127.0.0.1:9/$hash"
        registerMedia(engineUrl)
        // The streaming call gets the hash, server, filename, track and file_idx as one JSON
        // string.
        main.belratorStreamingPlayer(JSONObject().put("hash", hash).put("server", "127.0.0.1:9")
            .put("filename", "Grid clip").put("track", "").put("file_idx", "7").toString())
        val player = followPlayerService()
        // The player plays the engine URL on the server it was given, not a file path.
        assertEquals(engineUrl, player.playerFragment.videoView.vlcPlayer.path)
        assertTrue(player.playerFragment.videoView.isPlaying)
        return player
    }

    private fun doubleTap(activity: PlayerActivity, x: Float) {
        val t = SystemClock.uptimeMillis()
        // Two down/up pairs 150 ms apart at the same point, all sent straight to the activity's
        // onTouchEvent.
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
        // KEY_DURATION is in microseconds, so 600,000,000 is 600 s. That 600,000 ms end is what
        // the near-end double tap is expected to stop at.
        video.setLong(MediaFormat.KEY_DURATION, 600_000_000L)
        // The tracks are keyed by the same DataSource that the player builds from the URL, so they
        // must be registered before the player opens.
        ShadowMediaExtractor.addTrack(source, video, ByteArray(0))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), ByteArray(0))
    }

    /** Runs the service MainActivity started, as the system would, and opens the activity it starts. */
    private fun followPlayerService(): PlayerActivity {
        val app = RuntimeEnvironment.getApplication()
        // Each call consumes one started service and, further down, one started activity, so it
        // has to follow exactly one player call.
        val service = shadowOf(app).nextStartedService
        assertEquals(PlayerIntentService::class.java.name, service.component!!.className)
        // Runs onHandleIntent directly on the test thread, so the activity it starts is already
        // recorded when the next line reads it.
        Robolectric.buildIntentService(PlayerIntentService::class.java, service).create().get().onHandleIntent(service)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, started).setup()
        open += controller
        // Idles once so the video view gets its surface and the media opens before the caller
        // asserts on playback.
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
        // Both the VideoView's shadow and a MediaPlayer for the same source get a 600,000 ms
        // duration, so seeks and positions are bounded by the same length.
        shadowOf(video).setDuration(600_000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(600_000, 0))
        val media = MediaPlayer()
        media.setDataSource(source)
        media.prepare()
        // The prepared listener is called by hand with a MediaPlayer that has just been prepared,
        // because nothing else calls it on the VideoView here.
        shadowOf(video).onPreparedListener.onPrepared(media)
        return controller.get()
    }

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // J20
    @Test
    fun vlcPlayerDoubleTapNearTheEndGoesToTheEndAndClosingDropsTheCallListener() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20end.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 end", true)
        val player = followPlayerService()
        val video = player.playerFragment.videoView
        video.seekTo(595_000)
        // 595,000 plus 10,000 would go past the 600,000 ms end, so the position stops at the end.
        doubleTap(player, 700f) // +10 s with 5 s left: the end
        assertEquals(600_000.0, video.currentPosition.toDouble(), 500.0)

        open.removeAt(open.size - 1).pause().stop().destroy()
        // After destroy, the telephony manager has no events left registered for the player's
        // listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(player.telephonyManager).eventFlags)
    }

    // J20
    @Test
    fun vlcPlayerPlaysOnAfterRecreationAndItsReplayButtonNeedsNoGrid() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j20again.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J20 again", true)
        val first = followPlayerService()
        // Recreating the activity returns a new instance, which must still be playing and keep the
        // title.
        val again = open.last().recreate().get() as PlayerActivity
        idle()
        assertTrue(again !== first)
        assertTrue(again.playerFragment.videoView.isPlaying)
        assertEquals("J20 again", again.controllerFragment.titleText.text.toString())

        // the hidden replay button, for an item that came without a grid
        again.findViewById<View>(LibR.id.button2).performClick()
        assertTrue(again.playerItem.IsChangeMobile)
    }

    // J22
    @Test
    fun castSessionWhileTheResumeQuestionIsOpenKeepsTheSession() {
        val main = AppHost.launch()
        val url = "http://127.0.0.1:9/vod/j22resume.mp4"
        registerMedia(url)
        main.belratorPlayer(url, "J22 resume", true)
        val first = followPlayerService()
        // Stores 90,000 ms for the title so that the second open shows the resume question.
        first.controllerFragment.seekListener.onProgressChanged(first.controllerFragment.seekBar, 90_000, true)
        open.removeAt(open.size - 1).pause().stop().destroy()
        main.belratorPlayer(url, "J22 resume", true)
        val second = followPlayerService() // the question is open: no item yet

        val sessions = CastContext.getSharedInstance(second).sessionManager
        sessions.startSession(Intent())
        idle()
        // A session that starts while the question is open is attached to the controller fragment,
        // but no media is loaded on it yet.
        assertEquals(sessions.currentCastSession, second.controllerFragment.castSession)
        assertNull(sessions.currentCastSession!!.remoteMediaClient!!.mediaInfo)
    }
}
