package com.eltaza.otrapp2.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.database.epg.StationTable;

/**
 * Brings the stored data of an older install up to date before the app uses it.
 */
public final class MigrationManager {

    public Context context;
    public SQLiteDatabase database;

    public MigrationManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Opening the database runs the table upgrades of ActivityDatabaseHelper; the station choice
     * that old versions kept in the legacy cache entry is then moved into the station table.
     */
    @NonNull
    public MigrationManager migrateToLatest() {
        database = ActivityDatabaseHelper.getInstance(context).database;
        StationTable.importStations(context);
        return this;
    }
}
