/*
 * Holds the title and thumbnail views of one upcoming card. It loads a cached image file into the
 * thumbnail on the UI thread and supplies the alpha dimming used for palette-derived title colors.
 */
package com.eltaza.otrapp2.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class UpcomingViewHolder extends RecyclerView.ViewHolder {

	public final TextView title;
	public final ImageView thumbnail;

	public UpcomingViewHolder(View itemView) {
		super(itemView);
		title = (TextView) itemView.findViewById(R.id.text);
		thumbnail = (ImageView) itemView.findViewById(R.id.image);
	}

	final void loadImage(final File file) {
		// Posting to itemView puts the Picasso call on the UI thread, because the download task
		// calls this method from its background thread.
		itemView.post(new Runnable() {
			@Override
			public void run() {
				Picasso.with(itemView.getContext()).load(file).into(thumbnail);
			}
		});
	}

	/**
	 * Scales only the alpha channel by 0.8, rounded, and keeps RGB unchanged: a fully opaque color
	 * (alpha 255) becomes alpha 204.
	 */
	public static int dimColor(int color) {
		int alpha = Color.alpha(color);
		float float_amount = 0.8f;
		alpha = Math.round(alpha * float_amount);
		return Color.argb(alpha,
				Color.red(color),
				Color.green(color),
				Color.blue(color));
	}
}
