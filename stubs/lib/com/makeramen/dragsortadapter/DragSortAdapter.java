// Stand-in for makeramen's DragSortAdapter (com.makeramen:dragsortadapter, not served by any registry): a RecyclerView
// adapter whose rows are reordered by the platform's drag and drop. A row's view holder starts a drag with a DragInfo
// as local state; while the drag moves over another row, the adapter's move() is asked to move the dragged item there;
// a drop calls onDrop(). The dragged item's id is getDraggingId() until the drag ends.
package com.makeramen.dragsortadapter;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final PointF lastTouchPoint = new PointF();
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        setHasStableIds(true);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                lastTouchPoint.set(e.getX(), e.getY());
                return false;
            }
        });
        recyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return v instanceof RecyclerView && event.getLocalState() instanceof DragInfo
                        && drag((RecyclerView) v, ((DragInfo) event.getLocalState()).itemId, event);
            }
        });
    }

    /** Id of the item being dragged, or RecyclerView.NO_ID. */
    public long getDraggingId() {
        return draggingId;
    }

    /** Where the list was last touched, in the list's coordinates. */
    public PointF getLastTouchPoint() {
        return new PointF(lastTouchPoint.x, lastTouchPoint.y);
    }

    public abstract int getPositionForId(long id);

    public abstract boolean move(int fromPosition, int toPosition);

    public void onDrop() {
    }

    private boolean drag(RecyclerView list, long itemId, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                draggingId = itemId;
                int dragged = getPositionForId(itemId);
                if (dragged >= 0) {
                    notifyItemChanged(dragged);
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                View over = list.findChildViewUnder(event.getX(), event.getY());
                int from = getPositionForId(itemId);
                int to = over == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(over);
                if (from >= 0 && to >= 0 && from != to && move(from, to)) {
                    notifyItemMoved(from, to);
                }
                break;
            case DragEvent.ACTION_DROP:
                onDrop();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                draggingId = RecyclerView.NO_ID;
                int position = getPositionForId(itemId);
                if (position >= 0) {
                    notifyItemChanged(position);
                }
                break;
            default:
        }
        return true;
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        protected final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }
    }
}
