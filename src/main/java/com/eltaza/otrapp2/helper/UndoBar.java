/*
 * Holds the settings for an undo Snackbar, plus the listeners that act on them. UndoBarBuilder
 * creates the UndoBar, fills in default actions and the default message, and exposes it so its
 * public fields can be set. DismissCallback, as a Snackbar callback, uses the dismissal event to
 * pick which of the two actions runs.
 */
package com.eltaza.otrapp2.helper;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Creates an {@link android.support.design.widget.Snackbar Snackbar} that allows a undo action
 * over a given {@link View View's} space
 */
public final class UndoBar {

    /**
     * Package-private, so only code in this package, such as the builder, can set it.
     */
    WeakReference<Context> contextRef = null;

    public Runnable undoAction = null;
    public Runnable dismissAction = null;
    public int duration = 0;
    public String message = null;
    public View anchorView = null;

    /**
     * The builder allows to parameterize an {@link com.eltaza.otrapp2.helper.UndoBar}
     * <p/>
     */
    public final static class UndoBarBuilder {

        public final UndoBar undoBar;

        public UndoBarBuilder(Context context) {
            this.undoBar = new UndoBar();
            this.undoBar.contextRef = new WeakReference<>(context);
            // These defaults only call AppUtils.onResume. They give DismissCallback a non-null
            // action to run until a caller replaces them.
            this.undoBar.undoAction = new Runnable() {
                @Override
                public final void run() {
                    AppUtils.onResume();
                }
            };
            this.undoBar.dismissAction = new Runnable() {
                @Override
                public final void run() {
                    AppUtils.onResume();
                }
            };
            // The context is dereferenced right away, so it must still be alive when the builder
            // is made.
            this.undoBar.message = undoBar.contextRef.get().getString(R.string.undo_full);
        }
    } //-- UndoBarBuilder --//

    public static final class UndoClickListener implements View.OnClickListener {

        final UndoBar undoBar;

        public UndoClickListener(UndoBar undoBar) {
            this.undoBar = undoBar;
        }

        @Override
        public final void onClick(final View v) {
        }
    }

    public static final class DismissCallback extends Snackbar.Callback {

        final UndoBar undoBar;

        public DismissCallback(UndoBar undoBar) {
            super();
            this.undoBar = undoBar;
        }

        @Override
        public final void onDismissed(final Snackbar snackbar, final int event) {

            // The base callback runs first, then AppUtils.onPause, then the chosen action.
            super.onDismissed(snackbar, event);
            AppUtils.onPause();

            // The action button runs undoAction, and any other dismissal runs
            // dismissAction. Both must be non-null.
            if (event == DISMISS_EVENT_ACTION) undoBar.undoAction.run();
            else undoBar.dismissAction.run();

        } //-- onDismissed() --//
    }

} //-- UndoBar --//
