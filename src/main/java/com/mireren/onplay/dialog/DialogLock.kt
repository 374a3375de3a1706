/*
 * Shows a full-screen, bottom-anchored keypad that either checks a four-digit PIN or sets a new
 * one, chosen by the "from" extra. Every keypad button and the close icon share one click
 * listener, which passes the pressed key and the current digit count to changePassword.
 * changePassword lights or dims one of four dot views. Once four digits are held, it compares them
 * with the stored "password" preference or saves them there, then returns the PIN through
 * setResult.
 */
package com.mireren.onplay.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mireren.onplay.MainActivity
import com.mireren.onplay.R
import com.mireren.onplay.common.SharedPrefUtil

class DialogLock : AppCompatActivity() {

    private val TAG = "Password"
    /**
     * Digits typed so far, in order, as strings; it never holds more than four because
     * changePassword only appends while the count is below four.
     */
    private val enteredDigits = arrayListOf<String>()
    /**
     * Mode: 1 checks the stored PIN and 2 stores a new one; it defaults to 1 when the extra is
     * absent.
     */
    private var from:Int = 1
    private lateinit var iDialogClose: ImageView
    private lateinit var iDialogTitle: TextView
    private lateinit var sPassTv1: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_dialog_lock)

        // 화면 크기 설정
        val display = applicationContext.resources.displayMetrics
        window.attributes.width = display.widthPixels
        window.attributes.height = display.heightPixels
        window.setGravity(Gravity.BOTTOM)

        iDialogClose = findViewById(R.id.iDialogClose)
        iDialogClose.setOnClickListener(mClickListener)

        iDialogTitle = findViewById(R.id.iDialogTitle)
        sPassTv1 = findViewById(R.id.sPassTv1)

        // Buttons pass0 through pass10 are found by name, and each tag is the key that button
        // sends; tag 10 is the erase key.
        for (i in 0..10) {
            val id = resources.getIdentifier("pass$i", "id", packageName)
            val button: Button = findViewById(id)
            button.setOnClickListener(mClickListener)
            button.tag = i
        }

        from = intent.getIntExtra("from", 1)
        Log.d(TAG, "from: $from")
        // Check mode hides sPassTv1 and the close icon, so that mode offers no on-screen cancel.
        if(from==1) {
            iDialogTitle.text = resources.getString(R.string.password_input)
            sPassTv1.visibility = View.INVISIBLE
            iDialogClose.visibility = View.INVISIBLE
        } else{
            iDialogTitle.text = resources.getString(R.string.setup)
        }

    }

    /**
     * This is built at construction, before onCreate runs, so it already exists when the views
     * attach it. The close icon cancels with REQUEST_PASS as the result extra; any other view's
     * tag becomes the key.
     */
    private val mClickListener: View.OnClickListener = View.OnClickListener { v: View ->
        if(v.id==R.id.iDialogClose){
            val intent = Intent()
            intent.putExtra("result", MainActivity.REQUEST_PASS)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            overridePendingTransition(R.anim.hold, R.anim.slide_down)
        } else{
            val key = v.tag.toString()
            changePassword(key, enteredDigits.size)
        }
    }

    /**
     * count is the number of digits held before this key. A digit with count 2 lights sPass2 and
     * appends, giving three digits. Key "10" with count 3 removes the last digit and dims sPass2,
     * the dot for the new size. Digits past four, and erase with nothing entered, are ignored.
     */
    private fun changePassword(key:String, count:Int) {

        if(key!="10"){
            if(count<4){
                val dotName = "sPass$count"
                val resourceId = resources.getIdentifier(
                        dotName,
                        "id",
                        packageName
                )
                val dot: ImageView = findViewById(resourceId)
                dot.setImageResource(R.drawable.num_enable)
                enteredDigits.add(key)
            }

        } else{
            if(count>0){
                //erasePassword
                enteredDigits.removeAt(enteredDigits.size-1)
                val dotName = "sPass${enteredDigits.size}"
                val resourceId = resources.getIdentifier(
                        dotName,
                        "id",
                        packageName
                )
                val dot: ImageView = findViewById(resourceId)
                dot.setImageResource(R.drawable.num_disable)
            }
        }

        if(enteredDigits.size==4){
            Log.d(TAG, "password entered")
            when(from){
                1 -> {
                    // The !! throws if getSharedPreference returns null, so check mode needs a
                    // stored PIN.
                    val password = SharedPrefUtil.getSharedPreference(this, "password")!!
                    // Digits are joined without separators, so taps 1, 2, 3, 4 give "1234", which
                    // is compared as a string.
                    val passwordTry = "${enteredDigits[0]}${enteredDigits[1]}${enteredDigits[2]}${enteredDigits[3]}"
                    if(password == passwordTry){
                        val intent = Intent()
                        intent.putExtra("result", password)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else{
                        Toast.makeText(this, resources.getString(R.string.password_wrong), Toast.LENGTH_SHORT).show()
                        // A mismatch clears every digit and dims dots sPass3 down to sPass0, so
                        // the next tap starts again at dot 0.
                        enteredDigits.clear()
                        var dotName = "sPass3"
                        var resourceId = resources.getIdentifier(
                                dotName,
                                "id",
                                packageName
                        )
                        var dot: ImageView = findViewById(resourceId)
                        dot.setImageResource(R.drawable.num_disable)
                        dotName = "sPass2"
                        resourceId = resources.getIdentifier(
                                dotName,
                                "id",
                                packageName
                        )
                        dot = findViewById(resourceId)
                        dot.setImageResource(R.drawable.num_disable)
                        dotName = "sPass1"
                        resourceId = resources.getIdentifier(
                                dotName,
                                "id",
                                packageName
                        )
                        dot = findViewById(resourceId)
                        dot.setImageResource(R.drawable.num_disable)
                        dotName = "sPass0"
                        resourceId = resources.getIdentifier(
                                dotName,
                                "id",
                                packageName
                        )
                        dot = findViewById(resourceId)
                        dot.setImageResource(R.drawable.num_disable)
                    }
                }
                2 -> {
                    // The PIN is saved with no second confirming entry and is also returned as the
                    // result extra.
                    val password = "${enteredDigits[0]}${enteredDigits[1]}${enteredDigits[2]}${enteredDigits[3]}"
                    SharedPrefUtil.putSharedPreference(this, "password", password)
                    val intent = Intent()
                    intent.putExtra("result", password)
                    setResult(RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.hold, R.anim.slide_down)
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consumes every touch except ACTION_OUTSIDE, for which it returns false.
        return event.action != MotionEvent.ACTION_OUTSIDE
    }

    override fun onBackPressed() {
        //비밀번호 입력 모드에서는 뒤로가기 비활성 처리
        if(from==1){
            return
        } else {
            // In set mode, back acts like the close icon: RESULT_CANCELED with REQUEST_PASS in the
            // result extra.
            val intent = Intent()
            intent.putExtra("result", MainActivity.REQUEST_PASS)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            overridePendingTransition(R.anim.hold, R.anim.slide_down)
        }
    }
}
