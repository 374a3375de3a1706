package com.mireren.onplay.mvvm.down

import androidx.recyclerview.widget.DiffUtil

class DownloadItemDiff(private val oldItems: ArrayList<DownloadItemViewModel>, private val newItems: ArrayList<DownloadItemViewModel>) : DiffUtil.Callback() {
    /*
    (true) Item 의 identification이 일치하면 true를 반환하고 그렇지 않으면 false를 반환한다.
    (true) Item의 내용이 일치하는지 검증한다.
    */

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    /**
     * DownloadItemViewModel does not override equals, so an item matches only the very same
     * instance, and both checks compare identity.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }
}
