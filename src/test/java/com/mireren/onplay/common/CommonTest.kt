/*
 * Checks pure string rules with plain JUnit and no Android runtime: the streaming hash cut from a
 * URL, the two clock formats, the size label and the minute label. Each assertion pairs one input
 * with its exact expected text, so a change to any formatter's padding, rounding or unit steps
 * shows here first.
 */
package com.mireren.onplay.common

import kr.co.belrator.lib.player.PlayerUtils
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules of Common/Utils/PlayerUtils that rows, players and the resume store rest on (plain JUnit). */
class CommonTest {

    /** The resume key (VideoPlayerActivity) and a queued file's hash: the last path segment before ".mp4". */
    @Test
    fun streamingHashIsTheFileNameBeforeMp4() {
        assertEquals("ab12cd", Common.getStreamingHash("https://cdn.example/vod/2024/ab12cd.mp4?token=x&filename=T"))
        // The query string may itself contain ".mp4", and the expected hash is still taken from
        // the path's last segment.
        assertEquals("ab12cd", Common.getStreamingHash("https://cdn.example/v/ab12cd.mp4?f=copy.mp4"))
        // A URL with no ".mp4" segment yields the empty string, not null.
        assertEquals("", Common.getStreamingHash("https://cdn.example/live/ab12cd.m3u8"))
    }

    /** Texts of the two players' clocks and of the rows' sizes and durations. */
    @Test
    fun timeAndSizeTextsForPlayersAndRows() {
        // VideoPlayerActivity: minutes always two digits, the hour only when there is one
        assertEquals("1:02:03", Common.setPlayTimeString(3_723_000))
        assertEquals("02:05", Common.setPlayTimeString(125_000))
        // 59,999 ms is shown as 00:59, so the seconds are truncated, not rounded up.
        assertEquals("00:59", Common.setPlayTimeString(59_999))
        // VLC controls and drag seek: unpadded minutes, a sign for a backward drag
        assertEquals("1:02:03", PlayerUtils.millisToString(3_723_000))
        assertEquals("2:05", PlayerUtils.millisToString(125_000))
        assertEquals("-0:05", PlayerUtils.millisToString(-5_000))
        // row sizes: KB up to 999, MB up to 999, then GB with two decimals
        assertEquals("500 KB", Common.displaySize(512_000))
        // 1,023,999 bytes is 999.99 KB, which is shown truncated as 999.
        assertEquals("999 KB", Common.displaySize(1_023_999))
        // 1,024,000 bytes is exactly 1000 KB, past the 999 KB limit, and is labelled 1 MB although
        // it is about 0.977 of 1024 × 1024 bytes.
        assertEquals("1 MB", Common.displaySize(1_024_000))
        assertEquals("5 MB", Common.displaySize(5_242_880))
        // 1,610,612,736 = 1.5 × 1024³, which is shown with two decimals.
        assertEquals("1.50 GB", Common.displaySize(1_610_612_736))
        // locker row play time in whole minutes
        assertEquals("2분", Utils.minuteText(150))
        assertEquals("0분", Utils.minuteText(0))
    }
}
