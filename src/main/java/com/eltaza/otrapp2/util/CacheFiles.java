/*
 * Gives the app helpers for its cache and for media files addressed by Uri: screenshot paths, file
 * sizes, deletion, names, file descriptors and cache pruning. Uri-based helpers try DocumentFile
 * first and fall back to a plain File built from Uri.getPath. pruneCache passes every cache root
 * to collectCacheFiles. That method fills a shared list and a running byte total, and pruneCache
 * then deletes the oldest entries from that list.
 */
package com.eltaza.otrapp2.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.eltaza.otrapp2.holder.UriWrapper;
import com.eltaza.otrapp2.pojo.EpgEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;

public final class CacheFiles {

	@Nullable
	public static File getScreenshotFile(@NonNull final Context context,
	                                     @NonNull final EpgEntry epgEntry) {
		return getScreenshotFileNamed(context, epgEntry.title);
	}

	/**
	 * Uses the external cache if there is one, else internal. Creates the screenshots folder on
	 * demand but never the file itself. Returns null when there is no cache dir, the folder can't
	 * be made, or the title is empty. For example, title "News" gives
	 * <cache>/screenshots/News.jpg.
	 */
	@Nullable
	public static File getScreenshotFileNamed(@NonNull final Context context, @NonNull final String title) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		if (cacheDir == null) {
			return null;
		} else {
			final File screenshotsDir = new File(cacheDir, "screenshots");
			if (screenshotsDir.exists() || screenshotsDir.mkdirs()) {
				if (TextUtils.isEmpty(title)) {
					return null;
				} else {
					return new File(screenshotsDir, title + ".jpg");
				}
			}
		}
		return null;
	}

	@TargetApi(16)
	public static CompletableFuture<Long> getFileSizeAsync(@NonNull final Context context, @NonNull final Uri fileUri) {
		// Runs on CompletableFuture's default async executor and completes with -1 when neither
		// lookup yields a size.
		return CompletableFuture.supplyAsync(new Supplier<Long>() {
			@Override
			public Long get() {
				return _getFileSize();
			}

			private Long _getFileSize() {
				try {
					final DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
					// A lastModified of 0 counts as not found. A null DocumentFile raises an
					// exception that the catch absorbs, so the File attempt still runs.
					if (file.exists() && file.lastModified() > 0 && file.length() >= 0) {
						return file.length();
					}
				} catch (final Exception ex) {
					new StringBuilder("E::Couldn't get the filesize for DocumentFile: ").append(ex.toString());
					AppUtils.log();
				}
				try {
					// Only paths that name a real file on disk pass the exists check, as with
					// file: URIs.
					final File file = new File(fileUri.getPath());
					if (file.exists() && file.lastModified() > 0 && file.length() >= 0) {
						return file.length();
					}
				} catch (final Exception ex) {
					new StringBuilder("E::Couldn't get the filesize for File: ").append(ex.toString());
					AppUtils.log();
				}
				return -1L;
			}
		});
	}

	/**
	 * Stores the tree Uri as its string form under a fixed preference key.
	 */
	public static void saveStorageTreeUri(@NonNull final Context context, @NonNull final Uri treeUri) {
		AppUtils.saveStringPreference(context, "STORAGE_TREE6", treeUri.toString());
	}

	/**
	 * On API 19+ a document without a name counts as missing: nothing is deleted and the result is
	 * false. Older versions use deleteQuietly, which returns false instead of throwing.
	 */
	public static boolean removeFile(@NonNull final Context context, @NonNull final Uri fileUri) {
		if (Build.VERSION.SDK_INT >= 19) {
			final DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
			if (file == null || file.getName() == null) {
				return false;
			} else {
				return file.delete();
			}
		} else {
			return org.apache.commons.io.FileUtils.deleteQuietly(new File(fileUri.getPath()));
		}
	}

	/**
	 * Falls back to the Uri's last path segment when the document has no display name.
	 */
	public static String getFileName(@NonNull final Context context, @NonNull final Uri videoLatest) {
		if (Build.VERSION.SDK_INT >= 19) {
			final DocumentFile file = DocumentFile.fromSingleUri(context, videoLatest);
			return file != null && file.getName() != null ? file.getName() : videoLatest.getLastPathSegment();
		} else {
			return new File(videoLatest.getPath()).getName();
		}
	}

	/**
	 * Unlike removeFile, this has no API check. If the DocumentFile cannot be built, the exception
	 * skips the File fallback and the method returns false.
	 */
	public static boolean deleteFile(@NonNull final Context context, @NonNull final Uri file) {
		// Tries the DocumentFile first, then falls back to a plain File.
		try {
			final DocumentFile vidFile = DocumentFile.fromSingleUri(context, file);
			boolean success = vidFile.delete();
			if (!success) {
				final File fileAsFile = new File(file.getPath());
				success = fileAsFile.delete();
				if (success) {
					return true;
				}
			} else {
				return true;
			}
		} catch (final Exception ex) {
			new StringBuilder("E::Couldn't delete the file: ").append(ex.toString());
			AppUtils.log();
		}
		return false;
	}

	@Nullable
	@WorkerThread
	public static ParcelFileDescriptor openWriteDescriptor(@NonNull final Context context, @NonNull final Uri videoUri) {
		try {
			return context.getContentResolver().openFileDescriptor(videoUri, "w");
		} catch (final FileNotFoundException ignored) {
			try {
				return context.getContentResolver().openFileDescriptor(videoUri.buildUpon().scheme("file").build(), "w");
			} catch (final FileNotFoundException ignored1) {}
		} catch (final SecurityException ex) {
			EventBus.getDefault().post(new UriWrapper(videoUri));
		}
		return null;
	}

	@Nullable
	@WorkerThread
	public static ParcelFileDescriptor openReadDescriptor(@NonNull final Context context, @NonNull final Uri videoUri) {
		try {
			return context.getContentResolver().openFileDescriptor(videoUri, "r");
		} catch (final FileNotFoundException ignored) {
			try {
				return context.getContentResolver().openFileDescriptor(videoUri.buildUpon().scheme("file").build(), "r");
			} catch (final FileNotFoundException ignored1) {}
		} catch (final SecurityException ex) {
			EventBus.getDefault().post(new UriWrapper(videoUri));
		}
		return null;
	}

	/**
	 * Runs only when the total exceeds 10 MiB, then deletes the oldest files until the total is at
	 * or below 8 MiB. Synchronized so two prunes cannot count and delete the same files. For
	 * example, a 12 MiB total whose oldest files are 3 and 2 MiB stops after those two, at 7 MiB.
	 */
	public synchronized static void pruneCache(@NonNull final Context context) {
		final List<File> potentialCacheLocations = new ArrayList<>();
		potentialCacheLocations.add(context.getCacheDir());
		if (Build.VERSION.SDK_INT >= 19) {
			// getExternalCacheDirs may hold null entries for missing storage, and
			// getExternalCacheDir may return null; collectCacheFiles skips nulls.
			Collections.addAll(potentialCacheLocations, context.getExternalCacheDirs());
		} else {
			potentialCacheLocations.add(context.getExternalCacheDir());
		}
		new StringBuilder("V::Potential cache locations: ").append(potentialCacheLocations);
		AppUtils.log();

		final LinkedList<File> files = new LinkedList<>();
		final AtomicLong cacheSize = new AtomicLong(0);
		collectCacheFiles(files, cacheSize, potentialCacheLocations.toArray(new File[potentialCacheLocations.size()]));
		new StringBuilder("V::Total cache usage: ").append(String.format(Locale.US, "%d", cacheSize.get())).append(" Bytes, ")
				.append(String.format(Locale.US, "%.2f", (float) (cacheSize.get()) / 1024F / 1024F)).append(" MiB");
		AppUtils.log();

		if (cacheSize.get() > 10 * 1024 * 1024) {
			// Cache grew larger than 10 MiB: delete the oldest files.
			AppUtils.log();
			// sorting our files.
			Collections.sort(files, new Comparator<File>() {
				@Override
				public int compare(final File lhs, final File rhs) {
					// Ascending lastModified puts the oldest file at the head for pollFirst.
					return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
				}
			});
			// start deleting the oldest files up until 8 MiB.
			while (cacheSize.get() > 8 * 1024 * 1024) {
				final File cacheFile = files.pollFirst();
				if (cacheFile == null) {
					break; // All cache files deleted.
				}
				new StringBuilder("I::Pruning: ").append(cacheFile.getAbsolutePath()).append(" (")
						.append(String.format(Locale.US, "%.2f", cacheFile.length() / 1024F / 1024F)).append(" MiB).");
				AppUtils.log();
				// The length is read before the delete, since a deleted file reports 0.
				cacheSize.addAndGet(-cacheFile.length());
				org.apache.commons.io.FileUtils.deleteQuietly(cacheFile);
			}
			new StringBuilder("V::New pruned cache usage: ").append(String.format(Locale.US, "%d", cacheSize.get())).append(" Bytes, ")
					.append(String.format(Locale.US, "%.2f", cacheSize.get() / 1024F / 1024F)).append(" MiB");
			AppUtils.log();
		}
	}

	/**
	 * Walks directories depth-first and skips any whose listing returns null. Directories
	 * themselves are never deleted or counted. Files over 5 MiB are deleted right away and left
	 * out of the total, so only smaller files reach pruneCache's age-based pass.
	 */
	private static void collectCacheFiles(@NonNull final LinkedList<File> files,
	                                      @NonNull final AtomicLong cacheSize,
	                                      @NonNull final File ... seeds)
	{
		for (int i = 0; i < seeds.length; i++) {
			final File file = seeds[i];
			if (file == null) {
				continue;
			}
			if (file.isDirectory()) {
				final File[] children = file.listFiles();
				if (children != null) {
					collectCacheFiles(files, cacheSize, children);
				}
			} else {
				// Files above 5 MiB are deleted right away instead of being collected.
				if (file.length() > 5 * 1024 * 1024) {
					// Length and path are captured before deletion for the warning message.
					final long fileLen = file.length();
					final String path = file.getAbsolutePath();
					final boolean success = org.apache.commons.io.FileUtils.deleteQuietly(file);
					new StringBuilder("W::").append(path).append(" length is ")
							.append(String.format(Locale.US, "%.2f", fileLen / 1024F / 1024F))
							.append(" MiB - This cache file will be deleted (success=").append(success).append(").");
					AppUtils.log();
				} else {
					files.add(file);
					cacheSize.addAndGet(file.length());
				}
			}
		}
	}
}
