/*
 * Keeps the otr_recordings table, which links EPG ids to recording start times, with a unique
 * index on epg_id so each EPG id is held at most once. Table creation and migrations work on the
 * raw database during helper setup. Version 59 empties the table, rebuilds the index and schedules
 * an AuthedSyncJob to fill it again. Inserts, lookups and deletes go through EPGContentProvider's
 * recordings URI, and start times are compared as seconds since the epoch.
 */
package com.eltaza.otrapp2.database.epg;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.eltaza.otrapp2.database.providers.EPGContentProvider;
import com.eltaza.otrapp2.services.jobs.AuthedSyncJob;
import com.eltaza.otrapp2.util.Lumberjack;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.DateTime;

public final class RecordingTable
{
	/**
	 * Index 1 is epg_id and index 2 is starttime; the insert methods put Pair.first into epg_id
	 * and Pair.second into starttime.
	 */
	public static final String[] COLUMNS = new String[] { "_id", "epg_id", "starttime" };

	public static void createTable(SQLiteDatabase database)
	{
		Lumberjack.Function();

		// In the table the columns are ordered _id, starttime, epg_id, unlike the array; every
		// query here names its columns, so the difference does not affect them.
		database.execSQL("CREATE TABLE IF NOT EXISTS otr_recordings("
				 + COLUMNS[0] + " integer primary key autoincrement, "
				 + COLUMNS[2] + " integer not null, "
				 + COLUMNS[1] + " integer not null "
				 + ");");

		try
		{
			// create unique index to protect against multiple entries
			Lumberjack.Function();
			// A failure while building the index is caught, so table creation still succeeds; in
			// SQLite a unique index fails when duplicate epg_id values already exist.
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
					 + "otr_recordings_epg_id_idx ON otr_recordings (epg_id);");
		}
		catch (Exception exception)
		{
			Lumberjack.Function();
		}
	}

	@SuppressWarnings("MethodMayBeStatic")
	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		new StringBuilder("V::Table 'otr_recordings' upgrade from ").append(oldVersion).append(" -> ").append(newVersion);
		Lumberjack.Function();

		// An upgrade from 44 to 59 runs both case 45 and case 59, in that order.
		oldVersion++;
		while (oldVersion <= newVersion)
		{
			Lumberjack.Function();

			switch (oldVersion)
			{
				// migration to colum starttime
				case 45:
				{
					new StringBuilder("I::Run migration (").append(oldVersion)
						.append("). Add `starttime` to `otr_recordings`");
					Lumberjack.Function();

					try
					{
						// SQLite needs a default when a NOT NULL column is added to a filled
						// table, so older rows get starttime 0, and deleteExpiredRecordings then
						// counts them as past.
						database.execSQL("ALTER TABLE otr_recordings"
								 + " ADD COLUMN starttime integer NOT NULL default 0");
					}
					catch (Exception e)
					{
						new StringBuilder("I::Column(s) probably exist already: ").append(e.toString());
						Lumberjack.Function();
					}
					break;
				}

				// migration to make epg_id in otr_recordings unique and re-populated
				case 59:
				{
					new StringBuilder("I::Run migration (").append(oldVersion)
						.append("). Make `" + COLUMNS[1] +
							"` in `otr_recordings` unique and refresh recordings");
					Lumberjack.Function();
					try
					{
						new StringBuilder("I::Run migration (").append(oldVersion)
							.append("). Delete all recordings.");
						Lumberjack.Function();
						// Rows are removed before the unique index is rebuilt, so duplicate epg_id
						// values from before cannot make its creation fail.
						database.execSQL("DELETE FROM otr_recordings");

						new StringBuilder("I::Run migration (").append(oldVersion)
							.append("). Drop index.");
						Lumberjack.Function();
						// remove index
						database.execSQL("DROP INDEX IF EXISTS "
								 + "otr_recordings_epg_id_idx");

						new StringBuilder("I::Run migration (").append(oldVersion)
							.append("). Add unique index.");
						Lumberjack.Function();
						// (re)create unique index
						database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
								 + "otr_recordings_epg_id_idx "
								 + "ON otr_recordings (epg_id);");

						new StringBuilder("I::Run migration (").append(oldVersion)
							.append("). Reload all recordings.");
						Lumberjack.Function();

						// reload recordings
						final Handler dbHandler = new Handler(Looper.getMainLooper());
						dbHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								new AuthedSyncJob();
								AuthedSyncJob.schedule();
							}
						}, 1000);
					}
					catch (Exception e)
					{
						new StringBuilder("I::Problem modifying index: ").append(e.toString());
						Lumberjack.Function();
					}
					break;
				}
			}

			oldVersion++;
		}
	}

	// **********************************************************************
	// insert functions
	// **********************************************************************
	public static void insertRecordings(@NonNull Context context, Set<Pair<Long, Long>> userRecordings)
	{
		// An empty set returns at once without calling the provider.
		if (userRecordings.size() == 0)
			return;

		final ArrayList<ContentProviderOperation> recordingOps = new ArrayList<>();

		for (Pair<Long, Long> userRecording : userRecordings)
		{
			final ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(EPGContentProvider.RECORDINGS_URI);
			// Lets the provider yield its transaction between operations of a long batch.
			builder.withYieldAllowed(true);
			builder.withValue(COLUMNS[1], userRecording.first);
			builder.withValue(COLUMNS[2], userRecording.second);
			recordingOps.add(builder.build());
		}

		if (recordingOps.size() > 0)
		{
			try
			{
				// All inserts go to the provider's authority in one applyBatch call. Failures are
				// printed and not thrown, so callers cannot tell whether rows were written.
				context.getContentResolver().
					applyBatch("com.eltaza.otrapp2.database.providers.epg_provider", recordingOps);
			}
			catch (RemoteException exception)
			{
				//noinspection CallToPrintStackTrace
				exception.printStackTrace();
			}
			catch (OperationApplicationException exception)
			{
				//noinspection CallToPrintStackTrace
				exception.printStackTrace();
			}
		}
	}

	public static void insertRecording(@NonNull Context context, @NonNull Pair<Long, Long> userRecording)
	{
		// Builds a one-operation batch the same way insertRecordings builds each of its entries.
		final ArrayList<ContentProviderOperation> recordingOps = new ArrayList<>();

		final ContentProviderOperation.Builder builder =
			ContentProviderOperation.newInsert(EPGContentProvider.RECORDINGS_URI);
		builder.withYieldAllowed(true);
		builder.withValue(COLUMNS[1], userRecording.first);
		builder.withValue(COLUMNS[2], userRecording.second);
		recordingOps.add(builder.build());

		if (recordingOps.size() > 0)
		{
			try
			{
				context.getContentResolver().
					applyBatch("com.eltaza.otrapp2.database.providers.epg_provider", recordingOps);
			}
			catch (RemoteException exception)
			{
				//noinspection CallToPrintStackTrace
				exception.printStackTrace();
			}
			catch (OperationApplicationException exception)
			{
				//noinspection CallToPrintStackTrace
				exception.printStackTrace();
			}
		}
	}

	// **********************************************************************
	// query functions
	// **********************************************************************

	public static boolean hasRecording(@NonNull Context context, @IntRange(from = 1) long epgId)
	{
		boolean hasRecording = false;
		// The EPG id is appended to the recordings URI as a path segment, for example /1234 for id
		// 1234, and the provider selects by that segment.
		final Uri recordingUri =
			EPGContentProvider.RECORDINGS_URI.buildUpon().appendEncodedPath(
				String.valueOf(epgId)).build();
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(recordingUri, COLUMNS, null, null, null);

			// True when the provider returns at least one row for that EPG id.
			if (cursor != null)
				hasRecording = (cursor.getCount() > 0);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return (hasRecording);
	}

	public static void deleteExpiredRecordings(@NonNull Context context)
	{
		// Current time in whole seconds: 1,700,000,000,500 ms becomes 1,700,000,000, and rows
		// whose starttime is below it are deleted.
		final long now = DateTime.now().getMillis() / 1000;

		context.getContentResolver().delete(EPGContentProvider.RECORDINGS_URI,
			COLUMNS[2] + " < ?", new String[] { String.valueOf(now) });
	}

	public static void deleteUpcomingRecordings(@NonNull Context context)
	{
		// Uses >= so a recording starting in this very second counts as upcoming; together with
		// deleteExpiredRecordings, every start time falls into exactly one of the two deletes.
		final long now = DateTime.now().getMillis() / 1000;

		context.getContentResolver().delete(EPGContentProvider.RECORDINGS_URI,
			COLUMNS[2] + " >= ?", new String[] { String.valueOf(now) });
	}

	public static void deleteRecording(@NonNull Context context, @IntRange(from = 1) long epgId)
	{
		final Uri recordingUri =
			EPGContentProvider.RECORDINGS_URI.buildUpon().appendEncodedPath(
				String.valueOf(epgId)).build();

		// Deletes whatever the provider matches for the EPG id path segment, with no extra
		// selection.
		context.getContentResolver().delete(recordingUri, null, null);
	}
}
