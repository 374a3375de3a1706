/*
 * Whichever alert button is pressed, clears DialogMain's shared lteAllowed flag and dismisses the
 * dialog.
 */
package com.mireren.onplay.dialog

import android.content.DialogInterface

object WifiAlertClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //wifi -> lte 중지
        DialogMain.lteAllowed = false
        dialog.dismiss()
    }
}
