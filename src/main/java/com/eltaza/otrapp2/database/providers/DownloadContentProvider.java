/*
 * Exposes table otr_downloads through two URI forms: "downloads" for the whole table and
 * "downloads/<n>", where n is a status value rather than a row id. For the numeric form, query,
 * delete and update combine that status with the caller's selection. query rejects projections
 * naming columns outside DownloadTable.COLUMNS. delete and update notify observers of the URI
 * whenever they run, insert notifies only after a row was written, and query registers its cursor
 * for those notifications. The database comes from the shared ActivityDatabaseHelper fetched in
 * onCreate.
 */
package com.eltaza.otrapp2.database.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.database.epg.DownloadTable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the downloads
 */
public class DownloadContentProvider extends ContentProvider {

    /**
     * This URI matches DOWNLOADS; appending a number such as "/2" makes it match DOWNLOAD_ID.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.eltaza.otrapp2.database.providers.download_provider/downloads");

    // used for the UriMatcher
    private static final int DOWNLOADS = 10;
    /**
     * For this match, the numeric path segment is compared with the status column, not with _id.
     */
    private static final int DOWNLOAD_ID = 20;

    private static final String BASE_PATH = "downloads";
    /**
     * Paths that match neither pattern return NO_MATCH, which every method turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.eltaza.otrapp2.database.providers.download_provider", BASE_PATH, DOWNLOADS);
        // "#" only matches digits, so "downloads/2" matches while "downloads/abc" does not.
        URI_MATCHER.addURI("com.eltaza.otrapp2.database.providers.download_provider", BASE_PATH + "/#", DOWNLOAD_ID);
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

        // check if the caller has requested a column which does not exists
        checkColumns(projection);

        // Set the table
        queryBuilder.setTables("otr_downloads");

        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case DOWNLOADS:
                break;
            case DOWNLOAD_ID:
                // adding the statusID to the original query
                queryBuilder.appendWhere("status IN (" + uri.getLastPathSegment() + ")");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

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
        long id;
        switch (uriType) {
            case DOWNLOADS:
                // Only the whole-table URI accepts inserts; "downloads/<n>" falls through to the
                // exception.
                id = sqlDB.insert("otr_downloads", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure; null is then returned and no observers are
        // notified.
        if (id == -1) {
            return null;
        }
        // Listeners on the given URI are notified after every successful insert.
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned Uri is relative, for example "downloads/5", so getLastPathSegment on it
        // yields "5".
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted;

        switch (uriType) {
            case DOWNLOADS:
                // A null selection deletes every download row.
                rowsDeleted = sqlDB.delete("otr_downloads", selection, selectionArgs);
                break;
            case DOWNLOAD_ID:
                String dlStatus = uri.getLastPathSegment();
                // For "downloads/3" with selection "x=?" the clause becomes "status=3 and (x=?)".
                // selectionArgs are only used when a selection is given.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(
                            "otr_downloads",
                            "status=" + dlStatus,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "otr_downloads",
                            "status=" + dlStatus + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int itemsUpdated;

        switch (uriType) {
            case DOWNLOADS:
                itemsUpdated = sqlDB.update("otr_downloads", values, selection, selectionArgs);
                break;
            case DOWNLOAD_ID:
                String dlStatus = uri.getLastPathSegment();
                // Mirrors delete: "downloads/3" with selection "x=?" updates rows where "status=3
                // and (x=?)", and selectionArgs are passed only when a selection is given.
                if (TextUtils.isEmpty(selection)) {
                    itemsUpdated = sqlDB.update(
                            "otr_downloads",
                            values,
                            "status=" + dlStatus,
                            null);
                } else {
                    itemsUpdated = sqlDB.update(
                            "otr_downloads",
                            values,
                            "status=" + dlStatus + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return itemsUpdated;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Checks if the requested columns are available. This no the same as check the
     * {@link SQLiteDatabase} internal behaviour.
     *
     * @param projection request columns. May be {@code null}.
     */
    private void checkColumns(String[] projection) {
        // A null projection skips the check, so a query requesting all columns is always allowed.
        String[] available = DownloadTable.COLUMNS;

        if (projection != null) {
            // Comparing sets makes duplicates and column order irrelevant; for example, {"status",
            // "status"} passes if status is a known column.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));

            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                // The exception is thrown as soon as one requested name is not in
                // DownloadTable.COLUMNS.
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
