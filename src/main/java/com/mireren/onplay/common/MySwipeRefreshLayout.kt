/*
 * SwipeRefreshLayout that decides whether a pull starts a refresh by asking a separately
 * registered view, not its own child, whether it can still scroll up. Until setScrollingView
 * receives a non-null view, canChildScrollUp returns false, so a downward pull always triggers
 * refresh.
 */
package com.mireren.onplay.common

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MySwipeRefreshLayout : SwipeRefreshLayout {


    private var mScrollingView: View? = null

    constructor(context: Context?) : super(context!!) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}

    override fun canChildScrollUp(): Boolean {
        // Copying the var into a local val lets the compiler smart-cast it to non-null for the
        // call below.
        val scrollingView = mScrollingView
        return if (scrollingView != null) {
            ViewCompat.canScrollVertically(scrollingView, -1)
        } else false
    }

    fun setScrollingView(scrollingView: View?) {
        mScrollingView = scrollingView
    }
}
