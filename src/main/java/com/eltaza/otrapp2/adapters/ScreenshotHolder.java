/*
 * Holds the title, footer and thumbnail views of one list row, loads an image file into the
 * thumbnail with Picasso, and provides a colour helper for row backgrounds.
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

public final class ScreenshotHolder extends RecyclerView.ViewHolder {
	public final TextView title, footer;
	public final ImageView thumbnail;

	public ScreenshotHolder(View itemView) {
		super(itemView);
		title = (TextView) itemView.findViewById(R.id.text);
		footer = (TextView) itemView.findViewById(R.id.footer);
		thumbnail = (ImageView) itemView.findViewById(R.id.image);
	}

	/**
	 * The load is posted to the row view's message queue, so it runs on the UI thread even when
	 * this is called from a worker thread, as the screenshot download does.
	 */
	final void loadThumbnail(final File file) {
		itemView.post(new Runnable() {
			@Override
			public void run() {
				Picasso.with(itemView.getContext()).load(file).into(thumbnail);
			}
		});
	}

	/**
	 * Keeps the red, green and blue channels and scales alpha to 80%, rounded; an opaque alpha of
	 * 255 becomes 204.
	 */
	public static int fadeColor(int color) {
		return Color.argb(Math.round(Color.alpha(color) * 0.8f),
				Color.red(color), Color.green(color), Color.blue(color));
	}
}
