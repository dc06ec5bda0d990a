package com.eltaza.otrapp2.helper;

import android.support.design.widget.Snackbar;

import com.eltaza.otrapp2.util.AppUtils;

public final class UndoBar$2 extends Snackbar.Callback {

    final UndoBar undoBar;

    public UndoBar$2(UndoBar undoBar) {
        super();
        this.undoBar = undoBar;
    }

    @Override
    public final void onDismissed(final Snackbar snackbar, final int event) {

        super.onDismissed(snackbar, event);
        AppUtils.onPause();

        // Any dismissal other than the action button runs undoAction, and the action button runs
        // dismissAction. Both must be non-null.
        if (event != DISMISS_EVENT_ACTION) undoBar.undoAction.run();
        else undoBar.dismissAction.run();

    } //-- onDismissed() --//
}
