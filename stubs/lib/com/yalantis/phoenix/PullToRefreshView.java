// Stand-in for Yalantis' Phoenix PullToRefreshView (not served by any registry): a pull-to-refresh container for one
// scrolling child. The pull gesture, the spinner and the refreshing state are the support library's
// SwipeRefreshLayout; a pull released past the threshold calls OnRefreshListener.onRefresh() right away (not at the
// end of the spinner animation, which only runs while the view is drawn).
package com.yalantis.phoenix;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PullToRefreshView extends SwipeRefreshLayout {

    private PullToRefreshView.OnRefreshListener listener;

    public PullToRefreshView(Context context) {
        super(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(PullToRefreshView.OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(event);
        notifyIfPulled(wasRefreshing);
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        // A nested-scrolling child (e.g. RecyclerView) ends its pull here instead of in onTouchEvent.
        boolean wasRefreshing = isRefreshing();
        super.onStopNestedScroll(target);
        notifyIfPulled(wasRefreshing);
    }

    private void notifyIfPulled(boolean wasRefreshing) {
        if (!wasRefreshing && isRefreshing() && listener != null) {
            listener.onRefresh();
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
