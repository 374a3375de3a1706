/*
 * Gives TotalFragment the adult category: it sets a log tag, turns on the purchase and wish flags,
 * picks the category number and inflates its own layout.
 */
package com.mireren.onplay.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.mireren.onplay.R
import com.mireren.onplay.common.Define

class AdultFragment : TotalFragment() {
    override var TAG = "adultFragment"
    override var ISPURCHASE = true
    override var ISWISHDATA = true
    override var CATEGORY = Define.CATEGORY_ADULT_NUM

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view goes into mainView before the base onCreateView runs, and mainView is returned
        // in place of the base call's result.
        mainView = inflater.inflate(R.layout.fragment_adult, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        return mainView
    }
}
