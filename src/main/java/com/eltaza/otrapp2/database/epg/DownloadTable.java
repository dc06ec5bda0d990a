/*
 * Stores download records in the otr_downloads table: each row holds a show serialized as JSON, an
 * integer status, a path or URI string, the EPG id and the file size. createTable and upgradeTable
 * work on the raw SQLiteDatabase during helper creation and migration, while the other methods go
 * through DownloadContentProvider via the ContentResolver. getActiveDownloads and
 * getCompletedDownloads rebuild Download and DownloadItem objects from rows, and insertDownload
 * skips shows whose EPG id is already stored. cancelPendingDownloads changes statuses both in
 * DownloadManager2's list and in the table, while restartStoppedDownloads restarts paused
 * downloads through the manager only.
 */
package com.eltaza.otrapp2.database.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.eltaza.otrapp2.database.providers.DownloadContentProvider;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.services.ProgressConsumer;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.Lumberjack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java8.util.function.Consumer;

@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
public final class DownloadTable
{
	/**
	 * Other methods index this array and cursors by position: 0 _id, 1 json, 2 status, 3 path, 4
	 * last_modified, 5 epgid, 6 filesize. Reordering it breaks getActiveDownloads, which reads
	 * cursor columns by these numbers.
	 */
	public static final String[] COLUMNS = new String[] { "_id",
							"json", "status", "path", "last_modified", "epgid", "filesize" };

	public static void createTable(SQLiteDatabase database)
	{
		Lumberjack.Function();

		// Already holds epgid and filesize, so a fresh install needs none of the migrations in
		// upgradeTable.
		database.execSQL("CREATE TABLE IF NOT EXISTS otr_downloads("
				 + "_id integer primary key autoincrement, "
				 + "json text not null, "
				 + "status integer not null default 0, "
				 + "path text not null, "
				 + "last_modified text not null, "
				 + "epgid integer not null default 0, "
				 + "filesize integer not null default 0"
				 + ");");
	}

	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		new StringBuilder("V::Table 'otr_downloads' upgrade from ").append(oldVersion).append(" -> ").append(newVersion);
		Lumberjack.Function();

