/*
 * Holds helpers shared by the download tests. It starts MainActivity with static download state
 * cleared and restarts the ApiServer with slower chunks and a chosen link lifetime. It also builds
 * links in the format the portal page sends, follows a link into the download screen, polls the
 * main looper within a time limit and computes md5 checksums. The ApiServer runs outside the
 * Robolectric sandbox's class loader and is reached by reflection through the system class loader,
 * so every test uses the same server. start must be called before the other helpers in each test,
 * and AppHost.resetApi undoes what serve changes.
 */
package com.mireren.onplay.down

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebView
import androidx.databinding.ObservableArrayList
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.service.DestroyService
import com.mireren.onplay.common.service.NotificationReceiver
import com.mireren.onplay.db.DBController
import com.mireren.onplay.dialog.DialogMain
import com.mireren.onplay.mvvm.down.DownloadListAdapter
import com.mireren.onplay.mvvm.down.DownloadThreadVm
import com.mireren.onplay.mvvm.down.DownloadView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Shared steps of the download tests: a fresh start, links to the API stand-in's files, bounded waits. */
object DownloadHost {
    /**
     * This is a getter, so each use fetches the shadow of the current main looper.
     */
    val looper get() = shadowOf(Looper.getMainLooper())

    /** The API stand-in's class as AppHost reaches it (one server for every sandbox). */
    private val api get() = Class.forName("stubserver.ApiServer", true, ClassLoader.getSystemClassLoader())

    /**
     * The API stand-in again on its port, serving each 8 KB of a file after delayMs (its data file says 5) so that
     * a pause lands inside a file however slowly the main looper runs, with download links valid for linkSeconds.
     * AppHost.resetApi() undoes it.
     */
    private fun serve(delayMs: Int, linkSeconds: Int) {
        // Reuses the port AppHost already handed out, taken from the text after the last colon of
        // startApi's result (a result ending in :8443 gives 8443), so URLs built from
        // onplay.api.url still reach the server.
        val port = AppHost.startApi().substringAfterLast(':').toInt()
        val data = File.createTempFile("api-server-data", ".json")
        // Copies the bundled JSON and replaces only two numbers, using regexes that allow any
        // spacing after the colon. A key missing from the file keeps the server's default.
        data.writeText(api.getResourceAsStream("/api-server-data.json")!!.readBytes().toString(Charsets.UTF_8)
            .replace(Regex("\"chunk_delay_ms\": *\\d+"), "\"chunk_delay_ms\": $delayMs")
            .replace(Regex("\"link_seconds\": *\\d+"), "\"link_seconds\": $linkSeconds"))
        // Stops the running server before starting it again on the same port, which would
        // otherwise still be bound.
        api.getMethod("stop").invoke(null)
        // The arguments are the keystore path from the stub.keystore property, the keystore
        // password, the data file and the port, and the int parameter is looked up as a primitive
        // to match the method's signature.
        api.getMethod("start", String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, System.getProperty("stub.keystore"), "onplay-stub", data.path, port)
    }

    /** The app's start, with the process-wide download state of an earlier test's app let go. */
    fun start(vm: Boolean = false, linkSeconds: Int = 3600): MainActivity {
        DialogMain.context = null
        // downloadThread is private, so it is cleared by reflection. The null receiver works
        // because the field is static.
        DialogMain::class.java.getDeclaredField("downloadThread").apply { isAccessible = true }.set(null, null)
        // The notification objects of all three download threads are set to null, so none of them
        // is carried over from the previous test's Application.
        DownloadThread2.Downloader.mNotificationHelper = null
        DownloadThread2.Downloader.mNotificationDownProcess = null
        DownloadThread.Downloader.mNotificationHelper = null
        DownloadThread.Downloader.mNotificationDownProcess = null
        DownloadThreadVm.Downloader.mNotificationHelper = null
        DownloadThreadVm.Downloader.mNotificationDownProcess = null
        DownloadAdapter.downloadThread = null
        DownloadAdapter.download_flag = false
        // Fresh empty lists replace the static download lists, so rows from an earlier test cannot
        // appear in this one.
        DownloadActivity.download_list = ArrayList()
        DownloadListAdapter.downloadThread = null
        DownloadListAdapter.download_flag = false
        DownloadView.download_list_viewmodel = ObservableArrayList()
        DestroyService.service_flag = false
        MainActivity.dialogIntent = null
        // vm decides which download path MainActivity takes through vm_flag.
        MainActivity.vm_flag = vm
        // 30 ms per 8 KB chunk is six times the server's usual 5 ms, long enough for a pause to
        // land inside a file.
        serve(30, linkSeconds)
        val main = AppHost.launch()
        // the Realm stand-in outlives a test's device: its queue emptied, its folder on this device
        DBController.selectDownloadList().forEach { DBController.deleteDownloadList(it.filehash!!) }
        DBController.insertPath(Common.directoryCheck())
        return main
    }

