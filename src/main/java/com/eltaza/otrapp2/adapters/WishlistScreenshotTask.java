/*
 * Downloads a screenshot on a new thread and saves it to a file as a JPEG. It opens the URL
 * through OtrApiClient, decodes the stream into a bitmap and compresses it to the file. It then
 * gives the file to the holder's loadThumbnail, which displays it through Picasso on the UI
 * thread.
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
import java.io.OutputStream;

final class WishlistScreenshotTask implements Runnable {

	final ScreenshotHolder holder;
	final EpgEntry entry;
	final String url;
	final File file;

	WishlistScreenshotTask(ScreenshotHolder holder, EpgEntry entry,
						   String url, File file) {
		this.holder = holder;
		this.entry = entry;
		this.url = url;
		this.file = file;
	}

	@Override
	public void run() {
		new StringBuilder().append("V::Download screenshot: \"")
				.append(entry.title).append("\" ")
				.append(entry.screenshot);
		AppUtils.onPause();
		// Network and file work run on a fresh thread, so run() returns at once without blocking
		// its caller.
		new Thread(new Runnable() {
			@Override
			public void run() {

				InputStream is = null;
				OutputStream os = null;
				Bitmap b = null;
				try {
					is = OtrApiClient.getInstance().openUrlStream(url);
					b = BitmapFactory.decodeStream(is);
					// decodeStream returns null for undecodable data; this return skips saving and
					// the loadThumbnail call below, while finally still closes the stream.
					if (b == null) {
						return;
					}
					new StringBuilder().append("Save ").append(entry.title)
							.append(" to ").append(file.getName());
					AppUtils.onStart();
					os = new FileOutputStream(file);
					// Quality 100 is the highest JPEG quality; a false result becomes an
					// IOException so that the catch removes the partly written file.
					if (!b.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
						throw new IOException("Could not write " + file.getName());
					}
				} catch (Exception e) {
					e.printStackTrace();
					// os is non-null only after the file was opened, so the file is deleted only
					// when this task created or truncated it.
					if (os != null) {
						IOUtils.closeQuietly(os);
						file.delete();
					}
				} finally {
					// The bitmap is needed only to write the file, because the thumbnail is later
					// loaded from disk, so its pixel memory is freed here.
					if (b != null) {
						b.recycle();
					}
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(os);
				}

				new StringBuilder().append("Get ").append(entry.title)
						.append(" from ").append(file.getName());
				AppUtils.onStart();

				// Also reached after a caught exception, when file may be absent.
				holder.loadThumbnail(file);
			}
		}).start();
	}
}
