/*
 * Builds JavaScript call text and runs it in a WebView by loading it as a javascript: URL. The
 * call is either a fixed one chosen by a Define code, or a named function with one or two string
 * arguments.
 */
package com.mireren.onplay.script

import android.content.Context
import android.util.Log
import android.webkit.WebView

import com.mireren.onplay.common.Define

import org.json.JSONObject

/**
 * 스크립트 Request Class: calls a page function through a "javascript:" URL on the WebView's
 * thread. String arguments are passed as quoted JavaScript strings.
 */
class RequestJs(private val context: Context?, private val webView: WebView) {
    private val TAG = "RequestJs"

    fun sendToJavascript(method: Int?) {
        when (method) {
            // 로그인 정보 요청
            Define.SCRIPT_LOGIN -> call("login()")
            else -> Log.d(TAG, "알수없는 요청 : $method")
        }
    }

    fun sendToJavascript(method: String, viewIndexs: String) {
        call(method + "(" + JSONObject.quote(viewIndexs) + ")")
    }

    fun sendToJavascript(method: String, viewIndexs: String, fileIndex: String) {
        // JSONObject.quote escapes quotes and backslashes, so ("download", "10", "20") runs
        // download("10", "20").
        call(method + "(" + JSONObject.quote(viewIndexs) + ", " + JSONObject.quote(fileIndex) + ")")
    }

    private fun call(script: String) {
        Log.d(TAG, "sendToJavascript : $script")
        // post queues the load on the WebView's thread, so any thread may call these methods.
        webView.post { webView.loadUrl("javascript:$script") }
    }
}
