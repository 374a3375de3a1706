/*
 * Checks how RequestJs passes values from the app to a page function in a WebView: the URL it
 * loads must be a "javascript:" call whose arguments, wrapped in brackets, parse as a JSON array
 * of the same strings. Values are chosen to contain quotes, backslashes, a newline, a closing
 * script tag and non-ASCII text.
 */
package com.mireren.onplay.script

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** App -> page calls (J8): every value reaches the page function as one string literal, whatever it holds. */
@RunWith(RobolectricTestRunner::class)
class RequestJsTest {
    @Test
    fun eachValueIsOneQuotedStringArgument() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The WebView is set as the activity's content so that it is attached to a window when
        // RequestJs loads into it.
        val web = WebView(host).also { host.setContentView(it) }   // attached, as the portal's WebView is
        val js = RequestJs(null, web)
        // Mixes double and single quotes, a backslash, a newline, a closing script tag and Hangul.
        // Any of these would end or break a naively quoted argument.
        val page = "buy\"); alert('x'); (\"\\\n</script>한글"
        fun args(method: String): List<Any> {
            // Idles the main looper first, because the call's loadUrl is only seen once posted
            // work has run.
            shadowOf(Looper.getMainLooper()).idle()
            val url = shadowOf(web).lastLoadedUrl
            assertTrue(url, url.startsWith("javascript:$method(") && url.endsWith(")"))
            // Strips the call's prefix and closing parenthesis and parses the rest as a JSON
            // array. A value that escaped its quotes would either fail to parse or give the wrong
            // number of elements.
            val list = JSONArray("[" + url.removePrefix("javascript:$method(").removeSuffix(")") + "]")
            return (0 until list.length()).map { list.get(it) }
        }
        js.sendToJavascript("error", page)
        assertEquals(listOf<Any>(page), args("error"))
        // The first value contains "," in the middle, so bad quoting would split it into two extra
        // arguments and the list would have more than two entries.
        js.sendToJavascript("download", "10\",\"11", "20'")
        assertEquals(listOf<Any>("10\",\"11", "20'"), args("download"))
    }
}
