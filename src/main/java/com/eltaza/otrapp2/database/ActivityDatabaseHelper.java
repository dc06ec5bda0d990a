/*
 * Keeps one process-wide SQLiteOpenHelper for the database file activity_main.db at schema version
 * 59, and opens it for writing as soon as the helper is built. On a fresh install onCreate builds
 * the download, EPG, wishlist, station and recording tables at their current layout. On a version
 * bump onUpgrade walks each version step itself, then hands the old and new version numbers to
 * each table class, which runs its own migrations. Callers reach the open database through
 * getInstance and the public database field.
 */
package com.eltaza.otrapp2.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;

import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.database.epg.WishlistTable;
import com.eltaza.otrapp2.util.Lumberjack;
import com.eltaza.otrapp2.services.NightService;
import com.google.android.gms.gcm.GcmNetworkManager;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class ActivityDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Volatile, so the double-checked lookup in getInstance sees a fully built helper from any
	 * thread.
	 */
	private static volatile ActivityDatabaseHelper instance = null;
	/**
	 * Holds the application context rather than the caller's, so the helper does not keep an
	 * activity alive; onUpgrade reads it to reach GcmNetworkManager.
	 */
	private WeakReference<Context> contextRef = null;

	public SQLiteDatabase database = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ActivityDatabaseHelper(@NonNull Context context, @NonNull String name)
	{
		// 59 is the current schema version. Raising it makes SQLiteOpenHelper call onUpgrade with
		// the stored and new versions, so a new migration step must be keyed to the raised number.
		super(context, name, null, 59, null);

		this.contextRef = new WeakReference<>(context.getApplicationContext());

		// On a new instance the field is still null, so the database is opened here;
		// getWritableDatabase runs onCreate or onUpgrade first when the file needs it.
		if ((this.database == null) || (!this.database.isOpen()))
			openDatabase();
	}

	/**
	 * Implements the singleton pattern.
	 *
	 * @param context Current context.
	 *
	 * @return An ActivityDatabaseHelper instance.
	 */
	@NonNull
	public static ActivityDatabaseHelper getInstance(@NonNull Context context)
	{
		// The unlocked check skips the lock once the instance exists. The second check inside the
		// lock stops two threads that both saw null from each building a helper. The application
		// context of the first caller is the one kept.
		if (instance == null)
		{
			synchronized (ActivityDatabaseHelper.class)
			{
				if (instance == null)
					instance = new ActivityDatabaseHelper(context, "activity_main.db");
			}
		}

		return instance;
	}


	private synchronized void openDatabase()
	{
		this.database = this.getWritableDatabase();
	}

	@Override
	public void close()
	{
		this.database.close();
	}

	@Override
	public void onCreate(@NonNull SQLiteDatabase database)
	{
		Lumberjack.Function();

		// Runs only when the file has no schema yet and builds every table at its current layout,
		// so the version steps in onUpgrade do not run for new installs.
		DownloadTable.createTable(database);
		EpgDatabase.createTable(database);
		WishlistTable.createTable(database);
		StationTable.createTable(database);
		RecordingTable.createTable(database);
	}

	@Override
	public void onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion)
	{
		new StringBuilder("V::Upgrade database from ").append(oldVersion).append(" -> ").append(newVersion);
		Lumberjack.Function();

		// Steps through each version after oldVersion up to newVersion, so an upgrade from 52 to
		// 55 runs cases 53, 54 and 55 in order; versions without a case do nothing here.
		for (int upgradeTo = oldVersion + 1; upgradeTo <= newVersion; upgradeTo++)
		{
			Lumberjack.Function();

			switch (upgradeTo)
			{
				case 53:
					Lumberjack.Function();
					StationTable.createTable(database);
					break;
				case 54:
					Lumberjack.Function();
					// RecordingTable.createTable uses CREATE TABLE IF NOT EXISTS, so this step
					// also passes when the table is already there.
					RecordingTable.createTable(database);
					break;
				case 55:
					Lumberjack.Function();

					// Case 55 has no table change; it cancels every task of the NightService
					// component.
					GcmNetworkManager.getInstance(this.contextRef.get()).cancelAllTasks(NightService.class);

					break;
			}
		}

		// The table classes run after the loop and receive the full version range, each checking
		// its own version numbers; WishlistTable and StationTable get no database handle.
		DownloadTable.upgradeTable(database, oldVersion, newVersion);
		EpgDatabase.upgradeTable(database, oldVersion, newVersion);
		WishlistTable.upgradeTable(oldVersion, newVersion);
		StationTable.upgradeTable(oldVersion, newVersion);
		RecordingTable.upgradeTable(database, oldVersion, newVersion);
	}
}
