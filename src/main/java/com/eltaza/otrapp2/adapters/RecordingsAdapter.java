/*
 * Binds a list of download items to rows that are either day headers (InstantTimeSpan items) or
 * recordings with title, station, time, duration and a status icon. onBindViewHolder resets every
 * view it touches on each bind, because a recycled holder may last have shown the other kind of
 * row or another status. A selection of adapter positions is kept alongside: toggleSelection and
 * clearSelection change it, hasSelection and isSelected let onBindViewHolder override the icon and
 * background, and getSelectedRecordings maps the positions back to items.
 */
package com.eltaza.otrapp2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.InstantTimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public final class RecordingsAdapter extends RecyclerView.Adapter {

    private final List<DownloadItem> recordings;
    /**
     * Holds only selected positions, each with the value true, because deselecting deletes the
     * key; its size is therefore the number of selected rows. Keys are adapter positions, not
     * items, so they do not follow items that move.
     */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private final View.OnClickListener clickListener;

    public RecordingsAdapter(final List<DownloadItem> recordings, final View.OnClickListener clickListener) {
        this.recordings = recordings;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final RecordingViewHolder holder = (RecordingViewHolder) viewHolder;
        final DownloadItem downloadItem = recordings.get(position);
        // Stored under the tag_show key so the click listener can read the item from the row view.
        holder.itemView.setTag(R.id.tag_show, downloadItem);
        // Header rows are never clickable or focusable, and their listeners are cleared so that a
        // recycled holder does not keep the previous row's listener.
        if (clickListener != null && !(downloadItem instanceof InstantTimeSpan)) {
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);
            holder.itemView.setOnClickListener(clickListener);
            holder.icon.setOnClickListener(clickListener);
        } else {
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            holder.itemView.setOnClickListener(null);
            holder.icon.setOnClickListener(null);
        }

        if (downloadItem instanceof InstantTimeSpan) {
            String pattern;
            // The year is added only for dates outside the current year; for example, a header for
            // a day last year uses the longer pattern ending in yyyy.
            if (DateTime.now().getYear() == downloadItem.begin.getYear()) {
                // The day of month is followed by a superscript "er".
                pattern = "E  d\u1d49\u02b3   MMMM";
            } else {
                pattern = "E  d\u1d49\u02b3   MMMM, yyyy";
            }
            final String header = downloadItem.begin.toString(pattern);
            holder.title.setText(header);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            holder.title.setTextAppearance(holder.title.getContext(), R.style.text_thin);
            holder.duration.setVisibility(View.GONE);
            holder.station.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.startTime.setVisibility(View.GONE);
            holder.container.setBackgroundResource(R.color.standard_list_background);
            // Elevation 8 lifts headers above recording rows, whose elevation is reset to 0 below.
            ViewCompat.setElevation(holder.container, 8);
        } else {
            // Every property the header branch changes is restored here, so a holder last used for
            // a header looks like a normal row.
            holder.title.setText(downloadItem.title);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            TextViewCompat.setTextAppearance(holder.title, R.style.text_light);
            holder.duration.setVisibility(View.VISIBLE);
            holder.station.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            // Clears the red tint that the downloadability warning below may have left on this
            // recycled icon.
            holder.icon.clearColorFilter();
            holder.divider.setVisibility(View.VISIBLE);
            holder.startTime.setVisibility(View.VISIBLE);
            holder.container.setBackgroundResource(R.color.standard_list_background);
            ViewCompat.setElevation(holder.container, 0);

            holder.title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.title.setBackgroundResource(0);

            String begin = downloadItem.begin.toString("HH:mm");
            if (!downloadItem.future) {
                // Duration in whole minutes, truncated; e.g. begin 20:15 and end 21:47 give 92
                // min. Past items show the duration plus the start time, while future ones show
                // only the start time, placed in the duration field.
                long minutes = (downloadItem.end.getMillis() - downloadItem.begin.getMillis()) / 1000 / 60;
                String durationText = String.format(Locale.US, "%d min.", minutes);
                holder.duration.setText(durationText);
                holder.startTime.setText(begin);
            } else {
                holder.duration.setText(begin);
                holder.startTime.setText("");
            }

            holder.station.setText(downloadItem.stationName);

            // The icon and background follow the first matching state: future recording, home
            // loading, past item, or any other future item.
            if (downloadItem.recording && downloadItem.future) {
                if (downloadItem.flagged && !downloadItem.header) {
                    holder.icon.setImageResource(R.drawable.ic_checkbox_marked_circle_outline_white_36dp);
                    holder.container.setBackgroundResource(R.color.colorPrimaryAccent);
                } else {
                    // selectableItemBackground is resolved from the current theme so that
                    // unflagged rows get the platform's touch-feedback drawable.
                    holder.icon.setImageResource(R.drawable.ic_launcher);
                    TypedValue outValue = new TypedValue();
                    holder.container.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    holder.container.setBackgroundResource(outValue.resourceId);
                }
            } else if (downloadItem.homeloading) {
                holder.icon.setImageResource(R.drawable.ic_hltv_xxx_36dp);
                holder.container.setBackgroundResource(R.color.standard_list_background);
            } else if (!downloadItem.future) {
                if (downloadItem.flagged && !downloadItem.header) {
                    holder.container.setBackgroundResource(R.color.colorPrimaryAccent);
                } else {
                    TypedValue outValue = new TypedValue();
                    holder.container.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    holder.container.setBackgroundResource(outValue.resourceId);
                }
                // For past items the icon shows the first state that applies: flagged, then one of
                // the listed status strings (which must match exactly), then decoded, then
                // downloaded, then not yet downloaded.
                if (downloadItem.flagged && !downloadItem.header) {
                    // The item is flagged, but not a header.
                    holder.icon.setImageResource(R.drawable.ic_checkbox_marked_circle_outline_white_36dp);
                } else if ("Gel\u00f6scht".equals(downloadItem.status)
                        || "Gel\u00f6scht (Dieser Sender ist nicht im Pooling-System)".equals(downloadItem.status)
                        || "Fehlerhaft, es wird versucht diese Datei innerhalb von 5 Tagen zu reparieren".equals(downloadItem.status)
                        || "Fehlerhaft".equals(downloadItem.status)
                        || "Archiv".equals(downloadItem.status)
                        || "Unbekannter Sender".equals(downloadItem.status)
                        || "Dieser Sender wird zur Zeit nicht unterst\u00fctzt".equals(downloadItem.status)) {
                    holder.icon.setImageResource(R.drawable.ic_cloud_circle_black_36dp);
                } else if (downloadItem.decodeCount > 0) {
                    holder.icon.setImageResource(R.drawable.ic_check_white_36dp);
                } else if (downloadItem.downloadCount > 0) {
                    // At least one download has been started
                    holder.icon.setImageResource(R.drawable.ic_file_lock_white_36dp);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_cloud_download_white_36dp);
                }
            } else {
                // Future items that are neither recorded nor home-loading get an empty, invisible
                // icon, which makes them eligible for the warning below.
                holder.icon.setImageResource(0);
                holder.container.setBackgroundResource(R.color.standard_list_background);
                holder.icon.setVisibility(View.INVISIBLE);
            }
            // Only the invisible-icon case reaches this, since every other branch leaves the icon
            // visible; any downloadability other than 1 then shows a red-tinted warning icon.
            if (holder.icon.getVisibility() != View.VISIBLE && downloadItem.downloadability != 1) {
                // Insert other download warnings
                holder.icon.setImageResource(R.drawable.ic_timelapse_white_36dp);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setColorFilter(Color.argb(255, 200, 0, 0));
            }
            // Switch back to selected state image to visualise the selection state for the user.
            if (hasSelection()) {
                // While any row is selected, the selection state replaces the status icon:
                // selected rows get the checkbox and the accent background, and the others get an
                // empty icon and the plain background.
                if (isSelected(position)) {
                    holder.icon.setImageResource(R.drawable.ic_checkbox_marked_circle_outline_white_36dp);
                    holder.container.setBackgroundResource(R.color.colorPrimaryAccent);
                } else {
                    holder.icon.setImageResource(0);
                    holder.container.setBackgroundResource(R.color.standard_list_background);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        final Context context = viewGroup.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.holder_recording, viewGroup, false);
        return new RecordingViewHolder(view);
    }

    /**
     * Clear the current selection of recordings.
     */
    public void clearSelection() {
        selectedPositions.clear();
        // Rebinds every row so that rows drawn as selected go back to their status icons.
        notifyItemRangeChanged(0, recordings.size());
    }

    public boolean hasSelection() {
        return selectedPositions.size() > 0;
    }

    /**
     * Get all selected recordings.
     *
     * @return a list that may contain zero, one or more recordings.
     */
    public List<DownloadItem> getSelectedRecordings() {
        ArrayList<DownloadItem> selectedItems = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            int pos = selectedPositions.keyAt(i);
            // Positions past the end of the list are skipped, because the list can shrink after a
            // row was selected; results come in ascending position order.
            if (pos >= 0 && pos < recordings.size()) {
                selectedItems.add(recordings.get(pos));
            }
        }
        return selectedItems;
    }

    /**
     * Toggle the selection state for one item at a given position of the list.
     *
     * @param pos Position of the item in the list.
     */
    public void toggleSelection(int pos) {
        // Does not notify the adapter, so the row shows its new state only when it is next
        // rebound.
        boolean value = !isSelected(pos);
        if (value) {
            selectedPositions.put(pos, true);
        } else {
            selectedPositions.delete(pos);
        }
    }

    /**
     * Get selection state from the index of the selected item.
     *
     * @param position Index of the selected recording.
     * @return true if the item is selected. false otherwise.
     */
    private boolean isSelected(final int position) {
        // Positions that were never selected default to false.
        return selectedPositions.get(position, false);
    }


}
