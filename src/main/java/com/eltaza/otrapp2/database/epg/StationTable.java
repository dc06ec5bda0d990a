/*
 * Wraps access to the otr_station table: its SQLite schema and step-by-step migration, plus reads
 * and writes that go through the station content provider's collection URI and its per-title item
 * URI. Reads map each cursor row of COLUMNS onto a Station, ordered by the sorting column. Writes
 * share one pattern: check whether a row exists for the title, update it through the item URI, and
 * insert when no row changed. importStations moves a legacy channel list out of the HTTP file
 * cache, replaceStations prunes rows before that upsert, and cacheLogos downloads missing station
 * logos on a thread pool into the app cache directory.
 */
package com.eltaza.otrapp2.database.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.eltaza.otrapp2.database.providers.StationContentProvider;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.http.cache.EmptyContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.cache.HttpCacheProvider;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.ChannelList;
import com.eltaza.otrapp2.pojo.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/*
 *	CLASS StationTable
 *  ------------------
 *	Hilfsklasse.
 *
 * 	Hier werden die CRUD-Operationen der Stations-Tabelle
 * 	delegiert
 *
 */

public final class StationTable {

    /**
     * Projection used by the readers; cursor indices follow this array, not the table's column
     * order, so index 6 is priority and index 7 is sorting.
     */
    public static final String[] COLUMNS = { "_id", "name", "language", "country", "favourite", "enabled", "priority", "sorting" };

    /**
     * IF NOT EXISTS makes repeated calls leave an existing table and its rows unchanged; unset
     * columns fall back to the defaults given here.
     */
    public static void createTable(SQLiteDatabase database) {

        AppUtils.onPause();

        StringBuilder buffer = new StringBuilder();

        buffer.append("CREATE TABLE IF NOT EXISTS otr_station(");
        buffer.append("_id integer primary key autoincrement, ");
        buffer.append("name text not null, ");
        buffer.append("language text not null default 'de', ");
        buffer.append("country text not null default 'de', ");
        buffer.append("favourite int not null default 0, ");
        buffer.append("enabled int not null default 0, ");
        buffer.append("sorting int not null default 0, ");
        buffer.append("priority int not null default 0");
        buffer.append(");");

        String sql = buffer.toString();

        database.execSQL(sql);

    }

    public static void upgradeTable(int oldVersion, int newVersion) {

        new StringBuilder("V::Table 'otr_station' upgrade from ")
                .append(oldVersion)
                .append(" -> ")
                .append(newVersion);
        AppUtils.onPause();

        // Visits each version after oldVersion up to newVersion, so going from 47 to 50 runs steps
        // 48, 49 and 50; only 49 has a case, and it changes nothing.
        for (int nextVersion = oldVersion + 1; nextVersion <= newVersion; ++nextVersion) {

            AppUtils.onPause();

            switch (nextVersion) {
                case 49:

                    new StringBuilder("I::Run migration (")
                            .append(nextVersion)
                            .append("). NOOP.");
                    AppUtils.onPause();

                    break;
            }

        }

    }

    /*
     *  Liest die Einträge aus der Stations-Tabelle in eine ArrayList, und gibt sie zur Weiterverarbeitung zurück.
     *
     */

    @NonNull
    public static List<Station> getStations(@NonNull Context context) {

        List<Station> stations = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context
                    .getContentResolver()
                    .query(StationContentProvider.CONTENT_URI, COLUMNS, null, null, "sorting ASC");
            // A null cursor yields an empty list rather than an exception.
            if (cursor == null)
                return stations;

            while (cursor.moveToNext()) {
                Station station = new Station();
                station.setTitle(cursor.getString(1));
                station.language = cursor.getString(2);
                station.country = cursor.getString(3);
                // Flags are stored as ints, and only the value 1 counts as true.
                station.favourite = cursor.getInt(4) == 1;
                station.enabled = cursor.getInt(5) == 1;
                // priority fills sortOrder and sorting fills position; the _id at index 0 is not
                // read.
                station.sortOrder = cursor.getInt(6);
                station.position = cursor.getInt(7);
                stations.add(station);
            }

        } catch (OutOfMemoryError oomError) {

            // When memory runs out, the stations read so far are still returned, so the list may
            // be partial.
            new StringBuilder("E::").append(oomError.toString());
            AppUtils.onStart();

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return stations;
    }

