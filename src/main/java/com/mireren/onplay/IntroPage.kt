package com.mireren.onplay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

class IntroPage : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MARK: 5.3 인트로페이지 레이아웃 적용
        setContentView(R.layout.app_intro)

        // 화면 꽉차게.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)


        // MARK: 5.4 1500ms 후에 메인 엑티비티를 실행함.
        handler.postDelayed({
            // The launcher action and category make this start look like a normal launch from the
            // home screen.
            startActivity(Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER))
            // Passing 0 for both animations switches to MainActivity with no transition animation.
            overridePendingTransition(0, 0)

            // MARK: 5.5 intro page 파괴.
            finish()
        }, 1500)
    }

    // 인트로 중에 닫히면 메인을 띄우지 않는다
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
