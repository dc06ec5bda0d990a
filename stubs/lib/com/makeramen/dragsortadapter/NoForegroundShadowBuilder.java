// Stand-in for makeramen's DragSortAdapter (not served by any registry): the drag shadow of a row, the row's view
// drawn without its foreground, held at the given touch point.
package com.makeramen.dragsortadapter;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class NoForegroundShadowBuilder extends View.DragShadowBuilder {

    private final Point touchPoint;

    public NoForegroundShadowBuilder(View view, Point touchPoint) {
        super(view);
        this.touchPoint = touchPoint;
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        View view = getView();
        shadowSize.set(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        shadowTouchPoint.set(touchPoint.x, touchPoint.y);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        Drawable foreground = Build.VERSION.SDK_INT >= 23 ? view.getForeground() : null;
        if (foreground != null) {
            view.setForeground(null);
        }
        view.draw(canvas);
        if (foreground != null) {
            view.setForeground(foreground);
        }
    }
}
