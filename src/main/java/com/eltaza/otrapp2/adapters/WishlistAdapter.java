/*
 * Binds wishlist entries to screenshot cards with a title and a footer showing the weekday and
 * start time. The thumbnail comes, in this order, from an existing cache file, from a delayed
 * download task that fills the cache, or from a direct Picasso load with a palette callback. Tasks
 * pending on a thumbnail are tracked so a rebind cancels the one for the holder's earlier entry.
 * An UnsupportedOperationException from the API client starts an async key refresh instead.
 */
package com.eltaza.otrapp2.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.views.palette.PaletteTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class WishlistAdapter extends RecyclerView.Adapter {

	private final List<EpgEntry> items;

	private final View.OnClickListener clickListener;

	/**
	 * Maps each thumbnail to its posted download task; weak keys let discarded views drop out of
	 * the map.
	 */
	private final Map<View, Runnable> pendingTasks = new WeakHashMap<>();

	public WishlistAdapter(List<EpgEntry> data, View.OnClickListener clickListener) {
		this.items = data;
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_wishlist, parent, false);
		return new ScreenshotHolder(root);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ScreenshotHolder pHolder = (ScreenshotHolder) holder;
		final EpgEntry show = items.get(position);

		// Save show data in holder
		pHolder.itemView.setTag(show);
		pHolder.itemView.setOnClickListener(clickListener);

		// Set title and footer text
		pHolder.title.setText(show.title);
		// The pattern gives the short weekday, then the 24-hour start time, for example "Mon -
		// 20:15".
		pHolder.footer.setText(show.begin.toString("E - HH:mm"));

		// Clear image
		pHolder.thumbnail.setImageResource(0);
		// Cancels the task posted for this thumbnail's previous entry so it doesn't download or
		// show the old screenshot.
		pHolder.thumbnail.removeCallbacks(pendingTasks.remove(pHolder.thumbnail));

		// Look for cached screenshot
		try {
			final File file = CacheFiles.getScreenshotFile(pHolder.itemView.getContext(), show);
			final String shotUrl = OtrApiClient.getInstance(pHolder.thumbnail.getContext()).getImageUrl(show);

			if (file != null && file.exists()) {
				pHolder.loadThumbnail(file);
			} else if (file != null && !TextUtils.isEmpty(shotUrl)) {
				// DOWNLOAD SCREENSHOT TO CACHE
				final Runnable task = new WishlistScreenshotTask(pHolder, show, shotUrl, file);
				pendingTasks.put(pHolder.thumbnail, task);
				// The 50 ms delay lets a quick rebind during scrolling cancel the task before it
				// starts.
				pHolder.thumbnail.postDelayed(task, 50);
			} else {
				// USE URL
				final int width = pHolder.thumbnail.getMeasuredWidth();
				final PaletteTransformation transformation = PaletteTransformation.getInstance();
				// The resize height is 100 × 1.5 × density pixels, for example 300 px at density
				// 2.
				try {
					String url = OtrApiClient.getInstance(pHolder.thumbnail.getContext()).getImageUrl(show);
					Picasso.with(pHolder.thumbnail.getContext())
							.load(url)
							.centerCrop()
							.transform(transformation)
							.resize(width, (int) (100 * 1.5f * App.displayDensity))
							.tag(pHolder.thumbnail.getContext())
							.into(pHolder.thumbnail, new WishlistPaletteCallback(pHolder));
				} catch (UnsupportedOperationException e) {
					// Refresh the API key
					OtrApiClient.getInstance(pHolder.itemView.getContext()).refreshApiKeyAsync();
				}
			}
		} catch (UnsupportedOperationException e) {
			// Refresh the API key
			OtrApiClient.getInstance(pHolder.itemView.getContext()).refreshApiKeyAsync();
		}
	}
}
