// Stand-in for makeramen's DragSortAdapter (not served by any registry): the local state of a row drag, naming the
// dragged item, the shadow's size and touch point, and where the drag started.
package com.makeramen.dragsortadapter;

import android.graphics.Point;
import android.graphics.PointF;

public final class DragInfo {

    final long itemId;
    final Point shadowSize;
    final Point shadowTouchPoint;
    final PointF dragPoint;

    public DragInfo(long itemId, Point shadowSize, Point shadowTouchPoint, PointF dragPoint) {
        this.itemId = itemId;
        this.shadowSize = new Point(shadowSize);
        this.shadowTouchPoint = new Point(shadowTouchPoint);
        this.dragPoint = new PointF(dragPoint.x, dragPoint.y);
    }
}
