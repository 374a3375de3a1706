/*
 * Widens a LinearLayout from zero to slideW over the animation by rewriting its LayoutParams each
 * frame.
 */
package com.mireren.onplay.dialog.adapter

import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout

class SlideOpenAnimation
(private val layout: LinearLayout, //슬라이딩할 layout
 private val slideW: Int)      //슬라이딩할 layout 너비
    : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        //layout 의 LayoutParams 구하기
        val params: ViewGroup.LayoutParams = layout.layoutParams
        // With slideW 200, time 0.25 gives 50 and time 1 gives the full 200.
        params.width = (slideW * interpolatedTime).toInt()
        // Reassigning the params requests a new layout, which changing the width field alone would
        // not.
        layout.layoutParams = params
    }

}
