/*
 * Looks up the row's highlight bars, title, time, rating and container views once, when the holder
 * is built. It also takes the app settings instance from the title's context, so the adapter can
 * read display preferences on every bind without another lookup.
 */
package com.eltaza.otrapp2.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.settings.AppSettings;

public final class VerticalEpgViewHolder extends RecyclerView.ViewHolder {

	View highlighter = null;
	View highlighterSecondary = null;
	TextView title = null;
	TextView time = null;
	ImageView rating = null;
	private ViewGroup container = null;
	final AppSettings settings;

	public VerticalEpgViewHolder(@NonNull View itemView) {
		super(itemView);
		highlighter = itemView.findViewById(R.id.row_highlighter);
		highlighterSecondary = itemView.findViewById(R.id.row_highlighter_secondary);
		title = (TextView) itemView.findViewById(R.id.row_item);
		time = (TextView) itemView.findViewById(R.id.row_time);
		rating = (ImageView) itemView.findViewById(R.id.row_rating);
		container = (ViewGroup) itemView.findViewById(R.id.row_container);
		// The layout must contain row_item, because its context is used here to obtain the
		// settings.
		settings = AppSettings.getInstance(title.getContext());
	}
}
