/*
 * A smoke run that launches the app through AppHost, prints which activity is running and what the
 * WebView last loaded, and saves a PNG of the whole window.
 */
package com.mireren.onplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the app run as the launcher does, its screen written to target/app-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val main = AppHost.launch()
        val web = main.findViewById<WebView>(R.id.onplay_webview)
        println("resumed activity: " + main.javaClass.name + " (resumed=" + !main.isFinishing + ")")
        println("webview url: " + shadowOf(web).lastLoadedUrl)
        val root = main.window.decorView
        // NATIVE graphics mode lets the decor view draw real pixels; createBitmap throws if the
        // window has not been given a size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        // Creates target under the test's working directory when it is missing.
        png.parentFile.mkdirs()
        // The quality value is ignored for PNG, which is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + png.path)
    }
}
