/*
 * Runs VideoPlayerActivity through repeated open and stop cycles on one URL and checks where each
 * new open starts. open asks MainActivity to start the player and builds the activity from the
 * intent that call started. It then gives the VideoView and ShadowMediaPlayer a 600 000 ms length
 * and fires the prepared callback by hand, so each open reaches a playable state. After each
 * pause().stop().destroy(), the next open is expected to resume where the last one stopped, unless
 * that stop fell in the last 10 s.
 */
package com.mireren.onplay.video

import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** VideoPlayerActivity's resume store (DBController VideoInfo): one position per hash, the last 10 s count as seen. */
@RunWith(RobolectricTestRunner::class)
class VideoResumeTest {
    /**
     * video_flag is static, so without this reset it would carry into later tests.
     */
    @After
    fun reset() { MainActivity.video_flag = 0 }

    /** The player MainActivity starts for url, its 10-minute video prepared as the media framework would. */
    private fun open(main: MainActivity, url: String): ActivityController<VideoPlayerActivity> {
        main.belratorPlayer(url, "clip", true)
        val c = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        val video = c.get().findViewById<VideoView>(R.id.video_player)
        shadowOf(video).setDuration(600_000)
        // Registers a 600 000 ms length with no preparation delay for this URL, so setDataSource
        // and prepare on the next line can succeed under ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        val media = MediaPlayer().apply { setDataSource(url); prepare() }
        // The shadow VideoView does not prepare media itself, so the test fires the prepared
        // callback by hand.
        shadowOf(video).onPreparedListener.onPrepared(media)
        return c
    }

    private fun video(c: ActivityController<VideoPlayerActivity>) = c.get().findViewById<VideoView>(R.id.video_player)

    @Test
    fun aLaterStopReplacesTheStoredPositionAndTheLastTenSecondsStartOver() {
        val main = AppHost.launch()
        MainActivity.video_flag = 1
        val url = "http://127.0.0.1:9/vod/resume42.mp4"
        var player = open(main, url)
        player.get().findViewById<View>(R.id.video_start_pause).performClick()
        // Starting from 0, two 10 s skips give 20 000 ms, the position the next open must resume
        // at.
        repeat(2) { player.get().findViewById<View>(R.id.video_forward_10_btn).performClick() }
        player.pause().stop().destroy()

        player = open(main, url)
        assertEquals(20_000, video(player).currentPosition)
        video(player).seekTo(591_000)            // 591 + 10 >= 600: seen to the end
        player.pause().stop().destroy()

        player = open(main, url)
        assertEquals(0, video(player).currentPosition)
        video(player).seekTo(589_000)            // just before the last 10 s: kept
        player.pause().stop().destroy()
        player = open(main, url)
        assertEquals(589_000, video(player).currentPosition)
        player.pause().stop().destroy()
    }
}
