/*
 * Shrinks a LinearLayout's width from slideW toward zero over the animation by rewriting its
 * LayoutParams each frame.
 */
package com.mireren.onplay.dialog.adapter

import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout

class SlideCloseAnimation
(private val layout: LinearLayout, //슬라이딩할 layout
 private val slideW: Int)      //슬라이딩할 layout 너비
    : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        //layout 의 LayoutParams 구하기
        val params: ViewGroup.LayoutParams = layout.layoutParams
        // With slideW 200: time 0 gives 201, time 0.5 gives 101, and time 1 gives 1, so the width
        // stays above zero.
        params.width = slideW - (slideW * interpolatedTime).toInt() + 1
        layout.layoutParams = params
    }
}
