/*
 * Feeds a ViewPager from two parallel lists, fragments and titles, filled by addFragment and
 * indexed by page position. getCount reads the fragment list, while getPageTitle and
 * getFragmentPos read the title list, so both lists must stay the same length. getItem returns the
 * registered fragment after giving it a Bundle that holds the most recently set currentTab. The
 * category-based fallback only runs for positions past the end of the list.
 */
package com.mireren.onplay.dialog.adapter

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mireren.onplay.common.Define
import com.mireren.onplay.dialog.fragment.AdultFragment
import com.mireren.onplay.dialog.fragment.AniFragment
import com.mireren.onplay.dialog.fragment.EducationFragment
import com.mireren.onplay.dialog.fragment.MovieFragment
import com.mireren.onplay.dialog.fragment.TotalFragment
import com.mireren.onplay.dialog.fragment.TvFragment

class ViewPagerAdapter(manager: FragmentManager?) : FragmentStatePagerAdapter(manager!!) {
    val TAG = "ViewPagerAdapter"
    val mFragmentList: ArrayList<Fragment> = ArrayList()
    var categoryPos = 0;
    var currentTab = Define.LOCKER;

    override fun getItem(position: Int): Fragment {

        // Holds the last position the pager asked for.
        categoryPos = position;
        val bundle = Bundle(1)
        if (mFragmentList.size > position) {
            bundle.putInt("currentTab", currentTab);
            mFragmentList[position].setArguments(bundle);
            Log.d(TAG,"getItem:" + position);
            return mFragmentList[position];
        }

        // 기본 정의가 없는 경우 처리
        return when (position) {
            0 -> TotalFragment().apply{
                arguments = bundle
            }
            1 -> MovieFragment().apply{
                arguments = bundle
            }
            2 -> TvFragment().apply{
                arguments = bundle
            }
            3 -> AniFragment().apply{
                arguments = bundle
            }
            4 -> AdultFragment().apply{
                arguments = bundle
            }
            5 -> EducationFragment().apply{
                arguments = bundle
            }
            else -> TotalFragment().apply{
                arguments = bundle
            }
        };

    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * currentTab is overwritten on every call, so every page is stamped with the tab passed last.
     */
    fun addFragment(fragment: Fragment, title: String, currentTab : Int) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
        this.currentTab = currentTab;
    }

    fun getFragmentPos(title:String) : Int {
        for(i in 0 until mFragmentTitleList.size) {
            if(mFragmentTitleList[i] == title) {
                Log.d(TAG,"title: " + mFragmentTitleList[i]);
                return i;
            }
        }

        // An unknown title returns page 0, the same result as a match on the first title.
        return 0;
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    private val mFragmentTitleList: ArrayList<String> = ArrayList()
}
