/*
 * Receives adapter positions for item moves and swipes from ItemTouchCallback.
 */
package com.eltaza.otrapp2.adapters.touch;

public interface SwipeMoveListener {

	boolean onMove(int fromPosition, int toPosition);
	void onSwiped(int position);
}
