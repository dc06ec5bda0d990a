/*
 * Serves tables otr_epg and otr_recordings through "epg" and "recordings" URIs, each with a
 * numeric-suffix form. An EPG query that asks for "recorded" or "recording" is rewritten into a
 * LEFT JOIN with recordings that yields a computed recording flag. Inserting a recording whose
 * epg_id is already stored returns the existing row instead of failing. For "epg/<n>", n is a
 * cutoff compared with the end column, and for "recordings/<n>", n is an epg_id. applyBatch runs a
 * list of operations inside one database transaction.
 */
package com.eltaza.otrapp2.database.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Content provider for the EPG and the recordings
 */
public class EPGContentProvider extends ContentProvider {

    /**
     * All four URI patterns and both public URIs share this authority.
     */
    private static final String AUTHORITY = "com.eltaza.otrapp2.database.providers.epg_provider";
    public static final Uri EPG_URI =
            Uri.parse("content://" + AUTHORITY + "/epg");
    public static final Uri RECORDINGS_URI =
            Uri.parse("content://" + AUTHORITY + "/recordings");

    // used for the UriMatcher
    private static final int EPG = 10;
    /**
     * The number after "epg/" is used as an upper bound on end in delete and update; query does
     * not accept this form and throws.
     */
    private static final int EPG_ID = 20;
    private static final int RECORDINGS = 30;
    /**
     * The number after "recordings/" is matched against epg_id, not against _id.
     */
    private static final int RECORDING_ID = 40;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "epg", EPG);
        URI_MATCHER.addURI(AUTHORITY, "epg/#", EPG_ID);
        URI_MATCHER.addURI(AUTHORITY, "recordings", RECORDINGS);
        URI_MATCHER.addURI(AUTHORITY, "recordings/#", RECORDING_ID);
    }

    // database
    private ActivityDatabaseHelper dbHelper = null;

    @Override
    public boolean onCreate() {
        dbHelper = ActivityDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case EPG:
                // EPG queries need an explicit projection, because Arrays.asList throws
                // NullPointerException for a null array.
                List<String> columns = new ArrayList<>(Arrays.asList(projection));
                // iterate through all columns and remove only the recorded and recording from array
                boolean joinNeeded = false;
                Iterator<String> itr = columns.iterator();
                while (itr.hasNext()) {
                    String str = itr.next();
                    // Both names are removed because neither exists in otr_epg; a single computed
                    // recording column is added in their place below.
                    if ("recorded".equals(str) || "recording".equals(str)) {
                        itr.remove();
                        joinNeeded = true;
                    }
                }

                if (joinNeeded) {
                    // prefix the columns with the epg table
                    for (int i = 0; i < columns.size(); i++) {
                        // Every EPG column gets a table prefix because both joined tables have
                        // epg_id; for example, "epg_id" becomes "otr_epg.epg_id".
                        columns.set(i, "otr_epg." + columns.get(i));
                    }
                    // join epg and recordings
                    queryBuilder.setTables(
                            "otr_epg LEFT JOIN otr_recordings ON otr_epg.epg_id = otr_recordings.epg_id");
                    // Rows with a matching recording get 1, and rows where the left join found
                    // none get NULL in otr_recordings.epg_id and therefore 0. For example,
                    // {"epg_id", "recorded"} ends up as {"otr_epg.epg_id", "(CASE …) as
                    // recording"}.
                    columns.add("(CASE WHEN otr_recordings.epg_id > 0 THEN 1 ELSE 0 END) as recording");
                    projection = columns.toArray(new String[columns.size()]);
                } else {
                    // Set the table
                    queryBuilder.setTables("otr_epg");
                }
                break;
            case RECORDINGS:
                queryBuilder.setTables("otr_recordings");
                break;

            case RECORDING_ID:
                queryBuilder.setTables("otr_recordings");
                // For "recordings/42" only rows with epg_id = 42 are returned, ANDed with any
                // caller selection.
                queryBuilder.appendWhere("epg_id = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        queryBuilder.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null);
        AppUtils.onPause();
        // The writable database is used for reads as well.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case EPG:
                id = sqlDB.insert("otr_epg", null, values);
                break;
            case RECORDINGS:
                try {
                    // insertOrThrow is used so that a constraint violation arrives as a catchable
                    // exception instead of a -1 return.
                    id = sqlDB.insertOrThrow("otr_recordings", null, values);
                }
                catch (SQLiteConstraintException sce){
                    // look up the already stored recording by its epg_id
                    long epgId = values.getAsLong("epg_id");

                    Cursor query = sqlDB.query("otr_recordings", new String[]{"_id"},
                            "epg_id = ?", new String[]{String.valueOf(epgId)},
                            null, null, null);

                    // The existing row's _id becomes the result; if no row is found, id stays 0.
                    if (query.moveToNext()) {
                        id = query.getLong(0);
                    }
                    query.close();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Both tables return a relative "epg/<id>" Uri; a failed EPG insert gives "epg/-1".
        // Observers are notified in every case.
        return Uri.parse("epg" + "/" + id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        String epgId;
        switch (uriType) {
            case EPG:
                rowsDeleted = sqlDB.delete("otr_epg", selection, selectionArgs);
                break;
            case EPG_ID:
                epgId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(
                            "otr_epg",
                            "end<" + epgId,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "otr_epg",
                            "end<" + epgId + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case RECORDINGS:
                rowsDeleted = sqlDB.delete("otr_recordings", selection, selectionArgs);
                break;
            case RECORDING_ID:
                epgId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(
                            "otr_recordings",
                            "epg_id = " + epgId,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "otr_recordings",
                           "(" + selection + ") AND epg_id = " + epgId,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int itemsUpdated = 0;

        switch (uriType) {
            case EPG:
                itemsUpdated = sqlDB.update("otr_epg", values, selection, selectionArgs);
                break;
            case EPG_ID:
                // Same cutoff rule as delete: the number selects rows with end below it. Recording
                // URIs are not updatable and throw.
                String recordingId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    itemsUpdated = sqlDB.update(
                            "otr_epg",
                            values,
                            "end<" + recordingId,
                            null);
                } else {
                    itemsUpdated = sqlDB.update(
                            "otr_epg",
                            values,
                            "end<" + recordingId + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when nothing was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return itemsUpdated;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Fetches the helper if onCreate has not set it yet.
        if (dbHelper == null) {
            dbHelper = ActivityDatabaseHelper.getInstance(getContext());
        }
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        // All operations share one transaction, so they are committed together or rolled back
        // together.
        sqLiteDatabase.beginTransaction();

        try {
            int counter = 0;
            new StringBuilder("Apply ").append(operations.size()).append(" batch operations to DB");
            AppUtils.onPause();
            for (ContentProviderOperation op : operations) {
                // The array index is evaluated before ++counter, so the first operation's result
                // lands in results[0] and that operation receives 1 as its back-reference count.
                results[counter] = op.apply(this, results, ++counter);
            }
            // Reached only when every operation applied without throwing; otherwise endTransaction
            // rolls everything back.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (OperationApplicationException oae) {
            new StringBuilder("E::").append(oae.getLocalizedMessage());
            AppUtils.onPause();
            // The failure is rethrown after the finally block has ended the transaction.
            throw oae;
        } finally {
            try {
                // Any exception from ending the transaction is swallowed and a database-size
                // notification is shown; the results array is still returned.
                sqLiteDatabase.endTransaction();
            } catch (Exception sqle) {
                NotificationHelper.getInstance(getContext()).showDbSizeNotification();
            }
        }
        return results;
    }
}
