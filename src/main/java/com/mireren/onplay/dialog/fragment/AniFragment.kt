/*
 * Sets up the animation category on top of TotalFragment with its own tag, category number and
 * layout, with both the purchase and wish flags set to true.
 */
package com.mireren.onplay.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.mireren.onplay.R
import com.mireren.onplay.common.Define

class AniFragment : TotalFragment() {
    override var TAG = "aniFragment"
    override var ISPURCHASE = true
    override var ISWISHDATA = true
    override var CATEGORY = Define.CATEGORY_ANI_NUM

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout is stored before the base onCreateView is called, and the base
        // call's return value is discarded.
        mainView = inflater.inflate(R.layout.fragment_ani, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        return mainView
    }

}
