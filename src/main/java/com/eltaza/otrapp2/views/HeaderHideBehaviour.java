/*
 * Moves a header view vertically in step with a RecyclerView it depends on inside a
 * CoordinatorLayout. CoordinatorLayout asks layoutDependsOn which siblings to watch, calls
 * onDependentViewChanged whenever a watched list moves or changes, and calls
 * onDependentViewRemoved when it leaves.
 */
package com.eltaza.otrapp2.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.eltaza.otrapp2.util.AppUtils;

public class HeaderHideBehaviour extends CoordinatorLayout.Behavior<View> {

    public HeaderHideBehaviour() {

    }

    public HeaderHideBehaviour(Context context,
                               AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child,
                                          View dependency) {

        // The cast holds because CoordinatorLayout only passes dependencies for which
        // layoutDependsOn returned true, and that method accepts only RecyclerView instances.
        RecyclerView dep = (RecyclerView) dependency;
        int dy = Math.min(0, dep.computeVerticalScrollOffset() - dep.getHeight());

        // Debug messages are built but not logged
        AppUtils.onStart();
        new StringBuilder("dep.getTranslationY()=").append(dep.getTranslationY());
        AppUtils.onStart();
        new StringBuilder("dep.getHeight()=").append(dep.getHeight());
        AppUtils.onStart();
        new StringBuilder("dep.computeVerticalScrollOffset()=").append(dep.computeVerticalScrollOffset());
        AppUtils.onStart();

        // The translation equals the list's scrolled distance in pixels, so after scrolling 120
        // pixels the header is drawn 120 pixels lower than its laid-out position.
        child.setTranslationY(dep.computeVerticalScrollOffset());

        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {

        new StringBuilder("child=").append(child);
        AppUtils.onStart();
        new StringBuilder("dependency=").append(dependency);
        AppUtils.onStart();

        return dependency instanceof RecyclerView;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent,
                                       View child,
                                       View dependency) {

        super.onDependentViewRemoved(parent, child, dependency);

        // Resetting to 0 puts the header back at its laid-out position once the list it followed
        // is gone.
        child.setTranslationY(0);
    }
}
