/*
 * Dismisses the dialog passed in at construction; the clicked view, possibly null, is ignored.
 */
package com.mireren.onplay.dialog.fragment

import android.app.Dialog
import android.view.View

/** 삭제 다이얼로그를 닫는 클릭 리스너  */
internal class DeleteDialogDismissListener(private val dlg: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dlg.dismiss()
    }
}
