/*
 * Copies each frame's animated value onto the TextView as its text color, so the animator must
 * produce Int values.
 */
package com.mireren.onplay.dialog.adapter

import android.animation.ValueAnimator
import android.widget.TextView

class DownloadingAnimationListener(private val filename: TextView) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        filename.setTextColor(animator.animatedValue as Int)
    }

}
