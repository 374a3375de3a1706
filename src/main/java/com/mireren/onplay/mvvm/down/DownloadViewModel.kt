/*
 * Reports free and total external storage as one text LiveData for the download screen.
 * getCheckSpace creates the LiveData, and checkSpace fills it, so getCheckSpace must run first.
 */
package com.mireren.onplay.mvvm.down

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class DownloadViewModel(application: Application) : AndroidViewModel(application) {
    val TAG: String = "DownloadViewModel"
    var vm_space_text: MutableLiveData<String>? = null
    private val context: Context

    init {
        context = getApplication<Application>().applicationContext
    }

    fun getCheckSpace(): LiveData<String>{
        if (vm_space_text == null) {
            vm_space_text = MutableLiveData("")
        }
        return vm_space_text as MutableLiveData<String>
    }

    /**
     * Sizes are block counts times block size, turned into readable units by Formatter. For
     * example, a block size of 4096 with 250,000 free blocks gives 1,024,000,000 bytes. Assigning
     * value must happen on the main thread, as LiveData requires.
     */
    fun checkSpace() {
        val extPath = Environment.getExternalStorageDirectory()
        val stat = StatFs(extPath.path)
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount.toLong()
        val availableBlocks = stat.availableBlocks.toLong()

        val totalSize = Formatter.formatFileSize(context, totalBlocks * blockSize)
        val availableSize = Formatter.formatFileSize(context, blockSize * availableBlocks)

        val space_text = "$availableSize (남은용량) / $totalSize (전체용량)"
        Log.d(TAG, "space_text : "+space_text)
        Log.d(TAG, "vm_space_text : "+vm_space_text!!.value)
        vm_space_text!!.value = space_text
        if (availableSize.endsWith("GB")) {
            // Integer division. For example, 1,000 total blocks over 400 free blocks gives 2.
            val total = totalBlocks / availableBlocks
            // ratio of total to free blocks, compared against 2; the result is not used
            total.compareTo(2L)
        }
    }
}
