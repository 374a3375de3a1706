/*
 * RelativeLayout that keeps its own height equal to the gap between the top of a
 * SwipeRefreshLayout and the top of that layout's first child, updating before each draw.
 */
package com.mireren.onplay.common

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshHintLayout : RelativeLayout {

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    fun setSwipeLayoutTarget(swipeRefreshLayout: SwipeRefreshLayout) {
        // With no child, no listener is added. Each call adds another listener, and none is ever
        // removed.
        val swipeTarget = swipeRefreshLayout.getChildAt(0)
        if (swipeTarget != null) {
            swipeTarget.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

                private val oldBounds = Rect()
                private val newBounds = Rect()

                override fun onPreDraw(): Boolean {
                    // The rectangle spans from the swipe layout's top to the child's top. For
                    // example, if swipeRefreshLayout.top is 0 and the child has moved down to 120,
                    // the height becomes 120.
                    newBounds.set(swipeTarget.left, swipeRefreshLayout.top, swipeTarget.right, swipeTarget.top)
                    // Relayout is requested only when the bounds change. Calling requestLayout on
                    // every pre-draw would trigger layout on every frame.
                    if (oldBounds != newBounds) {
                        layoutParams.height = newBounds.height()
                        requestLayout()
                        oldBounds.set(newBounds)
                    }
                    // Returning true lets the current draw continue.
                    return true
                }
            })
        }
    }
}
