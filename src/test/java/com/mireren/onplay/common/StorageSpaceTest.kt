package com.mireren.onplay.common

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The free-space checks that let a download start or resume (download screens, locker/download tabs). */
@RunWith(RobolectricTestRunner::class)
class StorageSpaceTest {
    private val block = ShadowStatFs.BLOCK_SIZE.toLong()

    @Test
    fun aPartialFileNeedsOnlyItsRestAndTheInternalChoiceReadsInternalSpace() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10)
        val free = 10 * block
        val part = File(RuntimeEnvironment.getApplication().filesDir, "part.mp4")
        part.delete()
        assertEquals(listOf(true, false), listOf(free, free + 1).map { Common.checkSpace(part.path, it) })
        part.writeBytes(ByteArray(1000))    // a paused download: only the bytes still missing must fit
        assertEquals(listOf(true, false), listOf(free + 1000, free + 1001).map { Common.checkSpace(part.path, it) })

        // the tabs' check: storage "0" (internal) measures the data partition
        val app = RuntimeEnvironment.getApplication()
        SharedPrefUtil.putSharedPreference(app, "setupStorage", "0")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20)
        assertEquals(listOf(true, false), listOf(20 * block, 20 * block + 1).map { Utils.checkSpace(app, it) })
    }
}
