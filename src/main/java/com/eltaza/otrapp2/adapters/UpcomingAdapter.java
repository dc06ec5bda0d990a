/*
 * Binds a list of EPG entries to screenshot cards showing a title and a click listener. Each bind
 * picks the thumbnail source in a fixed order. An existing cache file is loaded directly.
 * Otherwise, if a screenshot URL exists, a delayed task downloads it into the cache. Otherwise
 * Picasso loads the image URL with palette tinting. Pending download tasks are kept per thumbnail
 * so that rebinding a recycled holder cancels the task for its previous entry.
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
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.views.palette.PaletteTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class UpcomingAdapter extends RecyclerView.Adapter {

	private final List<EpgEntry> items;

	private final View.OnClickListener clickListener;

	/**
	 * Maps each thumbnail to the task posted on it; weak keys let a discarded view drop its entry
	 * without explicit cleanup.
	 */
	private final Map<View, Runnable> pendingDownloads = new WeakHashMap<>();

	public UpcomingAdapter(List<EpgEntry> items, View.OnClickListener clickListener) {
		this.items = items;
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_upcoming, parent, false);
		return new UpcomingViewHolder(root);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		UpcomingViewHolder pHolder = (UpcomingViewHolder) holder;
		final EpgEntry show = items.get(position);

		// Save show data in holder
		pHolder.itemView.setTag(show);
		pHolder.itemView.setOnClickListener(clickListener);

		// Set title text
		pHolder.title.setText(show.title);

		// Clear image
		pHolder.thumbnail.setImageResource(0);
		// Removing and cancelling the earlier task stops a recycled holder from downloading and
		// showing the screenshot of the entry it was bound to before.
		final Runnable pending = pendingDownloads.remove(pHolder.thumbnail);
		if (pending != null) {
			pHolder.thumbnail.removeCallbacks(pending);
		}

		// Look for cached screenshot
		try {
			final File file = CacheFiles.getScreenshotFile(pHolder.itemView.getContext(), show);
			final String shotUrl = OtrApiClient.getInstance(pHolder.thumbnail.getContext()).getImageUrl(show);

			new StringBuilder("file=").append(file);
			AppUtils.onPause();
			AppUtils.onPause();
			new StringBuilder("show.getScreenshot()=").append(show.screenshot);
			AppUtils.onPause();

			// An existing file wins even when a URL is available, so a cached screenshot is never
			// downloaded again here.
			if (file != null && file.exists()) {
				new StringBuilder("Get ").append(show.title).append(" from ").append(file.getName());
				AppUtils.onPause();
				pHolder.loadImage(file);

			} else if (file != null && !TextUtils.isEmpty(shotUrl)) {
				// DOWNLOAD SCREENSHOT TO CACHE
				final Runnable task = new ScreenshotDownloadTask(pHolder, show, shotUrl, file);
				pendingDownloads.put(pHolder.thumbnail, task);
				// The 50 ms delay means that when fast scrolling rebinds the holder, the task is
				// cancelled before any download thread starts.
				pHolder.thumbnail.postDelayed(task, 50);

			} else {
				// USE URL
				new StringBuilder("Get ").append(show.title).append(" from URL");
				AppUtils.onPause();
				final int width = pHolder.thumbnail.getMeasuredWidth();
				final PaletteTransformation transformation = PaletteTransformation.getInstance();
				// Any UnsupportedOperationException from the API client, here or in the outer
				// lookups, starts an async API key refresh, and the thumbnail stays cleared for
				// this bind.
				try {
					String url = OtrApiClient.getInstance(pHolder.thumbnail.getContext()).getImageUrl(show);
					// The target height is 150 dp in pixels: at display density 2 it is 100 × 1.5
					// × 2 = 300 px.
					Picasso.with(pHolder.thumbnail.getContext())
							.load(url)
							.centerCrop()
							.transform(transformation)
							.resize(width, (int) (100 * 1.5f * App.displayDensity))
							.tag(pHolder.thumbnail.getContext())
							.into(pHolder.thumbnail, new PaletteCallback(pHolder));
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
