/*
 * Runs one form-encoded HTTP request on its own thread and hands the outcome to the main thread.
 * run() opens the connection, sends the body as Base64 text, follows a 3xx reply once by hand, and
 * wraps the status code and the EUC-KR decoded body in a JSON object; if an exception is thrown,
 * the object carries an error code instead. That object is posted to a main-looper handler with
 * the protocol value as the message's what. The handler picks one of five parsers, and each pulls
 * the expected fields out of the reply and passes a JSON string to the matching setter on
 * DialogMain.context. A parser passes the raw text instead when the code is not OK or parsing
 * fails. run() clears the request fields in finally, so an instance carries one request.
 */
package com.mireren.onplay.common

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.util.Log
import com.mireren.onplay.dialog.DialogMain
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * run() does blocking network I/O, so it belongs on this worker thread through start(), because
 * Android rejects network calls made on the main thread.
 */
@Suppress("DEPRECATION")
class HttpsConnection(url: String, method: String, strData: String, contentType: String, protocol: Int) : Thread() {

    val TAG = "HttpsConnection"

    /**
     * These hold the request settings copied from the constructor. run() reads them and resets
     * them to empty or zero in finally. subCategory is only read, and a sub_category key is added
     * to replies when it is not empty.
     */
    private var url = ""
    private var method = ""
    private var strData = ""
    private var contentType = ""
    private var subCategory = ""
    private var protocol = 0

    init {
        this.url = url
        this.method = method
        this.strData = strData
        this.contentType = contentType
        this.protocol = protocol
    }

