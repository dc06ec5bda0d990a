/*
 * Reduces AppBarLayout offset callbacks to three states, expanded, collapsed or in between, and
 * calls the subclass's onStateChanged only when the state actually changes.
 */
package com.eltaza.otrapp2.views;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    private ScrollState state = ScrollState.IDLE;

    public enum ScrollState {

        EXPANDED, COLLAPSED, IDLE
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

        // The zero test comes first, so with a scroll range of 200, offsets 0, -50 and -200 report
        // EXPANDED, IDLE and COLLAPSED, and repeated offsets in one band report nothing.
        if (offset == 0) {

            if (state != ScrollState.EXPANDED) {

                onStateChanged(ScrollState.EXPANDED);
            }

            state = ScrollState.EXPANDED;

        } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {

            if (state != ScrollState.COLLAPSED) {

                onStateChanged(ScrollState.COLLAPSED);
            }

            state = ScrollState.COLLAPSED;

        } else {

            if (state != ScrollState.IDLE) {

                onStateChanged(ScrollState.IDLE);
            }

            state = ScrollState.IDLE;
        }
    }

    public abstract void onStateChanged(ScrollState state);
}