    /*
     *  Liest die aktivierten Einträge aus der Stations-Tabelle in eine ArrayList, und gibt sie zur Weiterverarbeitung zurück.
     *
     */

    @NonNull
    public static List<Station> getEnabledStations(@NonNull Context context) {

        List<Station> stations = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Same mapping as getStations, limited to rows whose enabled column is 1.
            cursor = context
                    .getContentResolver()
                    .query(StationContentProvider.CONTENT_URI, COLUMNS, "enabled = ?", new String[] { "1" }, "sorting ASC");
            if (cursor == null)
                return stations;

            while (cursor.moveToNext()) {
                Station station = new Station();
                station.setTitle(cursor.getString(1));
                station.language = cursor.getString(2);
                station.country = cursor.getString(3);
                station.favourite = cursor.getInt(4) == 1;
                station.enabled = cursor.getInt(5) == 1;
                station.sortOrder = cursor.getInt(6);
                station.position = cursor.getInt(7);
                stations.add(station);
            }

        } catch (OutOfMemoryError oomError) {

            new StringBuilder("E::").append(oomError.toString());
            AppUtils.onStart();

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return stations;
    }

    /**
     * Imports the legacy channel list once: the cache entry is deleted after a successful parse,
     * so a later call returns early at the existence check.
     */
    public static void importStations(@NonNull Context context) {

        ChannelList legacyList;
        try {

            FileCache fileCache = HttpCacheProvider.create(context);
            File cacheFile = new File(fileCache.cacheDir + "com.eltaza.otrapp.dialogs.MANAGE_CHANNEL");
            System.currentTimeMillis();
            cacheFile.lastModified();

            // No legacy cache file means nothing to import.
            if (!cacheFile.exists()) return;

            String jsonString = fileCache.fetch("com.eltaza.otrapp.dialogs.MANAGE_CHANNEL", -1L, new EmptyContentSupplier());
            AppUtils.onPause();

            legacyList = ChannelList.parse(jsonString);
            fileCache.delete("com.eltaza.otrapp.dialogs.MANAGE_CHANNEL");

        } catch (JSONException jsonError) {
            // Unparseable JSON becomes an empty list, so nothing is imported; the cache entry is
            // kept because the delete comes after the parse.
            legacyList = new ChannelList();
        }

        if (legacyList.channels.size() > 0) {

            Station[] stations = new Station[legacyList.channels.size()];
            for (int it = 0; it < legacyList.channels.size(); it++) {
                Channel channel = legacyList.channels.get(it);
                stations[it] = new Station();
                stations[it].setTitle(channel.name);
                stations[it].language = channel.language;
                // The list index becomes both priority and sorting, so the third channel gets 2
                // for each.
                stations[it].sortOrder = it;
                stations[it].position = it;
                // The legacy enabled flag sets both favourite and enabled.
                stations[it].favourite = channel.enabled;
                stations[it].enabled = channel.enabled;
            }

            for (Station station : stations) {

                ContentValues contentValues = new ContentValues();
                contentValues.put("name", station.title);
                contentValues.put("language", station.language);
                contentValues.put("country", station.country);
                contentValues.put("favourite", station.favourite ? 1 : 0);
                contentValues.put("enabled", station.enabled ? 1 : 0);
                contentValues.put("sorting", station.position);
                // Index 0 writes no priority, so an insert takes the column default 0 and an
                // update keeps the stored value.
                if (station.sortOrder > 0) {
                    contentValues.put("priority", station.sortOrder);
                }

                // Short-circuit upsert: a missing title inserts directly; otherwise the row is
                // updated by title, and an update touching no rows falls back to insert.
                if (!hasStation(context, station) || context
                        .getContentResolver()
                        .update(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), contentValues, null, null) <= 0) {

                    context.getContentResolver()
                            .insert(StationContentProvider.CONTENT_URI, contentValues);
                }

            }

        }

    }

    /**
     * Upserts name, language, country, sorting and a positive priority; favourite and enabled are
     * not written, so updated rows keep their flags and new rows get the default 0.
     */
    public static void saveStations(@NonNull Context context, @NonNull Station... stations) {

        for (Station station : stations) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("name", station.title);
            contentValues.put("language", station.language);
            contentValues.put("country", station.country);
            contentValues.put("sorting", station.position);
            if (station.sortOrder > 0) {
                contentValues.put("priority", station.sortOrder);
            }

            if (!hasStation(context, station) || context
                    .getContentResolver()
                    .update(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), contentValues, null, null) <= 0) {

                context.getContentResolver()
                        .insert(StationContentProvider.CONTENT_URI, contentValues);

            }

        }

    }

    public static void replaceStations(@NonNull Context context, @NonNull Station... stations) {

        // An empty array returns before the delete, so no rows are removed.
        if (stations.length == 0) {
            return;
        }

        String titles[] = new String[stations.length];
        for (int it = 0; it < stations.length; it++) {
            // Anführungszeichen maskieren, die Namen landen in SQL-String-Literalen
            String title = stations[it].title;
            // Doubling single quotes keeps titles intact inside the SQL literal: Rock'n becomes
            // Rock''n.
            titles[it] = title != null ? title.replace("'", "''") : null;
        }

        // Joined with ',' and wrapped by the delete's (' and '), the titles ARD and ZDF form
        // ('ARD','ZDF').
        String joinedTitles = AppUtils.joinStrings(titles, "','");

        // Alle nicht mehr übergebenen oder deaktivierten Stationen löschen
        context.getContentResolver()
                .delete(StationContentProvider.CONTENT_URI, "name NOT IN ('" + joinedTitles + "') OR enabled = ?", new String[] { "0" });

        // Same upsert as saveStations, run after pruning so only the passed titles remain, apart
        // from rows the delete removed for being disabled.
        for (Station station : stations) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("name", station.title);
            contentValues.put("language", station.language);
            contentValues.put("country", station.country);
            contentValues.put("sorting", station.position);
            if (station.sortOrder > 0) {
                contentValues.put("priority", station.sortOrder);
            }

            if (!hasStation(context, station) || context
                    .getContentResolver()
                    .update(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), contentValues, null, null) <= 0) {

                context.getContentResolver()
                        .insert(StationContentProvider.CONTENT_URI, contentValues);
            }

        }

    }

    /**
     * True when the item URI for the station's title returns at least one row.
     */
    private static boolean hasStation(@NonNull Context context, @NonNull Station station) {

        boolean hasStation = false;

        Cursor cursor = context.getContentResolver()
                .query(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), COLUMNS, null, null, null);
        if (cursor != null) {
            try {

                if (cursor.getCount() > 0) {
                    hasStation = true;
                }

            } finally {

                cursor.close();
            }
        }

        return hasStation;
    }

    /**
     * Returns the stored enabled flag and copies it into station; when no row matches, it returns
     * false and leaves station unchanged.
     */
    public static boolean loadEnabledState(@NonNull Context context, @NonNull Station station) {

        boolean isEnabled = false;

        Cursor cursor = context.getContentResolver()
                .query(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), new String[] { "enabled" }, null, null, null);
        if (cursor != null) {
            try {

                if (cursor.moveToNext()) {
                    isEnabled = cursor.getInt(0) != 0;
                    station.enabled = isEnabled;
                }

            } finally {

                cursor.close();
            }
        }

        return isEnabled;
    }

    /*
     *  CACHE LOGOS
     */

    public static void cacheLogos(@NonNull Context context, @NonNull Station... stations) {

        // Logos go into a subdirectory of the app cache; if it cannot be created, files go
        // straight into the cache directory.
        File logoDir = new File(context.getCacheDir(), "station-logo-cache");

        int processors = Runtime.getRuntime().availableProcessors();
        // The pool has twice as many threads as processors and an unbounded queue, so every
        // missing logo is queued.
        ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(processors * 2, processors * 2, 60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        for (Station station : stations) {

            // File name is the lower-cased title with spaces as %20, so Das Erste becomes
            // das%20erste; it is also the name used in the download URL.
            final String fileName = station.title.toLowerCase().replace(" ", "%20");

            final File logoFile;
            if (!logoDir.exists() && !logoDir.mkdirs()) {
                logoFile = new File(context.getCacheDir(), fileName);
            }
            else {
                logoFile = new File(logoDir, fileName);
            }

            // Bild bereits gecacht, nichts tun
            if (logoFile.exists()) {
                continue;
            }

            mThreadPoolExecutor.execute(new Runnable() {
                @Override
                public final void run() {

                    Bitmap logoBmp = null;
                    FileOutputStream file = null;
                    boolean written = false;

                    try {

                        // A null bitmap ends the task before any file is opened, so nothing is
                        // written or deleted.
                        logoBmp = AppUtils.downloadBitmap("https://static.media.example/images/easy/stationlogos/white/" + fileName + ".gif");
                        if (logoBmp == null) return;

                        file = new FileOutputStream(logoFile);
                        // The downloaded GIF is stored as JPEG at quality 100; compress reports
                        // whether writing succeeded.
                        written = logoBmp.compress(Bitmap.CompressFormat.JPEG, 100, file);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {

                        // Recycling frees the bitmap's pixel memory once it is written or the
                        // write has failed.
                        if (logoBmp != null) logoBmp.recycle();

                        try {
                            if (file != null) {
                                file.close();
                            }
                        } catch (  IOException e) {
                            written = false;
                            e.printStackTrace();
                        }

                        // An incomplete file is removed so the logo is fetched again later.
                        if (file != null && !written) logoFile.delete();
                    }
                }
            });


        }

        // Keine neuen Aufgaben annehmen, bereits eingereihte laufen weiter
        mThreadPoolExecutor.shutdown();

    }

    /**
     * Reads the highest sorting value by sorting descending and taking the first row; an empty
     * table or a null cursor gives 0.
     */
    public static int getMaxSorting(@NonNull Context context) {

        int sorting = 0;

        Cursor cursor = context.getContentResolver()
                .query(StationContentProvider.CONTENT_URI, new String[] { "sorting" }, null, null, "sorting DESC");
        if (cursor != null) {
            try {

                if (cursor.moveToNext()) {
                    sorting = cursor.getInt(0);
                }

            } finally {

                cursor.close();
            }
        }

        return sorting;
    }

    /**
     * Update only: all fields, including a zero priority, overwrite the row with the same title,
     * and titles with no row are skipped without inserting.
     */
    public static void updateStations(@NonNull Context context, @NonNull Station... stations) {

        for (Station station : stations) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("name", station.title);
            contentValues.put("language", station.language);
            contentValues.put("country", station.country);
            contentValues.put("favourite", station.favourite ? 1 : 0);
            contentValues.put("enabled", station.enabled ? 1 : 0);
            contentValues.put("priority", station.sortOrder);
            contentValues.put("sorting", station.position);

            context.getContentResolver()
                    .update(Uri.withAppendedPath(StationContentProvider.ITEM_URI, String.valueOf(station.title)), contentValues, null, null);
        }

    }

    /**
     * With no selection every row is set enabled; returns how many rows the provider reports as
     * updated.
     */
    public static int enableAll(@NonNull Context context) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("enabled", 1);

        return context
                .getContentResolver()
                .update(StationContentProvider.CONTENT_URI, contentValues, null, null);

    }

    /**
     * Counterpart of enableAll: clears enabled on every row and returns the updated row count.
     */
    public static int disableAll(@NonNull Context context) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("enabled", 0);

        return context
                .getContentResolver()
                .update(StationContentProvider.CONTENT_URI, contentValues, null, null);

    }

    /**
     * Counts rows with enabled = 1 through the cursor size; a null cursor gives 0.
     */
    public static int countEnabled(@NonNull Context context) {

        int count = 0;

        Cursor cursor = context
                .getContentResolver()
                .query(StationContentProvider.CONTENT_URI, COLUMNS, "enabled = ?", new String[] { "1" }, null);

        if (cursor != null) {
            try {

                count = cursor.getCount();

            } finally {

                cursor.close();
            }
        }

        return count;
    }

}
