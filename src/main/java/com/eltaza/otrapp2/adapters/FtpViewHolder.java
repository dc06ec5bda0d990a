package com.eltaza.otrapp2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;

/**
 * Holds the cancel button and title text of one row inflated from holder_ftp, for FtpAdapter to
 * fill in.
 */
public final class FtpViewHolder extends RecyclerView.ViewHolder {
    ImageView
            cancelButton = null;
    TextView
            titleText = null;

    public FtpViewHolder(View view) {
        super(view);
        this.cancelButton = (ImageView)view.findViewById(R.id.row_cancel);
        this.titleText = (TextView)view.findViewById(R.id.row_item);
    }
}
