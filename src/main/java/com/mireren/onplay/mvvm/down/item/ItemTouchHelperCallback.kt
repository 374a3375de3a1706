/*
 * Turns RecyclerView drag gestures into calls on an ItemTouchHelperListener: each drag step
 * reports the two adapter positions, and each change of the held row is passed on after
 * ItemTouchHelper has handled it.
 */
package com.mireren.onplay.mvvm.down.item

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical drag only, started by the row's handle (no long press, no swipe). Each step of a drag
 * goes to listener.onItemMove.
 */
class ItemTouchHelperCallback(private val listener: ItemTouchHelperListener) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The listener's return value tells ItemTouchHelper whether the row really moved;
        // positions are read from both holders at the moment of each step.
        return listener.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemRemove(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // super runs first so ItemTouchHelper finishes its own selection handling before the
        // listener hears of it; viewHolder is null when a drag ends.
        super.onSelectedChanged(viewHolder, actionState)
        listener.onSelectedChanged(viewHolder, actionState)
    }
}