		// Starts at the first version above the stored one; an upgrade from 30 to 59 runs cases
		// 31, 32 and 33 in that order and passes over every other version.
		oldVersion++;
		while (oldVersion <= newVersion)
		{
			Lumberjack.Function();

			switch (oldVersion)
			{
				case 31:
				{
					new StringBuilder("I::Run migration (").append(oldVersion)
						.append("). Altering table to add `epgid`.");
					Lumberjack.Function();

					// A failing ADD COLUMN is caught and only logged, so a column that is already
					// present does not abort the rest of the upgrade.
					try
					{
						database.execSQL("ALTER TABLE otr_downloads"
								 + " ADD COLUMN epgid integer not null default 0;");
					}
					catch (Exception exception)
					{
						new StringBuilder("I::Column(s) probably exist already: ").append(exception.toString());
						Lumberjack.Function();
					}
					break;
				}
				case 32:
				{
					new StringBuilder("I::Run migration (").append(oldVersion)
						.append("). Moving to new storage.");
					Lumberjack.Function();
					// Runs after step 31 has added the epgid column, since it writes that column
					// for every row.
					migrateToNewStorage(database);
					break;
				}
				case 33:
				{
					new StringBuilder("I::Run migration (").append(oldVersion)
						.append("). Altering table to add `filesize`.");
					Lumberjack.Function();

					try
					{
						database.execSQL("ALTER TABLE otr_downloads"
								 + " ADD COLUMN filesize integer not null default 0;");
					}
					catch (Exception exception)
					{
						new StringBuilder("I::Column(s) probably exist already: ").append(exception.toString());
						Lumberjack.Function();
					}
					break;
				}
				default:
					break;
			}

			oldVersion++;
		}
	}

	private static void migrateToNewStorage(SQLiteDatabase database)
	{
		// Where-clause that targets one row by _id on each pass of the loop below.
		final String downloadArgsection = COLUMNS[0] + " = ?";

		Cursor cursor = null;

		try
		{
			cursor = database.query("otr_downloads", COLUMNS, null, null, null, null, null);

			if (cursor != null)
			{
				final int idIndex = cursor.getColumnIndex(COLUMNS[0]);
				final int pathIndex = cursor.getColumnIndex(COLUMNS[3]);
				final int jsonIndex = cursor.getColumnIndex(COLUMNS[1]);

				// Each row is rewritten in place: an absolute path is converted to a URI string,
				// and epgid is copied out of the stored JSON.
				while (cursor.moveToNext())
				{
					final int id = cursor.getInt(idIndex);
					final String path = cursor.getString(pathIndex);

					DownloadItem showItem = new DownloadItem();
					showItem.fromJson(cursor.getString(jsonIndex));

					ContentValues downloadValues = new ContentValues();

					// absolute file paths are stored as document uris
					if (path.startsWith("/"))
					{
						final Uri uri = DocumentFile.fromFile(new File(path)).getUri();

						new StringBuilder("W::Bad path detected in database, upgrading \"")
							.append(path).append(" to \"").append(uri.toString())
							.append("\"");
						Lumberjack.log();

						downloadValues.put(COLUMNS[3], uri.toString()); // path
					}

					downloadValues.put(COLUMNS[5], showItem.epgId); // epgid

					final String[] downloadsArgs = new String[] { String.valueOf(id) };
					database.update("otr_downloads", downloadValues,
							downloadArgsection, downloadsArgs);
				}
			}
		}
		catch (OutOfMemoryError error)
		{
			new StringBuilder("E::").append(error.toString());
			Lumberjack.log();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	@NonNull
	public static List<Download> getActiveDownloads(@NonNull Context context)
	{
		final List<Download> downloads = new ArrayList<>();
		Cursor cursor = null;

		try
		{
			// Statuses 1, 3, 5, 6, 7 and -1 count as active here; status 2 rows are the ones
			// getCompletedDownloads reads.
			cursor = context.getContentResolver().query(
				DownloadContentProvider.CONTENT_URI, COLUMNS, "status IN (?, ?, ?, ?, ?, ?)",
				new String[] { "1", "3", "5", "6", "7", "-1" }, null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					Lumberjack.log();
					new StringBuilder("id=").append(cursor.getInt(0));
					Lumberjack.log();
					new StringBuilder("json=").append(cursor.getString(1));
					Lumberjack.log();
					new StringBuilder("status=").append(cursor.getInt(2));
					Lumberjack.log();
					new StringBuilder("path=").append(cursor.getString(3));
					Lumberjack.log();
					new StringBuilder("epgid=").append(cursor.getInt(5));
					Lumberjack.log();
					new StringBuilder("filesize=").append(cursor.getLong(6));
					Lumberjack.log();
					Lumberjack.log();

					DownloadItem showItem = new DownloadItem();
					showItem.fromJson(cursor.getString(1));

					// Rows whose JSON yields no download source are skipped, so the list can be
					// shorter than the cursor.
					if (showItem.downloadSource != null)
					{
						final Download.Builder builder =
							new Download.Builder(showItem, showItem.downloadSource);
						builder.download.downloadId = cursor.getInt(0);
						builder.download.status = cursor.getInt(2);
						builder.download.uri = Uri.parse(cursor.getString(3));
						builder.download.sizeBytes = cursor.getLong(6); // from filesize

						// A stored size above zero starts an asynchronous size lookup of the file
						// at the URI, handed to a ProgressConsumer along with that size; the list
						// is returned without waiting for it.
						if (builder.download.sizeBytes > 0)
						{
							CacheFiles.getFileSizeAsync(context, builder.download.uri)
								.thenAccept(new ProgressConsumer(builder, builder
															.download.sizeBytes));
						}

						downloads.add(builder.build());
					}
				}
			}
		}
		catch (OutOfMemoryError error)
		{
			new StringBuilder("E::").append(error.toString());
			Lumberjack.log();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return (downloads);
	}

	/**
	 * Writes only status and filesize back to the row with the download's id, and returns the
	 * number of rows changed, which is 0 when that id is not stored.
	 */
	public static int updateDownload(@NonNull Context context, @NonNull Download download)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMNS[2], download.status); // status
		values.put(COLUMNS[6], download.sizeBytes); // filesize

		return (context.getContentResolver().update(DownloadContentProvider.CONTENT_URI, values,
			"_id = ?", new String[] { String.valueOf(download.downloadId) }));
	}

	public static void insertDownload(@NonNull Context context, @NonNull Download download)
	{
		// When a row of any status already has this EPG id, nothing is inserted and downloadId and
		// tag stay unchanged.
		if (!hasDownloadForEpg(context, download.show.epgId))
		{
			final ContentValues values = new ContentValues();
			values.put(COLUMNS[1], download.show.toJson()); // json
			values.put(COLUMNS[5], download.show.epgId); // epgid
			values.put(COLUMNS[2], download.status); // status
			values.put(COLUMNS[3], download.uri.toString()); // path
			// last_modified is declared not null and is set to 0 here.
			values.put(COLUMNS[4], 0); // last_modified
			values.put(COLUMNS[6], download.sizeBytes); // filesize

			final Uri downloadsUri =
				context.getContentResolver().insert(DownloadContentProvider.CONTENT_URI, values);

			if (downloadsUri != null)
			{
				// The new row id is parsed from the last path segment of the returned URI; for id
				// 12 and EPG id 345 the tag becomes DM-ID-12-EPG-345.
				download.downloadId = Integer.parseInt(downloadsUri.getLastPathSegment());
				download.tag = "DM-ID-" + download.downloadId + "-EPG-" + download.show.epgId;
			}
		}
	}

	public static boolean hasDownloadForEpg(@NonNull Context context, long epgid)
	{
		boolean contains = false;
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(DownloadContentProvider.CONTENT_URI,
				COLUMNS, "epgid = ?", new String[] { String.valueOf(epgid) }, null);

			// True when at least one row, whatever its status, has this EPG id.
			if (cursor != null)
				contains = cursor.getCount() > 0;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return (contains);
	}

	@NonNull
	public static List<DownloadItem> getCompletedDownloads(@NonNull Context context)
	{
		final List<DownloadItem> downloads = new ArrayList<>();
		// Reads only json and path from status 2 rows, so cursor indexes 0 and 1 refer to those
		// two columns.
		final Cursor cursor = context.getContentResolver().query(DownloadContentProvider.CONTENT_URI,
			new String[] { COLUMNS[1], COLUMNS[3] },
			"status = ?", new String[] { "2" },
			null);

		try
		{
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					final DownloadItem item = new DownloadItem();
					item.fromJson(cursor.getString(0));
					item.savedTo2 = cursor.getString(1);
					item.downloadComplete2 = true;

					// join blocks until each file's size is known, one row at a time. An item is
					// kept only when its file reports a size above zero, so files that report zero
					// or less drop out.
					CacheFiles.getFileSizeAsync(context, Uri.parse(item.savedTo2))
						.thenAccept(new Consumer<Long>()
						{
							@Override
							public final void accept(Long value)
							{
								if (value > 0)
									downloads.add(item);
							}
						}).join();
				}
			}
		}
		catch (IllegalStateException exception)
		{
			Crashlytics.logException(exception);
		}
		catch (OutOfMemoryError error)
		{
			new StringBuilder("E::").append(error.toString());
			Lumberjack.log();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return (downloads);
	}

	public static void deleteByPath(@NonNull Context context, @NonNull Uri uri)
	{
		// Matches the path column against the URI's string form, so the URI must equal the string
		// insertDownload or migrateToNewStorage stored.
		context.getContentResolver().delete(DownloadContentProvider.CONTENT_URI, "path = ?",
			new String[] { uri.toString() });
	}

	/**
	 * Stops every running download of DownloadManager2 (status 5), moves every status 1 row to
	 * status 5 and returns how many rows changed.
	 */
	public static int cancelPendingDownloads(@NonNull Context context)
	{
		// In-memory downloads change through setStatus first, then the table is updated by its own
		// status query, so a status 1 row with no matching in-memory download still moves to 5.
		for (Download runningDownload : DownloadManager2.getInstance(context).getDownloads())
		{
			if (runningDownload.status == 1)
				runningDownload.setStatus(5);
		}

		final ContentValues values = new ContentValues();
		values.put(COLUMNS[2], 5); // status

		return (context.getContentResolver().update(
			DownloadContentProvider.CONTENT_URI,
			values, "status = ?", new String[] { "1" }));
	}

	public static int restartStoppedDownloads(@NonNull Context context)
	{
		int started = 0;

		// Restarts each download DownloadManager2 holds at status 5, the status
		// cancelPendingDownloads sets. Only the manager's list is read, nothing is written to the
		// table here, and the count of started downloads is returned.
		for (Download pausedDownload : DownloadManager2.getInstance(context).getDownloads())
		{
			if (pausedDownload.status == 5)
			{
				DownloadManager2.getInstance(context).startDownload(pausedDownload);
				started++;
			}
		}

		return (started);
	}
}
