/*
 * Handles a storage radio choice in DialogMain by updating the storage label and free-space text
 * views. It records the choice and its files directory in shared preferences, then closes the
 * dialog after a short delay. storageBtn1 selects internal storage ("0", first directory); any
 * other checked id selects external storage ("1", second directory).
 */
package com.mireren.onplay.dialog

import android.app.Dialog
import android.os.Handler
import android.util.Log
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mireren.onplay.R
import com.mireren.onplay.common.SharedPrefUtil
import com.mireren.onplay.common.Utils

class StorageRadioListener(private val dialogMain: DialogMain, private val dialog: Dialog) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // The array holds one entry per storage volume. Index 0 is the primary volume, and the
        // else branch needs a second entry at index 1.
        val path = ContextCompat.getExternalFilesDirs(
            dialogMain.applicationContext,
            null
        )
        if (checkedId == R.id.storageBtn1) {
            val tv = dialogMain.findViewById<TextView>(R.id.setupStorage)
            tv.text = dialogMain.resources.getString(R.string.internal_storage)
            SharedPrefUtil.putSharedPreference(dialogMain.applicationContext,"setupStorage","0")
            SharedPrefUtil.putSharedPreference(dialogMain.applicationContext,"storagePath",path[0].absolutePath)
            Log.d(dialogMain.TAG,"내부저장소:" + path[0].absolutePath)

            Log.d(dialogMain.TAG,"Utils.checkInternalAvailableMemory() : " + Utils.checkInternalAvailableMemory())
            // The memory string is split on spaces. A value such as "12.5 GB" puts "12.5" in
            // setupStorageSize and "GB" in setupStorageSize2, so the string must contain a space
            // for index 1 to exist.
            dialogMain.findViewById<TextView>(R.id.setupStorageSize).text = Utils.checkInternalAvailableMemory().split(" ")[0]
            dialogMain.findViewById<TextView>(R.id.setupStorageSize2).text = Utils.checkInternalAvailableMemory().split(" ")[1]
        } else {
            val tv = dialogMain.findViewById<TextView>(R.id.setupStorage)
            tv.text = dialogMain.resources.getString(R.string.external_storage)
            SharedPrefUtil.putSharedPreference(dialogMain.applicationContext,"setupStorage","1")
            SharedPrefUtil.putSharedPreference(dialogMain.applicationContext,"storagePath",path[1].absolutePath)
            Log.d(dialogMain.TAG,"SD카드:" + path[1].absolutePath)

            Log.d(dialogMain.TAG,"Utils.checkExternalAvailableMemory() : " + Utils.checkExternalAvailableMemory())
            dialogMain.findViewById<TextView>(R.id.setupStorageSize).text = Utils.checkExternalAvailableMemory().split(" ")[0]
            dialogMain.findViewById<TextView>(R.id.setupStorageSize2).text = Utils.checkExternalAvailableMemory().split(" ")[1]
        }
        //200ms 후 다이얼로그 닫기
        Handler().postDelayed({
            dialog.dismiss();
        }, 200L)
    }
}