    /**
     * Every path except the content-type early return posts exactly one message to handler,
     * whether the request succeeds or throws.
     */
    override fun run() {
        super.run()
        // conn is declared outside the try so that finally can disconnect whichever connection is
        // current, including the redirect target assigned further down.
        var conn: HttpURLConnection? = null

        try {
            Log.d(TAG, "url : $url")
            Log.d(TAG, "method : $method")
            Log.d(TAG, "strData : $strData")
            val url_conn = URL(url)

            conn = url_conn.openConnection() as HttpURLConnection
            conn?.requestMethod = method
            conn?.connectTimeout = Define.HTTP_CONNECT_TIMEOUT
            conn?.readTimeout = Define.HTTP_READ_TIMEOUT
            // With automatic redirects off, a 3xx reply reaches the redirect branch below, which
            // reopens the request and sends the body again.
            conn?.instanceFollowRedirects = false
            conn?.defaultUseCaches = false

            // The ignore-case comparison also accepts "post". Only POST enables output.
            if (method == "POST" || method.equals("POST", true)) {
                Log.d(TAG, "post")
                conn?.doOutput = true
            }
            conn?.doInput = true

            // Requests with a content type set are not sent
            if (!contentType.equals("")) {
                // finally still runs here, so the fields are reset and the connection is dropped,
                // but the handler receives no message for this request.
                return
            } else {
                conn?.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                conn?.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            if (strData != "") {
                Log.d(TAG, "data send")
                val data_stream = conn!!.outputStream
                // The body is "data=" followed by Base64 of the UTF-8 bytes, URL-encoded as the
                // form content type asks. NO_WRAP keeps it on one line. For example, "ab" is sent
                // as "data=YWI%3D".
                val out_value = "data=" + URLEncoder.encode(Base64.encode(strData.toByteArray(charset("UTF-8")), Base64.NO_WRAP).toString(charset("UTF-8")), "UTF-8")
                data_stream.write(out_value.toByteArray(charset("UTF-8")))
                Log.d(TAG, "httpConnection data:$out_value")
                data_stream.flush()
                data_stream.close()
            } else {
                Log.d(TAG, "data null")
            }

            // Reading responseCode sends the request if it has not gone yet and blocks until the
            // headers arrive. A timeout here lands in the SocketTimeoutException catch.
            val response_code = conn!!.responseCode
            val response_type = conn.contentType
            val response_msg = conn.responseMessage
            val response_size = conn.contentLength

            Log.d(TAG, "응답 헤더 : $response_type")
            Log.d(TAG, "응답 사이즈 : $response_size")
            Log.d(TAG, "응답 메세지 : $response_msg")
            Log.d(TAG, "응답 Code : $response_code")

            // Despite its name, this object carries successful replies too. code holds the status
            // as text, so 200 becomes "200", and the handler methods compare it as a string.
            val return_value_for_error = JSONObject()
            return_value_for_error.put("code", "" + response_code)

            val strBuffer = StringBuffer()

            val is_input_stream: InputStream
            // connRet starts as conn, so the code written in the error branch keeps the original
            // status unless a redirect replaces the connection.
            var connRet: HttpURLConnection? = conn
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> is_input_stream = conn.inputStream
                else -> {
                    // Codes 300, 301, 302, 303, 305 and 307 are followed. Every other non-200 code
                    // reads the error stream, including 304, 306 and 2xx codes such as 204. For
                    // example, 404 yields code "404" with the server's error body as values.
                    if (response_code < 300 || response_code > 307 || response_code == 306 || response_code == 304) {
                        // an error reply without a body has no error stream: an empty body
                        is_input_stream = conn.errorStream ?: "".byteInputStream()
                    } else { // Follow the redirect manually
                        Log.d(TAG, "리다이렉트 에러발생")
                        // Location may be relative, so it is resolved against the URL that
                        // answered. With no Location header newUrl stays null and the !! below
                        // throws, and the generic catch turns that into the connection-error code.
                        val originalUrl: URL = conn.url
                        var newUrl: URL? = null
                        val location = conn.getHeaderField("Location")
                        if (location != null) {
                            Log.d(TAG, "location : $location")
                            newUrl = URL(originalUrl, location)
                        }
                        // The old connection is closed before the new one opens. conn is pointed
                        // at the new one so that finally disconnects it.
                        conn.disconnect()
                        connRet = newUrl!!.openConnection() as HttpURLConnection
                        conn = connRet
                        connRet.requestMethod = method
                        connRet.connectTimeout = Define.HTTP_CONNECT_TIMEOUT
                        connRet.readTimeout = Define.HTTP_READ_TIMEOUT
                        connRet.instanceFollowRedirects = false
                        connRet.defaultUseCaches = false

                        // The redirected request gets the same headers and body as the first
                        // attempt, and only one hop is followed. If the new reply has a status of
                        // 400 or above, inputStream throws and the generic catch reports the
                        // connection-error code.
                        connRet.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                        connRet.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        if (method == "POST" || method.equals("POST", true)) {
                            Log.d(TAG, "POST SETTING")
                            connRet.doOutput = true
                        }
                        connRet.doInput = true

                        if (strData != "") {
                            Log.d(TAG, "data send")
                            val data_stream = conn.outputStream
                            val out_value = "data=" + URLEncoder.encode(Base64.encode(strData.toByteArray(charset("UTF-8")), Base64.NO_WRAP).toString(charset("UTF-8")), "UTF-8")
                            Log.d(TAG, "redirect data:$out_value")
                            data_stream.write(out_value.toByteArray(charset("UTF-8")))
                            data_stream.flush()
                            data_stream.close()
                        } else {
                            Log.d(TAG, "data null")
                        }

                        is_input_stream = connRet.inputStream
                    }
                    // This overwrites code with the final connection's status. For non-redirect
                    // errors connRet is still conn, so the value does not change.
                    return_value_for_error.put("code", "" + connRet!!.responseCode + "")
                }
            }

            val is_stream = BufferedInputStream(is_input_stream)

            // The whole body is decoded as EUC-KR at once, so nothing is lost where reads end.
            val buf = is_stream.readBytes()
            val size = buf.size
            // The trim predicate strips spaces and control characters at both ends, so
            // "\r\n{...}\n" becomes "{...}".
            strBuffer.append(buf.toString(charset("euc-kr")).trim { it <= ' ' })

            Log.d(TAG, "return_value size : $size")

            if (!subCategory.equals("")) {
                return_value_for_error.put("sub_category", subCategory)
            }
            Log.d(TAG, "return_value : $strBuffer")

            // values holds the body text. The handler reads it back with getString after the
            // message object is turned into text.
            return_value_for_error.put("values", strBuffer)

            // obtainMessage takes a pooled Message, and what carries protocol, which selects the
            // parser in handleMessage. The message is sent before finally resets protocol to 0, so
            // the reset does not change it.
            val msg = handler.obtainMessage()
            msg.what = this.protocol
            msg.obj = return_value_for_error
            handler.sendMessage(msg)

        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            Log.d(TAG, "SocketTimeoutException : $e")
            val return_value_for_SocketTimeoutException = JSONObject()
            try {
                return_value_for_SocketTimeoutException.put("code", Define.H_CONTECTED_ERR)

                if (!subCategory.equals("")) {
                    return_value_for_SocketTimeoutException.put("sub_category", subCategory)
                }

            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

            val msgTime = handler.obtainMessage()
            msgTime.what = this.protocol
            msgTime.obj = return_value_for_SocketTimeoutException
            handler.sendMessage(msgTime)
        } catch (e: ConnectException) {
            e.printStackTrace()
            Log.d(TAG, "ConnectException : $e")
            val return_value_for_OptionErr = JSONObject()
            try {
                return_value_for_OptionErr.put("code", Define.H_CONTECTED_ERR)

                if (!subCategory.equals("")) {
                    return_value_for_OptionErr.put("sub_category", subCategory)
                }
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

            val msgOpt = handler.obtainMessage()
            msgOpt.what = this.protocol
            msgOpt.obj = return_value_for_OptionErr
            handler.sendMessage(msgOpt)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "Exception : $e")
            val return_value_for_ErrEx = JSONObject()
            try {
                return_value_for_ErrEx.put("code", Define.H_CONTECTED_ERR)

                if (!subCategory.equals("")) {
                    return_value_for_ErrEx.put("sub_category", subCategory)
                }

            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

            val msgEx = handler.obtainMessage()
            msgEx.what = this.protocol
            msgEx.obj = return_value_for_ErrEx
            handler.sendMessage(msgEx)
        } finally {
            this.url = ""
            this.contentType = ""
            this.method = ""
            this.strData = ""
            this.protocol = 0
            conn?.disconnect()
            Log.d(TAG, "HTTPSCONNECT FINALLY")
        }
    }
    /**
     * The handler is bound to the main looper, so the parsers and the DialogMain setters run on
     * the UI thread while run() stays on this worker thread. Returning true marks each message
     * handled, and a what value that matches none of the five constants is dropped.
     */
    val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {

        override fun handleMessage(msg: Message): Boolean {

            when (msg.what) {
                Define.H_WISH_LIST -> getWishList(msg.obj.toString())
                Define.H_WISH_DEL -> getWishDel(msg.obj.toString())
                Define.H_PURCHASE_LIST -> getPurchaseList(msg.obj.toString())
                Define.H_PURCHASE_DEL -> getPurchaseDel(msg.obj.toString())
                Define.H_DOWNLOAD_REQUEST -> getDownloadList(msg.obj.toString())
            }

            return true
        }
    })


    /**
     * Unlike the other parsers, every field here is optional. The top-level message is copied
     * first, and when download is absent, status.message overwrites it. For example, values
     * {"status":{"message":"none"}} gives {"code":"200","message":"none"}. Non-OK codes and any
     * parse error forward the original text.
     */
    private fun getDownloadList(data: String) {
        try {
            val json = JSONObject(data)
            val return_value = JSONObject()
            val code = json.getString("code")
            Log.d(TAG, "code: $code")
            Log.d(TAG, "data : $json")

            if(code == Define.HTTP_OK) {
                val values = json.getString("values")
                Log.d(TAG, "values: $values")
                val jsonValues = JSONObject(values)
                return_value.put("code", code)

                if (jsonValues.has("message")) {
                    return_value.put("message", jsonValues.getString("message"))
                }
                if (jsonValues.has("download")) {
                    return_value.put("download", jsonValues.getString("download"))
                } else {
                    Log.d(TAG, "Download No Data")
                    if (jsonValues.has("status")) {
                        val jsonStatus = JSONObject(jsonValues.getString("status"))
                        Log.d(TAG, "jsonStatus$jsonStatus")
                        if (jsonStatus.has("message")) {
                            return_value.put("message", jsonStatus.getString("message"))
                        }
                    }
                }

                // The result is delivered only when DialogMain.context is not null, and the
                // context is cast to DialogMain.
                if(DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setDownloadList(return_value.toString())
                }

            } else {
                if(DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setDownloadList(data)
                }
            }

        } catch (e: Exception) {
            if(DialogMain.context != null) {
                (DialogMain.context as DialogMain).setDownloadList(data)
            }
        }
    }

    /**
     * This parser requires values.status.message and values.result.buy_list. A missing key or a
     * non-object throws JSONException, and the catch forwards the raw text instead. buy_list is
     * read with getString, so an array arrives as its JSON text.
     */
    private fun getPurchaseList(data: String) {
        try {
            val json = JSONObject(data)
            val return_value = JSONObject()
            val code = json.getString("code")
            Log.d(TAG, "code: $code")
            Log.d(TAG, "data : $json")

            if (code == Define.HTTP_OK) {
                val values = json.getString("values")
                Log.d(TAG, "values: $values")
                val values_jobj = JSONObject(values)
                val status = values_jobj.getString("status")
                Log.d(TAG, "status: $status")
                val status_jobj = JSONObject(status)
                val message = status_jobj.getString("message")
                val result = values_jobj.getString("result")
                Log.d(TAG, "result: $result")
                val result_jobj = JSONObject(result)
                val buy_list = result_jobj.getString("buy_list")
                Log.d(TAG, "buy_list: $buy_list")

                return_value.put("message", message)
                return_value.put("code", code)
                return_value.put("buy_list", buy_list)

                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setPurchaseList(return_value.toString())
                }
            } else {
                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setPurchaseList(data)
                }
            }
        } catch (e: Exception) {
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setPurchaseList(data)
            }
        }
    }

    /**
     * This parser has the same shape as getPurchaseList but requires result.deleted_rows, and it
     * copies message, code and deleted_rows into the reply for setPurchaseDel.
     */
    private fun getPurchaseDel(data: String) {
        Log.d(TAG, "getPurchaseDel")
        try {
            val json = JSONObject(data)
            val return_value = JSONObject()
            val code = json.getString("code")
            Log.d(TAG, "code: $code")
            Log.d(TAG, "data : $json")

            if (code == Define.HTTP_OK) {
                val values = json.getString("values")
                Log.d(TAG, "values: $values")

                val values_jobj = JSONObject(values)
                val status = values_jobj.getString("status")
                Log.d(TAG, "status: $status")
                val status_jobj = JSONObject(status)
                val message = status_jobj.getString("message")
                val result = values_jobj.getString("result")
                Log.d(TAG, "result: $result")
                val result_jobj = JSONObject(result)
                val deleted_rows = result_jobj.getString("deleted_rows")
                Log.d(TAG, "deleted_rows: $deleted_rows")

                return_value.put("message", message)
                return_value.put("code", code)
                return_value.put("deleted_rows", deleted_rows)

                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setPurchaseDel(return_value.toString())
                }
            } else {
                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setPurchaseDel(data)
                }
            }
        } catch (e: Exception) {
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setPurchaseDel(data)
            }
        }
    }

    /**
     * This parser requires values.status.message and values.result.wish_list, and any missing key
     * sends the untouched reply text to setWishList through the catch.
     */
    private fun getWishList(data: String) {
        Log.d(TAG, "getWishList")
        try {
            val json = JSONObject(data)
            val return_value = JSONObject()
            val code = json.getString("code")
            Log.d(TAG, "code: $code")
            Log.d(TAG, "data : $json")

            if (code == Define.HTTP_OK) {
                val values = json.getString("values")
                Log.d(TAG, "values: $values")
                val values_jobj = JSONObject(values)
                val status = values_jobj.getString("status")
                Log.d(TAG, "status: $status")
                val status_jobj = JSONObject(status)
                val message = status_jobj.getString("message")
                val result = values_jobj.getString("result")
                Log.d(TAG, "result: $result")
                val result_jobj = JSONObject(result)
                val wish_list = result_jobj.getString("wish_list")
                Log.d(TAG, "wish_list: $wish_list")

                return_value.put("message", message)
                return_value.put("code", code)
                return_value.put("wish_list", wish_list)

                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setWishList(return_value.toString())
                }
            } else {
                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setWishList(data)
                }
            }
        } catch (e: Exception) {
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setWishList(data)
            }
        }
    }

    /**
     * This parser reads result.deleted_rows under the same key name as the purchase delete, and it
     * hands the trimmed reply, or the raw text on any failure, to setWishDel.
     */
    private fun getWishDel(data: String) {
        Log.d(TAG, "getWishDel")
        try {
            val json = JSONObject(data)
            val return_value = JSONObject()
            val code = json.getString("code")
            Log.d(TAG, "code: $code")
            Log.d(TAG, "data : $json")

            if (code == Define.HTTP_OK) {
                val values = json.getString("values")
                Log.d(TAG, "values: $values")
                val values_jobj = JSONObject(values)
                val status = values_jobj.getString("status")
                Log.d(TAG, "status: $status")
                val status_jobj = JSONObject(status)
                val message = status_jobj.getString("message")
                val result = values_jobj.getString("result")
                Log.d(TAG, "result: $result")
                val result_jobj = JSONObject(result)
                val delete_rows = result_jobj.getString("deleted_rows")
                Log.d(TAG, "delete_rows: $delete_rows")

                return_value.put("message", message)
                return_value.put("code", code)
                return_value.put("deleted_rows", delete_rows)

                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setWishDel(return_value.toString())
                }
            } else {
                if (DialogMain.context != null) {
                    (DialogMain.context as DialogMain).setWishDel(data)
                }
            }
        } catch (e: Exception) {
            if (DialogMain.context != null) {
                (DialogMain.context as DialogMain).setWishDel(data)
            }
        }

    }

}
