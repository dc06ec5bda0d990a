package com.eltaza.otrapp2.database.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;

/**
 * Access to the otr_station table: all rows, or one station by its name.
 */
public class StationContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.eltaza.otrapp2.database.providers.station_provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stations");
    /**
     * Append the station name with Uri.withAppendedPath.
     */
    public static final Uri ITEM_URI = Uri.parse("content://" + AUTHORITY + "/stations/name");

    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "stations", 10);
        URI_MATCHER.addURI(AUTHORITY, "stations/name/*", 20);
    }
    private ActivityDatabaseHelper database = null;

    @Override
    public boolean onCreate() {
        database = ActivityDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String where,
                        @Nullable String[] args, @Nullable String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("otr_station");
        String[] selectionArgs = args;
        if (match(uri) == 20) {
            where = byName(where);
            selectionArgs = withName(uri, args);
        }
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = builder.query(db, projection, where, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (match(uri) != 10) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long newID = database.getWritableDatabase().insert("otr_station", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ITEM_URI.buildUpon().appendPath(values.getAsString("name")).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int status;
        if (match(uri) == 20) {
            status = database.getWritableDatabase().update("otr_station", values, byName(where), withName(uri, selectionArgs));
        } else {
            status = database.getWritableDatabase().update("otr_station", values, where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return status;
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] selectionArgs) {
        int status;
        if (match(uri) == 20) {
            status = database.getWritableDatabase().delete("otr_station", byName(where), withName(uri, selectionArgs));
        } else {
            status = database.getWritableDatabase().delete("otr_station", where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return status;
    }

    private static int match(@NonNull Uri uri) {
        int token = URI_MATCHER.match(uri);
        if (token == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return token;
    }

    private static String byName(String where) {
        return TextUtils.isEmpty(where) ? "name = ?" : "name = ? AND (" + where + ")";
    }

    private static String[] withName(@NonNull Uri uri, String[] args) {
        int count = args == null ? 0 : args.length;
        String[] all = new String[count + 1];
        all[0] = uri.getLastPathSegment();
        for (int i = 0; i < count; i++) {
            all[i + 1] = args[i];
        }
        return all;
    }
}
