/*
 * Binds EPG entries to rows of a vertical schedule. Each row gets highlight bars for the airing
 * and recording shows, a title color for busy shows, title text shaped by the user settings, a
 * begin-to-end time range, and a star rating image. Each bind first clears both highlight
 * backgrounds, because a recycled row would otherwise keep the previous show's highlight. Display
 * preferences come from the settings held by each view holder.
 */
package com.eltaza.otrapp2.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;
import java.util.Locale;

public final class VerticalEpgAdapter extends RecyclerView.Adapter {

	private List<EpgEntry> items;
	private final View.OnClickListener clickListener;

	public VerticalEpgAdapter(@NonNull List<EpgEntry> list, @NonNull View.OnClickListener clickListener) {
		this.items = list;
		this.clickListener = clickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_vertical_epg, parent, false);
		return new VerticalEpgViewHolder(root);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		VerticalEpgViewHolder pHolder = (VerticalEpgViewHolder) holder;

		// A null entry returns before any view is touched, so the row keeps whatever its last bind
		// set.
		final EpgEntry show = items.get(position);

		// Skip null records
		if (show == null) return;

		// Init view
		pHolder.itemView.setOnClickListener(clickListener);
		// Stored under the tag_show key, so the click listener must read it with that same key.
		pHolder.itemView.setTag(R.id.tag_show, show);
		pHolder.highlighter.setBackgroundResource(0);
		pHolder.highlighterSecondary.setBackgroundResource(0);

		// Highlight current show
		if (show.currentTiming() == EpgEntry.Timing.CURRENT) {
			// From Lollipop on, the highlighter drawable keeps its shape and is tinted, since
			// setBackgroundTintList needs API 21. Older versions fall back to a flat background
			// color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pHolder.highlighter.setBackgroundResource(R.drawable.bg_highlighter);
				pHolder.highlighter.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimaryAccent)));
			} else {
				pHolder.highlighter.setBackgroundColor(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimaryAccent));
			}
		} else if (show.recording) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pHolder.highlighter.setBackgroundResource(R.drawable.bg_highlighter);
				pHolder.highlighter.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimary)));
			} else {
				pHolder.highlighter.setBackgroundColor(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimary));
			}
		}

		// Show recording state on currently viewed show
		if (show.currentTiming() == EpgEntry.Timing.CURRENT) {
			if (show.recording) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					pHolder.highlighterSecondary.setBackgroundResource(R.drawable.bg_highlighter);
					pHolder.highlighterSecondary.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimary)));
				} else {
					pHolder.highlighterSecondary.setBackgroundColor(ContextCompat.getColor(pHolder.itemView.getContext(), R.color.colorPrimary));
				}
			}
		}

		// Colorize Busy shows with different attribute value
		if (show.busy) {
			// Busy shows get an opaque orange-yellow title, and all other shows have the default
			// color set back so recycled rows lose it.
			pHolder.title.setTextColor(Color.argb(255, 255, 190, 0));
		} else {
			// Default text color
			pHolder.title.setTextColor(pHolder.itemView.getContext().getResources().getColor(android.R.color.primary_text_dark));
		}

		// Times are formatted in 24-hour form, for example "20:15 - 21:45" in the time line below.
		final String begin = show.begin.toString("HH:mm");
		final String end = show.end.toString("HH:mm");
		if (pHolder.settings.accessTextCaps) {
			pHolder.title.setText(show.title.toUpperCase());
		} else {
			pHolder.title.setText(show.title);
		}

		// The prefix is added to the text already set, so it also appears in front of an
		// uppercased title.
		if (pHolder.settings.sortWishlist && show.wishlisted) {
			pHolder.title.setText(String.format(Locale.US, "\u263c %s", pHolder.title.getText()));
		}

		pHolder.time.setText(String.format(Locale.US, "%s - %s", begin, end));

		// Visibility is set on every bind so a row is always shown with a rating image.
		pHolder.rating.setVisibility(View.VISIBLE);

		// Ratings 1 to 5 map to the matching star images, and any other value, including 0 or
		// out-of-range numbers, shows stars0.
		if (show.rating == 1) {
			pHolder.rating.setImageResource(R.drawable.stars1);
		} else if (show.rating == 2) {
			pHolder.rating.setImageResource(R.drawable.stars2);
		} else if (show.rating == 3) {
			pHolder.rating.setImageResource(R.drawable.stars3);
		} else if (show.rating == 4) {
			pHolder.rating.setImageResource(R.drawable.stars4);
		} else if (show.rating == 5) {
			pHolder.rating.setImageResource(R.drawable.stars5);
		} else {
			pHolder.rating.setImageResource(R.drawable.stars0);
		}
	}

}
