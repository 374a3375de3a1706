/*
 * Builds and starts the app's server requests. getData picks a branch based on login state. With a
 * token and user key, it builds a JSON object holding both plus any request-specific fields and
 * starts an HttpsConnection tagged with the request code: list requests are sent as GET with
 * Base64 JSON in the query string, while download and delete requests are sent as POST with a JSON
 * body. While DialogMain.login_flag is set, list requests only raise flags on DialogMain.
 * Otherwise the user sees a toast and the dialog is closed.
 */
package com.mireren.onplay.common

import android.util.Base64
import android.util.Log
import android.widget.LinearLayout
import android.widget.Toast

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.dialog.DialogMain

import java.net.URLEncoder
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class ServerConnection {
    companion object {
        var TAG = "ServerConnection"
            private set
        var homeUrl = ""
            private set
        var downloadUrl = ""
            private set
        var purchaseListUrl = ""
            private set
        var purchaseDelUrl = ""
            private set
        var wishListUrl = ""
            private set
        var wishDelUrl = ""
            private set

        init {
            // The base URL comes from the "onplay.api.url" system property, with a default. Every
            // endpoint is derived from it once, when the companion first initialises, so setting
            // the property after that has no effect.
            homeUrl = System.getProperty("onplay.api.url", "https://m.service-host.example")
            downloadUrl = "$homeUrl/ajax.php/down/down_action_app/android_app"
            purchaseListUrl = "$homeUrl/app.php/app/buy_list/android"
            purchaseDelUrl = "$homeUrl/app.php/app/buy_delete/android"
            wishListUrl = "$homeUrl/app.php/app/wish_list/android"
            wishDelUrl = "$homeUrl/app.php/app/wish_delete/android"
        }

        /**
         * type is one of the Define H_ codes. The meaning of data depends on it: a JSON object
         * string for H_DOWNLOAD_REQUEST, raw text for the delete requests, and unused for the list
         * requests. An unmatched type in the logged-in branch sends nothing.
         */
        fun getData(type: Int, data: String) {
            when {
                // Both values must be non-empty. An empty string for either one counts as not
                // logged in.
                MainActivity.login_token != "" && MainActivity.user_key != "" -> //  로그인 value map 있음  -> 서버통신
                    when (type) {
                        Define.H_DOWNLOAD_REQUEST -> {
                            try {
                                // If data is not JSON or lacks any of the three keys, JSONObject
                                // or getString throws JSONException. The catch only prints it, so
                                // no request starts.
                                val jObj_data = JSONObject(data)
                                val bbs_idx = jObj_data.getString(Define.JSON_BBS_IDX)
                                val file_idx = jObj_data.getString(Define.JSON_FILE_IDX)
                                val payType= jObj_data.getString(Define.JSON_PAYTYPE)
                                val param = JSONObject()
                                param.put(Define.JSON_LOGIN_TOKEN,MainActivity.login_token)
                                param.put(Define.JSON_USER_KEY,MainActivity.user_key)
                                param.put(Define.JSON_BBS_IDX, bbs_idx)
                                param.put(Define.JSON_FILE_IDX, file_idx)
                                param.put(Define.JSON_PAYTYPE, payType)

                                // This local data shadows the parameter, so from here on it is the
                                // outgoing body.
                                val data = param.toString()

                                Log.d(TAG, "data: bbs_idx=$bbs_idx file_idx=$file_idx payType=$payType")

                                HttpsConnection(downloadUrl, Define.POST,data,"",Define.H_DOWNLOAD_REQUEST).start()
                            }catch (e: JSONException){ e.printStackTrace() }
                        }

                        Define.H_PURCHASE_LIST -> {
                            try {
                                val param = JSONObject()
                                param.put(Define.JSON_LOGIN_TOKEN,MainActivity.login_token)
                                param.put(Define.JSON_USER_KEY,MainActivity.user_key)

                                val data = param.toString()
                                // NO_WRAP keeps the Base64 output on one line. URLEncoder then
                                // escapes the '+', '/' and '=' characters that Base64 can produce;
                                // for example, "ab+/=" becomes "ab%2B%2F%3D".
                                val encode_data = Base64.encode(data.toByteArray(Charset.forName("UTF-8")),Base64.NO_WRAP)

                                // The page and size are fixed at 1 and 100, e.g.
                                // ".../buy_list/android?data=<URL-encoded base64>&page=1&size=100".
                                val purchase_url = purchaseListUrl + "?data=" + URLEncoder.encode(String(encode_data), "UTF-8") +"&page=" + 1 +"&size=" + 100

                                Log.d(TAG, "purchase_list_url: $purchaseListUrl")

                                HttpsConnection(purchase_url, Define.GET,"","",Define.H_PURCHASE_LIST).start()
                            }catch (e: JSONException){ e.printStackTrace() }
                        }

                        Define.H_PURCHASE_DEL -> {// 구매자료 삭제
                            try {
                                val param = JSONObject()
                                param.put(Define.JSON_LOGIN_TOKEN,MainActivity.login_token)
                                param.put(Define.JSON_USER_KEY,MainActivity.user_key)
                                // The caller's text is stored unparsed as a single string under
                                // "idxs", so whatever format the caller uses reaches the server
                                // unchanged.
                                param.put(Define.JSON_IDXS,data)

                                val data = param.toString()

                                Log.d(TAG, "purchaseDelUrl: $purchaseDelUrl")

                                HttpsConnection(purchaseDelUrl,Define.POST,data,"",Define.H_PURCHASE_DEL).start()
                            }catch (e: JSONException){ e.printStackTrace() }
                        }

                        Define.H_WISH_LIST -> {// 위시자료 리스트
                            try {
                                val param = JSONObject()
                                param.put(Define.JSON_LOGIN_TOKEN,MainActivity.login_token)
                                param.put(Define.JSON_USER_KEY,MainActivity.user_key)

                                val data = param.toString()

                                val encode_data = Base64.encode(data.toByteArray(Charset.forName("UTF-8")),Base64.NO_WRAP)
                                // This builds the query the same way as the purchase list, with
                                // the same fixed page 1 and size 100.
                                val wish_url = wishListUrl + "?data=" + URLEncoder.encode(String(encode_data), "UTF-8") +"&page=" + 1 +"&size=" + 100

                                Log.d(TAG, "wish_list_url: $wishListUrl")

                                HttpsConnection(wish_url, Define.GET,"","",Define.H_WISH_LIST).start()
                            }catch (e: JSONException){ e.printStackTrace() }
                        }

                        Define.H_WISH_DEL -> { // 위시자료 삭제
                            try {
                                val param = JSONObject()
                                param.put(Define.JSON_LOGIN_TOKEN,MainActivity.login_token)
                                param.put(Define.JSON_USER_KEY,MainActivity.user_key)
                                param.put(Define.JSON_IDXS,data)

                                val data = param.toString()

                                Log.d(TAG, "wish_del_url: $wishDelUrl")

                                HttpsConnection(wishDelUrl,Define.POST,data,"",Define.H_WISH_DEL).start()
                            }catch (e: JSONException){ e.printStackTrace() }
                        }
                    }

                // This branch is reached only when the token or user key is empty. Here only the
                // two list requests are remembered, as flags; download and delete requests are
                // dropped without any message.
                DialogMain.login_flag ->  {
                    Log.d(TAG,"로그인대기")
                    when(type)
                    {
                        Define.H_PURCHASE_LIST -> {
                            Log.d(TAG,"로그인후 구매자료 요청")
                            DialogMain.purchaselist_flag = true
                        }
                        Define.H_WISH_LIST -> {
                            Log.d(TAG,"로그인후 찜한자료 요청")
                            DialogMain.wishlist_flag = true
                        }
                    }
                }

                else -> {
                    Log.d(TAG,"로그인 요청")
                    // DialogMain.context must be a DialogMain instance for the cast below.
                    // performClick runs the dialog_close listener as though the user had tapped
                    // it.
                    val toast = Toast.makeText(DialogMain.context, "로그인이 필요합니다.", Toast.LENGTH_LONG)
                    toast.show()
                    (DialogMain.context as DialogMain).findViewById<LinearLayout>(R.id.dialog_close).performClick()
                }
            }
        }
    }
}
