package com.eltaza.otrapp2.helper;

import android.view.View;

/**
 * Holds the UndoBar it was made for. onClick ignores the click.
 */
public final class UndoBar$1 implements View.OnClickListener {

    final UndoBar undoBar;

    public UndoBar$1(UndoBar undoBar) {
        this.undoBar = undoBar;
    }

    @Override
    public final void onClick(final View v) {
    }
}
