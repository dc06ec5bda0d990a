/*
 * Gives every RecyclerView item a 5-pixel margin on each side, so neighbouring items end up 10
 * pixels apart.
 */
package com.eltaza.otrapp2.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.set(5, 5, 5, 5);
    }
}
