/*
 * Opens DialogLock directly with the intent extra "from" (1 checks the stored PIN, 2 sets a new
 * one) and presses its keypad by view id. keys() resolves the buttons and the four dots by
 * resource name and treats a dot as lit when its drawable came from num_enable, so these tests
 * depend on those names. The check test starts from a stored PIN of 1234, and the setup test then
 * shows that leaving setup mode keeps that PIN.
 */
package com.mireren.onplay.dialog

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The PIN pad's erase key and its back key in the two modes (J14 setup, J15 check). */
@RunWith(RobolectricTestRunner::class)
class DialogLockTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(from: Int) = Robolectric.buildActivity(DialogLock::class.java,
        Intent(app, DialogLock::class.java).putExtra("from", from)).setup().get()

    /** Keys pressed (10 = erase); returns which of the four dots are lit. */
    private fun keys(lock: DialogLock, vararg keys: Int): List<Boolean> {
        // Ids are resolved from names at run time, so a renamed resource fails here as a missing
        // view rather than at compile time.
        keys.forEach { lock.findViewById<View>(lock.resources.getIdentifier("pass$it", "id", lock.packageName)).performClick() }
        return (0..3).map { shadowOf(lock.findViewById<ImageView>(lock.resources.getIdentifier("sPass$it", "id", lock.packageName)).drawable).createdFromResId == R.drawable.num_enable }
    }

    @Test
    fun eraseTakesBackTheLastDigitAndBackOnlyLeavesSetup() {
        SharedPrefUtil.putSharedPreference(app, "password", "1234")
        val check = open(1)
        // The close icon is hidden in check mode.
        assertEquals(View.INVISIBLE, check.findViewById<View>(R.id.iDialogClose).visibility)
        check.onBackPressed()                    // the check cannot be left without the PIN
        assertFalse(check.isFinishing)
        assertEquals(List(4) { false }, keys(check, 10))              // erase on nothing: nothing
        // Three digits light the first three dots, from the left.
        assertEquals(listOf(true, true, true, false), keys(check, 1, 2, 9))
        // Erase turns off only the last lit dot.
        assertEquals(listOf(true, true, false, false), keys(check, 10))
        keys(check, 3, 4)                        // 1 2 3 4: the erased 9 is not part of it
        // The fourth digit completes 1 2 3 4, which matches the stored PIN, so the dialog finishes
        // with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(check).resultCode)
        assertTrue(check.isFinishing)

        val setup = open(2)
        // Only three digits are entered, so no PIN is complete when back is pressed.
        keys(setup, 5, 6, 7)
        setup.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).resultCode)
        // The cancel result still carries REQUEST_PASS under "result".
        assertEquals(MainActivity.REQUEST_PASS, shadowOf(setup).resultIntent.getIntExtra("result", 0))
        assertTrue(setup.isFinishing)
        // The abandoned setup leaves the stored PIN unchanged.
        assertEquals("1234", SharedPrefUtil.getSharedPreference(app, "password"))
    }
}
