package com.eltaza.otrapp2.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.eltaza.otrapp2.pojo.MediaFormat;

import java.util.List;

/**
 * Adapter for a drag-sortable list of media formats, each shown as a checkable row whose
 * background colour follows its enabled state. A tap toggles the check, stores the new state on
 * the format, notifies both listeners and rebinds the row. Dragging reorders the backing list
 * through move and getPositionForId, which work on the stable itemId from getItemId, and onDrop
 * reports the end of a drag to the selection listener.
 */
public final class FormatAdapter extends DragSortAdapter
{
    /**
     * Held by reference, so move reorders the caller's list itself.
     */
    private final List<MediaFormat> items;
    private final View.OnClickListener clickListener;
    private final SelectionListener listener;

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        final FormatViewHolder holder = (FormatViewHolder) viewHolder;
        final MediaFormat format = items.get(position);

        // The row whose itemId is the dragging id is made invisible rather than removed, so it
        // keeps its slot in the list.
        holder.itemView.setVisibility((getDraggingId() == format.itemId) ? View.INVISIBLE : View.VISIBLE);
        // The tag lets the shared click listener find which format was tapped.
        holder.itemView.setTag(format);
        holder.itemView.setOnClickListener(clickListener);

        holder.checkText.setText(MediaFormat.toDisplayName(format.formatName));
        holder.checkText.setChecked(format.enabled);
        if (holder.checkText.isChecked()) {
            holder.checkText.setBackgroundResource(R.color.colorPrimaryDark);
        } else {
            holder.checkText.setBackgroundResource(R.color.colorPrimaryDarkVery);
        }
    }

    public FormatAdapter(@NonNull RecyclerView recyclerView, @NonNull List<MediaFormat> items, @NonNull final View.OnClickListener clickListener, @NonNull final SelectionListener listener) {
        super(recyclerView);
        this.items = items;
        this.listener = listener;
        // The toggle has to come first, because the enabled flag, the selection callback and the
        // row refresh all read the new checked state.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) view.findViewById(R.id.text);
                checkBox.toggle();
                clickListener.onClick(view);
                MediaFormat
                        format = (MediaFormat) view.getTag();
                format.enabled = checkBox.isChecked();
                int
                        index = FormatAdapter.this.items.indexOf(format);
                FormatAdapter.this.listener.onItemChecked(format, checkBox.isChecked());
                FormatAdapter.this.notifyItemChanged(index);
            }
        };
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final long getItemId(final int position) {
        return items.get(position).itemId;
    }

    @Override
    public final int getPositionForId(final long itemId)
    {
        // Linear scan over the items. It returns -1 when no item has the id.
        for (int i = 0; i < items.size(); i++) if (itemId == getItemId(i)) return i;
        return -1;
    }

    @Override
    public final boolean move(final int currentPosition, final int newPosition)
    {
        // newPosition counts positions after the removal. For example, with [A,B,C], move(0,2)
        // removes A to give [B,C], then inserts it at 2 to give [B,C,A].
        items.add(newPosition, items.remove(currentPosition));
        return true;
    }

    @Override
    public final void onDrop()
    {
        super.onDrop();
        if (null != this.listener) this.listener.onDragEnd();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType)
    {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_formats, viewGroup, false);
        return new FormatViewHolder(this, v);
    }


    public interface SelectionListener
    {
        void onDragEnd();

        void onItemChecked(MediaFormat item, boolean checked);
    }
}
