/*
 * ItemTouchHelper callback that lets list items be dragged in all four directions after a long
 * press, with swiping turned off. It forwards each move to a SwipeMoveListener as a pair of
 * adapter positions.
 */
package com.eltaza.otrapp2.adapters.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class ItemTouchCallback extends ItemTouchHelper.Callback {

	private final SwipeMoveListener listener;

	public ItemTouchCallback(SwipeMoveListener listener) {
		this.listener = listener;

	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// START and END allow sideways drags, as in a grid; zero swipe flags plus
		// isItemViewSwipeEnabled returning false keep users from swiping items away.
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
		int swipeFlags = 0;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder start, RecyclerView.ViewHolder target) {
		// The listener's result tells ItemTouchHelper whether the dragged item was moved to the
		// target's position.
		return listener.onMove(start.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
		listener.onSwiped(vh.getAdapterPosition());
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}
}