    /** A Wi-Fi connection, as the download screens check before starting. */
    fun wifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets a connected TYPE_WIFI NetworkInfo as the active network. Only the NetworkInfo API
        // is changed, and no network callback is fired.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    fun url(idx: Int, name: String) = System.getProperty("onplay.api.url") + "/files/$idx/$name"

    /** A SCHEMA_DOWN_START link as the portal page sends it: url&&name&&size&&filehash, joined by ||. */
    fun link(vararg files: Triple<Int, String, Long>) = MainActivity.SCHEMA_DOWN_START +
        files.joinToString("||") { (idx, name, size) -> "${url(idx, name)}&&$name&&$size&&hash-$idx" }

    /** The page's link goes MainActivity -> DialogMain -> the download screen (D5); returns that screen. */
    fun <T : Activity> openScreen(main: MainActivity, link: String, screen: Class<T>): T {
        val web = main.findViewById<WebView>(R.id.onplay_webview)
        // The link is passed to the WebView client's shouldOverrideUrlLoading, and
        // AppHost.dialogIntentOf returns the DialogMain intent that call produces.
        val toDialog = AppHost.dialogIntentOf { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link) }
        // Removes the activity start left in MainActivity's queue, so the next read of that queue
        // does not see it.
        shadowOf(main).nextStartedActivity
        val dialog = Robolectric.buildActivity(DialogMain::class.java, toDialog).setup().get()
        val next = shadowOf(dialog).nextStartedActivity
        // require fails and prints the actual intent if DialogMain sent the link to a different
        // screen.
        require(next.component!!.className == screen.name) { next.toString() }
        return Robolectric.buildActivity(screen, next).setup().get()
    }

    /** Idles the main looper until cond holds (at most about 20 s). */
    fun waitFor(what: String, cond: () -> Boolean) {
        // 4000 rounds, each an idle followed by a 5 ms sleep, give at least 20 s of wall time, and
        // more when idling is slow.
        repeat(4000) {
            // cond is checked before the looper is idled, so a condition that already holds
            // returns without running any task.
            if (cond()) return
            looper.idle()
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits until the file has some bytes but not all of them; the progress posted before them is handled. */
    fun waitPartial(path: String, size: Long) {
        // The range 1 until size excludes both an empty file and a complete one: for a 300000-byte
        // file, only 1 to 299999 bytes end the wait.
        waitFor("part of $path") { File(path).length() in 1 until size }
        looper.idle()
    }

    /** The PendingIntent a notification button of this action holds, if one was made. */
    fun button(action: String): PendingIntent? = RuntimeEnvironment.getApplication().let { app ->
        PendingIntent.getBroadcast(app, 0, Intent(app, NotificationReceiver::class.java).setAction(action), PendingIntent.FLAG_NO_CREATE)
    }

    /**
     * Runs block with the URL of a second HTTPS server on 127.0.0.1 (the stand-in's key) that, as some servers do,
     * ignores Range and answers every request with the whole body (200), 8 KB each 5 ms like the stand-in; stops it
     * afterwards.
     */
    fun <T> wholeBodyServer(body: ByteArray, block: (String) -> T): T {
        val pass = "onplay-stub".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(File(System.getProperty("stub.keystore")), pass), pass) }
        // Port 0 lets the system choose a free port, which is read back later from server.address.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Only key managers are set. Passing null for the trust managers and the random source
        // uses the JSSE defaults.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            // Writes the body in 8192-byte slices, with a shorter last slice: 100000 bytes give
            // twelve full slices and one of 1696 bytes.
            ex.responseBody.use { out -> for (at in body.indices step 8192) { out.write(body, at, minOf(8192, body.size - at)); Thread.sleep(5) } }
        }
        server.start()
        try {
            // The handler is bound to / and answers every path, so the file name in this URL only
            // matters to the app.
            return block("https://127.0.0.1:${server.address.port}/files/whole.mp4")
        } finally {
            // stop(0) closes the server immediately, even when block has thrown.
            server.stop(0)
        }
    }

    /**
     * Reads the whole file into memory and returns the lower-case hex of its MD5.
     */
    fun md5(file: File): String = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** The md5 of the bytes the stand-in serves for file idx (the hash its download records carry). */
    fun served(idx: Int, size: Long): String = api.getDeclaredMethod("md5", java.lang.Long.TYPE, java.lang.Long.TYPE).apply { isAccessible = true }
        .invoke(null, idx.toLong(), size) as String
}
