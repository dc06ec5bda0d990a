package com.eltaza.otrapp2.helper;

import android.content.Context;
import android.view.View;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Creates an {@link android.support.design.widget.Snackbar Snackbar} that allows a undo action
 * over a given {@link View View's} space
 */
public final class UndoBar {

    WeakReference<Context> contextRef = null;

    /**
     * The builder sets both actions to no-op Runnables, so callers may leave them unset.
     */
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

        /**
         * The UndoBar being configured. Its fields are public and set directly.
         */
        public final UndoBar object;

        public UndoBarBuilder(Context context) {
            this.object = new UndoBar();
            this.object.contextRef = new WeakReference<>(context);
            this.object.undoAction = new Runnable() {
                @Override
                public final void run() {
                    AppUtils.onResume();
                }
            };
            this.object.dismissAction = new Runnable() {
                @Override
                public final void run() {
                    AppUtils.onResume();
                }
            };
            // Reads the Context right away, so the builder must get a non-null Context.
            this.object.message = object.contextRef.get().getString(R.string.undo_full);
        }
    } //-- UndoBarBuilder --//

} //-- UndoBar --//
