/*
 * Holds the state of one download row: plain fields carry the file's name, size, URL, path and
 * hash, and five LiveData values drive the row's view. Each LiveData getter creates its backing
 * MutableLiveData on first read, starting at 0, false or an empty string, and then returns that
 * same object. Because the backing fields are public vars, code can also assign them directly.
 */
package com.mireren.onplay.mvvm.down

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class DownloadItemViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG: String = "DownloadItemViewModel"
    /**
     * Stays null until a getter or other code fills it. If it is later replaced, observers of the
     * earlier object stop seeing updates.
     */
    var file_select: MutableLiveData<Int>? = null
    var percent: MutableLiveData<Int>? = null
    var status_text: MutableLiveData<String>? = null
    var status_btn: MutableLiveData<Int>? = null
    var downloading: MutableLiveData<Boolean>? = null

    var filename: String? = ""
    var filesize: Long? = 0
    var download_complete: Boolean = false
    var download_url: String? = ""
    var filepath: String? = ""
    var filehash: String? = ""

    var status_btn_: Int? = 0
    var status_text_: String? = ""

    /**
     * The getter logs on every read, so each binding that observes it writes a log line.
     */
    val itemSelect: LiveData<Int> get() {
        Log.d(TAG, "getItemSelect()")
        if (file_select == null) {
            file_select = MutableLiveData(0)
        }
        return file_select as MutableLiveData<Int>
    }

    val percentLiveData: LiveData<Int> get() {
        Log.d(TAG, "getPercent()")
        if (percent == null) {
            percent = MutableLiveData(0)
        }
        return percent as MutableLiveData<Int>
    }

    val downloadingLiveData: LiveData<Boolean> get() {
        Log.d(TAG, "getDownloading()")
        if (downloading == null) {
            downloading = MutableLiveData(false)
        }
        return downloading as MutableLiveData<Boolean>
    }

    val statusTextLiveData: LiveData<String> get() {
        Log.d(TAG, "getStatus_text()")
        if (status_text == null) {
            status_text = MutableLiveData("")
        }
        return status_text as MutableLiveData<String>
    }

    val statusBtnLiveData: LiveData<Int> get() {
        Log.d(TAG, "getStatus_btn()")
        if (status_btn == null) {
            status_btn = MutableLiveData(0)
        }
        return status_btn as MutableLiveData<Int>
    }

}
