/*
 * Callbacks a list adapter implements to follow row drags: the positions of each move step,
 * changes of the held row, and a request to start a drag from a DownloadListViewHolder.
 */
package com.mireren.onplay.mvvm.down.item

import androidx.recyclerview.widget.RecyclerView

import com.mireren.onplay.mvvm.down.DownloadListViewHolder

/**
 * What ItemTouchHelperCallback reports to the list adapter.
 */
interface ItemTouchHelperListener {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemRemove(position: Int)
    fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)
    fun onStartDrag(downloadListViewHolder: DownloadListViewHolder)
}
