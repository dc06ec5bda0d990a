package com.eltaza.otrapp2.adapters;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.View;

import com.eltaza.otrapp2.R;
import com.makeramen.dragsortadapter.DragInfo;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.makeramen.dragsortadapter.NoForegroundShadowBuilder;

/**
 * Row holder for FormatAdapter. A long press on the row starts a platform drag that carries the
 * item's id and the touch geometry for the adapter's drag handling.
 */
public final class FormatViewHolder extends DragSortAdapter.ViewHolder implements View.OnLongClickListener
{
    public final AppCompatCheckedTextView checkText;


    public FormatViewHolder(final DragSortAdapter sa, final View itemView)
    {
        super(sa, itemView);
        checkText = (AppCompatCheckedTextView) itemView.findViewById(R.id.text);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public final boolean onLongClick(@NonNull final View view)
    {
        // Offset of the last touch position relative to the item
        final PointF dragPosition = adapter.getLastTouchPoint();
        // Offset of the finger inside the row, so the shadow stays under the touch point. For
        // example, a touch at x=130 on a row at x=100 gives offsetX=30.
        final int offsetX = (int)(dragPosition.x - itemView.getX());
        final int offsetY = (int)(dragPosition.y - itemView.getY());

        final View.DragShadowBuilder shadowBuilder = new NoForegroundShadowBuilder(itemView, new Point(offsetX, offsetY));
        final Point point = new Point();
        final Point touchPoint = new Point();
        // Fills point with the shadow size and touchPoint with the touch offset. Both are then
        // passed to DragInfo.
        shadowBuilder.onProvideShadowMetrics(point, touchPoint);

        itemView.startDrag(null, shadowBuilder, new DragInfo(
                getItemId(), point, touchPoint, adapter.getLastTouchPoint()), 0);
        // Rebinds this row so onBindViewHolder can hide it while its id is the dragging id.
        adapter.notifyItemChanged(getAdapterPosition());
        // Returning true consumes the long press.
        return true;
    }
}
