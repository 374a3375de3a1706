/*
 * Relays selected broadcasts inside the app as local broadcasts with action "receiveEvent",
 * choosing by the "method" extra. Each case copies the method name and its own extras, and any
 * other method, or none, sends nothing.
 */
package com.mireren.onplay.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class DialogMainReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        //이 부분이 리시버의 수신내용을 담당한다.
        when(intent.getStringExtra("method")){
            //다운로딩
            "downloading" -> {
                val sendIntent = Intent("receiveEvent")
                sendIntent.putExtra("method", "downloading")
                // Missing extras arrive as defaults: 0 for fileIndex, state and currentsize, and
                // false for isLogin. A listener therefore cannot tell an absent value from zero.
                sendIntent.putExtra("fileIndex", intent.getLongExtra("fileIndex", 0))
                sendIntent.putExtra("state", intent.getIntExtra("state", 0))
                sendIntent.putExtra("currentsize", intent.getLongExtra("currentsize", 0))
                LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent)
            }
            "purchaseRefresh" -> {
                val sendIntent = Intent("receiveEvent")
                sendIntent.putExtra("method", "purchaseRefresh")
                // purchaseRefresh and wishdataRefresh forward the same isLogin flag under
                // different method names.
                sendIntent.putExtra("isLogin", intent.getBooleanExtra("isLogin", false))
                LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent)
            }
            "wishdataRefresh" -> {
                val sendIntent = Intent("receiveEvent")
                sendIntent.putExtra("method", "wishdataRefresh")
                sendIntent.putExtra("isLogin", intent.getBooleanExtra("isLogin", false))
                LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent)
            }
        }
    }
}
