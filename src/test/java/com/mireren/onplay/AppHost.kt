/*
 * Test support shared by the Robolectric tests. It starts a stub API server once per JVM and
 * records its URL in the onplay.api.url system property. It gives the sandboxed device
 * permissions, free space and a running task, and drives the app through IntroPage to a started
 * MainActivity. launch calls startApi and prepareDevice itself, so a test needs only launch.
 * dialogIntentOf and insertSdCard are used after launch, and SdCard takes effect only in a test
 * that installs it as a shadow.
 */
package com.mireren.onplay

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import com.mireren.onplay.dialog.DialogMain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/** The host's part of a run: what a device gives the app, the API stand-in, and the launcher's start. */
object AppHost {
    /**
     * Values the tests put in the login data; WebShellTest expects MainActivity to store them
     * unchanged.
     */
    const val USER_KEY = "user-1001"
    const val TOKEN = "token-1001"

    /** The API stand-in's class from the JVM's own loader, not a sandbox's: one server that every sandbox shares. */
    private val api get() = Class.forName("stubserver.ApiServer", true, ClassLoader.getSystemClassLoader())

    /** Starts the API stand-in once per JVM and points the app (ServerConnection) at it. */
    fun startApi(): String {
        // The first call finds no property and asks for port 0. Later calls, including resetApi,
        // reuse the port from the stored URL, so a URL ending ":43121" gives 43121 and the app's
        // address stays the same.
        val port = System.getProperty("onplay.api.url")?.substringAfterLast(':')?.toInt() ?: 0
        // Reflection is needed because the class lives in another loader; the port parameter is
        // looked up as a primitive int to match the method.
        val url = api.getMethod("start", String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, System.getProperty("stub.keystore"), "onplay-stub", null, port) as String
        System.setProperty("onplay.api.url", url)
        return url
    }

    /** The API stand-in back to its data file (deletes and purchases undone), on the same port. */
    fun resetApi() {
        // Stopping first frees the port that the restart asks for again.
        api.getMethod("stop").invoke(null)
        startApi()
    }

    /** Storage permission, free space for StatFs and a task list for ActivityManager, as a device has. */
    fun prepareDevice() {
        val app: Application = RuntimeEnvironment.getApplication()
        // Granted on the shadow application, so the app's permission checks return granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        for (dir in listOf(Environment.getExternalStorageDirectory(), Environment.getDataDirectory(), app.filesDir,
                app.getExternalFilesDir(null), Environment.getRootDirectory())) {
            // Each existing directory reports 1,000,000 blocks in total, free and available.
            // getExternalFilesDir can return null, and null entries are skipped.
            if (dir != null) ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000)
        }
        val task = ActivityManager.RunningTaskInfo()
        // The single running task has MainActivity on top.
        task.topActivity = android.content.ComponentName(app, MainActivity::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
    }

    /** IntroPage by its LAUNCHER intent, its 1.5 s let pass, then the activity it starts. */
    fun launch(): MainActivity {
        startApi()
        prepareDevice()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.mireren.onplay", IntroPage::class.java.name)
        val intro = Robolectric.buildActivity(IntroPage::class.java, launcher).setup().get()
        // LaunchTest shows that MainActivity is started at 1.5 s; with a shorter wait
        // nextStartedActivity is null and the next build fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(intro).nextStartedActivity
        // MainActivity is built from the exact intent IntroPage started, so its extras reach it
        // unchanged.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs the tasks MainActivity posted while starting, so a test sees the state after them.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * A device hands DialogMain a copy of the intent taken when MainActivity starts it; this host keeps the
     * intent itself, whose extras MainActivity empties right after. Runs [link]; returns the intent DialogMain gets.
     */
    fun dialogIntentOf(link: () -> Unit): Intent {
        var started: Intent? = null
        val app = RuntimeEnvironment.getApplication()
        // Wraps the intent MainActivity already holds, or a new one for DialogMain, in a subclass.
        // That subclass copies itself the moment its extras are replaced, so the copy keeps the
        // extras as they were when DialogMain was started.
        MainActivity.dialogIntent = object : Intent(MainActivity.dialogIntent ?: Intent(app, DialogMain::class.java)) {
            override fun replaceExtras(extras: Bundle?): Intent { started = Intent(this); return super.replaceExtras(extras) }
        }
        link()
        // Throws a NullPointerException if link never made MainActivity replace the extras.
        return started!!
    }

    /** A device with an SD card: a second storage volume named [name], listed after the primary one. */
    fun insertSdCard(name: String): File {
        val volume = ShadowEnvironment.addExternalDir(name)
        // Creates the app's files folder on the new volume and points the SdCard shadow at it.
        SdCard.filesDir = File(volume, "Android/data/com.mireren.onplay/files").apply { mkdirs() }
        return volume
    }

    /** Context.getExternalFilesDirs with the SD card's folder as its second entry; a test takes it with @Config(shadows). */
    @Implements(className = "android.app.ContextImpl")
    class SdCard : ShadowContextImpl() {
        /**
         * The second entry is null until insertSdCard sets filesDir, and the value stays set for
         * later tests in the same JVM.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(getExternalFilesDir(type), filesDir)

        companion object { var filesDir: File? = null }
    }
}
