package com.eltaza.otrapp2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.http.callback.DetailCallback;
import com.eltaza.otrapp2.pojo.RecordingInfo;

import java.util.List;

/**
 * Lists recordings by title, with a cancel button on each row. A tap passes that recording to the
 * DetailCallback, then removes it from the backing list and animates its removal.
 */
public final class FtpAdapter extends RecyclerView.Adapter {
    List<RecordingInfo>
            items = null;
    DetailCallback
            callback = null;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FtpViewHolder
            cHolder = (FtpViewHolder)holder;
        final RecordingInfo
            info = items.get(position);

        // The listener keeps the recording itself, not the position, and looks up its index at
        // click time, so earlier removals that shift positions do not hit the wrong row.
        cHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap on a row whose recording has already been removed.
                if (!items.contains(info)) {
                    return;
                }
                callback.onDetail(info);
                int
                    index = items.indexOf(info);
                items.remove(index);
                notifyItemRemoved(index);
            }
        });
        cHolder.titleText.setText(info.title);
    }

    public FtpAdapter(List<RecordingInfo> items, DetailCallback callback) {
        // The list is kept by reference, so removals here change the caller's list.
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_ftp, parent, false);
        return new FtpViewHolder(v);
    }
}
