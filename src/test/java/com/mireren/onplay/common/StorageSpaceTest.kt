/*
 * Checks Common.checkSpace, Utils.checkSpace and Utils.moveFile against the free space that
 * ShadowStatFs reports for chosen paths. registerStats fixes the total, free and available blocks
 * for each path, so every limit is an exact block count times BLOCK_SIZE, and each check probes
 * one byte on either side of it.
 */
package com.mireren.onplay.common

import android.os.Environment
import com.mireren.onplay.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The free-space checks that let a download start or resume (download screens, locker/download tabs). */
@RunWith(RobolectricTestRunner::class)
class StorageSpaceTest {
    /**
     * Bytes per block in ShadowStatFs; every free-space figure below is a block count times this.
     */
    private val block = ShadowStatFs.BLOCK_SIZE.toLong()

    @Test
    fun aPartialFileNeedsOnlyItsRestAndTheInternalChoiceReadsInternalSpace() {
        // Registers 100 blocks in all on external storage, 10 of them free and 10 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10)
        val free = 10 * block
        val part = File(RuntimeEnvironment.getApplication().filesDir, "part.mp4")
        part.delete()
        // The file does not exist yet, so its whole size must fit: 10 blocks passes and one byte
        // more fails.
        assertEquals(listOf(true, false), listOf(free, free + 1).map { Common.checkSpace(part.path, it) })
        part.writeBytes(ByteArray(1000))    // a paused download: only the bytes still missing must fit
        // With 1000 bytes already written, the limit rises by exactly 1000, so free + 1000 passes
        // and free + 1001 fails.
        assertEquals(listOf(true, false), listOf(free + 1000, free + 1001).map { Common.checkSpace(part.path, it) })

        // the tabs' check: storage "0" (internal) measures the data partition
        val app = RuntimeEnvironment.getApplication()
        // Utils.checkSpace picks its partition from the setupStorage preference, and the data
        // partition here has 20 free blocks.
        SharedPrefUtil.putSharedPreference(app, "setupStorage", "0")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20)
        assertEquals(listOf(true, false), listOf(20 * block, 20 * block + 1).map { Utils.checkSpace(app, it) })
    }

    @Test
    @Config(shadows = [AppHost.SdCard::class])
    fun aCopyToTheSdCardMeasuresTheCardNotInternalStorage() {
        AppHost.insertSdCard("1C3D-5E7F")
        AppHost.launch()
        // Internal storage has no free blocks, so a copy that measured internal space would be
        // refused.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0)   // internal storage full, the card has room
        val movie = File(RuntimeEnvironment.getApplication().filesDir, "movie.mp4").apply { writeBytes(ByteArray(5000)) }
        val onCard = File(AppHost.SdCard.filesDir, "movie.mp4")
        // moveFile returns the target path on success, and the full 5000 bytes arrive on the card.
        assertEquals(onCard.path, Utils.moveFile(movie.path, onCard.path))
        assertEquals(5000L, onCard.length())
    }
}
