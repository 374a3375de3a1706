/*
 * Checks IntroPage's delay. Launched as the launcher does, it starts nothing within 1.4 s; by 1.5
 * s it has started MainActivity and is finishing itself.
 */
package com.mireren.onplay

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun introOpensMainAfterItsDelayAndFinishes() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.mireren.onplay", IntroPage::class.java.name)
        val intro = Robolectric.buildActivity(IntroPage::class.java, launcher).setup().get()
        // idleFor moves the paused main looper's clock forward and runs only the tasks due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        assertNull(shadowOf(intro).peekNextStartedActivity())
        // These last 100 ms place the delay after 1400 ms and no later than 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(intro.isFinishing)
    }
}
