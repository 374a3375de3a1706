/*
 * Tests the settings panel of DialogMain and the DialogLock PIN pad under Robolectric, and reads
 * the results back from the default SharedPreferences. Each test launches MainActivity through
 * AppHost and takes the activity intent it started. It then builds DialogMain or DialogLock from
 * that intent, so the started-activity queue must be read in the order the app fills it. setUp
 * clears DialogMain's static context and lteAllowed, because those fields belong to the process
 * and would otherwise carry over from one test to the next. Dialogs are found with
 * ShadowDialog.getLatestDialog, and the main looper is advanced with idle when a click posts work.
 */
package com.mireren.onplay.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mireren.onplay.AppHost
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.Common
import com.mireren.onplay.common.Define
import com.mireren.onplay.dialog.data.LockerModel
import com.mireren.onplay.dialog.fragment.TotalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The settings tab (J14) and the lock PIN (J15). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is a getter, not a stored value, so each use fetches the default preferences of the
     * current Application again, and Robolectric makes a new Application for each test.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // DialogMain keeps these values in static fields. Resetting them keeps one test's dialog
        // or mobile-data choice out of the next, and mobileDataAlertNoKeepsTheDownloadWaiting
        // relies on lteAllowed starting at false.
        DialogMain.context = null
        DialogMain.lteAllowed = false
    }

    /**
     * Runs the main-looper tasks that fall due within the next 300 ms of fake clock time, so work
     * that a click posts with a short delay has run before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** PIN keys pressed on the pad; returns the lit state of the four dots. */
    private fun keys(lock: DialogLock, pin: String): List<Int> {
        // Each character c clicks the view whose id is named passc, and that id is looked up by
        // name at run time. A character with no such id gives id 0, and findViewById returns null
        // for it.
        pin.forEach { lock.findViewById<View>(lock.resources.getIdentifier("pass$it", "id", lock.packageName)).performClick() }
        // For the dots sPass0 to sPass3, reads the drawable resource id that Robolectric records
        // as each drawable's source. Callers compare this list with R.drawable ids, for example
        // four num_disable entries once an entry has been cleared.
        return (0..3).map { shadowOf(lock.findViewById<ImageView>(lock.resources.getIdentifier("sPass$it", "id", lock.packageName)).drawable).createdFromResId }
    }

    @Test
    fun settingsWritePrefsStorageAndLock() {
        prefs.edit().putString("setupStorage", "1").putString("storagePath", "/storage/sdcard1/onplay").commit()   // SD card chosen before
        val main = AppHost.launch()
        // Sends a DOWN event and then an UP event at (1,1) to navi_up_btn, not performClick. The
        // next started activity is then expected to be DialogMain with its setup panel visible.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            main.findViewById<View>(R.id.navi_up_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        // nextStartedActivity removes the intent that MainActivity just started from the queue.
        // DialogMain is built from that intent, so it sees the extras MainActivity put there.
        val dialog = Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_setup).visibility)

        // Clicks each switch once. None of them has a saved value at the start, and each must end
        // up stored as the string "1".
        for (id in listOf(R.id.setupPlayer, R.id.setupVideoFirst, R.id.setupDownloadNotify, R.id.setupWifiAlert))
            dialog.findViewById<View>(id).performClick()
        assertEquals(listOf("1", "1", "1", "1"), listOf("setupPlayer", "setupVideoFirst", "setupDownloadNotify", "setupWifiAlert").map { prefs.getString(it, null) })

        // storage: this device has no SD card now, so only the internal folder can be chosen
        dialog.findViewById<View>(R.id.setupStorageLayout).performClick()
        // The storage chooser is a Dialog, not an Activity, so it is found as the latest dialog
        // shown.
        val storage = ShadowDialog.getLatestDialog()
        assertFalse(storage.findViewById<View>(R.id.storageBtn2).isEnabled)
        storage.findViewById<View>(R.id.storageBtn1).performClick(); idle()
        // Choosing internal storage stores setupStorage 0 and the path of
        // getExternalFilesDir(null), and this replaces the SD card path saved at the start.
        assertEquals(listOf("0", main.getExternalFilesDir(null)!!.path), listOf("setupStorage", "storagePath").map { prefs.getString(it, null) })
        assertEquals(dialog.getString(R.string.internal_storage), dialog.findViewById<TextView>(R.id.setupStorage).text.toString())
        // Only the unit part of the free-space text is checked, so the result does not depend on
        // how much space the test device reports.
        assertEquals("GB", dialog.findViewById<TextView>(R.id.setupStorageSize2).text.toString())
        assertFalse(storage.isShowing)

        // lock on: the PIN is set first (DialogLock from=2), then the switch is saved
        dialog.findViewById<View>(R.id.setupPassSwitch).performClick()
        // The switch does not write setupPassSwitch itself. It starts DialogLock for a result, so
        // the preference is checked only after that result is passed back.
        val setup = shadowOf(dialog).nextStartedActivityForResult
        val lock = Robolectric.buildActivity(DialogLock::class.java, setup.intent).setup().get()
        // DialogLock is expected to set RESULT_OK by itself once the fourth key of the new PIN is
        // pressed.
        keys(lock, "2580")
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        // The two activities are built separately, so the lock's result code and intent are handed
        // to DialogMain by hand, together with the intent of the original request.
        shadowOf(dialog).receiveResult(setup.intent, shadowOf(lock).resultCode, shadowOf(lock).resultIntent)
        assertEquals(listOf("2580", "1"), listOf("password", "setupPassSwitch").map { prefs.getString(it, null) })
    }

    @Test
    @Config(shadows = [AppHost.SdCard::class])
    fun sdCardChoiceShowsTheCardsFreeSpace() {
        // The AppHost.SdCard shadow named in @Config makes the inserted card visible to the app,
        // and the free space of the returned card is read before and after the click.
        val card = AppHost.insertSdCard("5EA2-1B0C")
        val main = AppHost.launch()
        main.openDialog(Define.SETTING, "")
        val dialog = Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
        dialog.findViewById<View>(R.id.setupStorageLayout).performClick()
        // Free space is read before the click and compared with a second reading after it, because
        // choosing the card may change its free space, so either value is accepted.
        val before = Common.displaySize(card.freeSpace)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.storageBtn2).performClick()
        // The two size views are joined with a single space, and the result must equal one whole
        // Common.displaySize string.
        val shown = listOf(R.id.setupStorageSize, R.id.setupStorageSize2).joinToString(" ") { dialog.findViewById<TextView>(it).text }
        assertTrue(shown, shown in setOf(before, Common.displaySize(card.freeSpace)))
        assertEquals(listOf("1", AppHost.SdCard.filesDir!!.path), listOf("setupStorage", "storagePath").map { prefs.getString(it, null) })
    }

    @Test
    fun mobileDataAlertNoKeepsTheDownloadWaiting() {
        val main = AppHost.launch()
        prefs.edit().putString("setupWifiAlert", "1").commit()
        // A single waiting row means the locker list has exactly one item, at adapter position 0.
        main.insertDownload(LockerModel().apply { hash = "q1"; fileName = "queued.mp4"; fileSize = 10; status = Define.DOWNLOAD_WAIT })
        main.openDialog(Define.LOCKER, "")
        val dialog = Robolectric.buildActivity(DialogMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Tab 2 shows TotalFragment. idle lets the fragment attach and the list lay out before a
        // ViewHolder is looked up, because findViewHolderForAdapterPosition returns null before
        // layout.
        dialog.findViewById<View>(R.id.dialog_tab2).performClick(); idle()
        // single() fails unless there is exactly one TotalFragment.
        val page = dialog.supportFragmentManager.fragments.filterIsInstance<TotalFragment>().single()
        page.drag_list_view!!.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageLL).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(alert.isShowing)
        // Answering no must leave mobile data not allowed, and the download must stay paused.
        assertFalse(DialogMain.lteAllowed)
        assertTrue(dialog.download_isPause())
    }

    @Test
    fun lockAsksForThePinAtStart() {
        prefs.edit().putString("setupPassSwitch", "1").putString("password", "1234").commit()
        val main = AppHost.launch()
        // With the lock switched on, launching MainActivity alone starts DialogLock for
        // REQUEST_PASS.
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_PASS, ask.requestCode)
        val lock = Robolectric.buildActivity(DialogLock::class.java, ask.intent).setup().get()
        // The dots are read straight after the fourth key press, so a wrong PIN must clear them
        // within that click rather than in a posted task.
        assertEquals(List(4) { R.drawable.num_disable }, keys(lock, "1235"))      // wrong: toast, entry cleared
        assertEquals(lock.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        keys(lock, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        // A correct PIN sets RESULT_OK and finishes DialogLock, which hands control back to
        // MainActivity.
        assertTrue(lock.isFinishing)
    }
}
