/*
 * Downloads one show's screenshot into a cache file, then shows it. The adapter posts this task on
 * the thumbnail view with a delay, so run() starts on the UI thread and hands the network and disk
 * work to a new thread. That thread decodes the stream into a bitmap and writes it as JPEG to the
 * file. It then asks the holder to load the image from that file, and the holder moves that load
 * back onto the UI thread.
 */
package com.eltaza.otrapp2.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.util.AppUtils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ScreenshotDownloadTask implements Runnable {
	final UpcomingViewHolder holder;
	final EpgEntry entry;
	final String url;
	final File file;
	ScreenshotDownloadTask(UpcomingViewHolder holder, EpgEntry entry, String url, File file) {
		this.holder = holder;
		this.entry = entry;
		this.url = url;
		this.file = file;
	}

	@Override
	public void run() {
		new StringBuilder("V::Download screenshot: \"").append(entry.title).append("\" ").append(entry.screenshot);
		AppUtils.onPause();

		// When no cache file is available, download to cache
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream stream = null;
				Bitmap bmp = null;
				FileOutputStream outStream = null;

				try {
					new StringBuilder("shot=").append(url);
					AppUtils.onPause();
					stream = OtrApiClient.getInstance().openUrlStream(url);
					bmp = BitmapFactory.decodeStream(stream, null, new BitmapFactory.Options());
					new StringBuilder("bmp=").append(bmp);
					AppUtils.onPause();

					// A null bitmap leaves through this return, so the finally block still closes
					// the streams but the holder load below is skipped.
					if (bmp == null) {
						return;
					}

					new StringBuilder("Save ").append(entry.title).append(" to ").append(file.getName());
					AppUtils.onPause();
					outStream = new FileOutputStream(file);
					if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
						throw new IOException("Could not write " + file.getName());
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Deletes the file only when it had been opened, so a half-written JPEG is not
					// left to be found as a cache hit later.
					if (outStream != null) {
						IOUtils.closeQuietly(outStream);
						file.delete();
					}
				} finally {
					// The bitmap is recycled right after saving because the holder reloads the
					// image from the file, not from this object.
					if (bmp != null) bmp.recycle();
					IOUtils.closeQuietly(stream);
					IOUtils.closeQuietly(outStream);
				}

				new StringBuilder("Get ").append(entry.title).append(" from ").append(file.getName());
				AppUtils.onPause();
				// Reached after a successful save and also after a caught exception, because the
				// catch block only logs and does not return.
				holder.loadImage(file);
			}
		}).start();
	}
}
