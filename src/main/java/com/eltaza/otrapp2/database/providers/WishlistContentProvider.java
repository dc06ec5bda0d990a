/*
 * Serves the otr_wishlist table to content resolvers through three URI forms: all rows, a single
 * row chosen by numeric id, and rows whose term contains a given substring. Every operation first
 * classifies the URI with URI_MATCHER and then narrows the SQL by the matched form. For the id and
 * term forms, the restriction is combined with any selection the caller passes. query checks the
 * requested columns against WishlistTable.WISHLIST_COLUMNS and registers the cursor for change
 * notifications. insert, update and delete call notifyChange on the same URI, so those cursors can
 * requery. All methods use the helper that onCreate obtains, so onCreate must run before any of
 * them.
 */
package com.eltaza.otrapp2.database.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.database.epg.WishlistTable;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.Arrays;
import java.util.HashSet;

public class WishlistContentProvider extends ContentProvider {

    /**
     * Way to access the data
     * To use in code (query())
     */
    public static final Uri CONTENT_URI_WISHLISTS = Uri.parse(
            "content://com.eltaza.otrapp2.database.providers.wishlist_provider/wishlists");
    /**
     * Ends with a slash so an id can be appended as the last path segment. For example,
     * Uri.withAppendedPath(CONTENT_URI_ID, "5") gives .../wishlists/id/5, which matches code 20.
     */
    public static final Uri CONTENT_URI_ID = Uri.parse(
            "content://com.eltaza.otrapp2.database.providers.wishlist_provider/wishlists/id/");
    /**
     * Same pattern for search terms. The appended segment is passed through AppUtils.urlDecode
     * before it is used in a LIKE clause.
     */
    public static final Uri CONTENT_URI_TERM = Uri.parse(
            "content://com.eltaza.otrapp2.database.providers.wishlist_provider/wishlists/term/");

    /**
     * Maps the three URI forms to 10, 20 and 30. Those numbers are compared literally in the
     * switches of query, update and delete, so a change here must be made in every one of them.
     * Any other URI gives NO_MATCH and ends in the default branch's IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Tells a UriMatcher to return a certain value ("10") when
        // the URI matches with the given authority and path
        // The path can contain * (matches a string of any characters)
        // and # (matches a string of numeric characters)
        URI_MATCHER.addURI("com.eltaza.otrapp2.database.providers.wishlist_provider",
                "wishlists",
                10);
        // The # pattern accepts only a numeric segment. Because of that, the id can be
        // concatenated into SQL unquoted in the code-20 branches.
        URI_MATCHER.addURI("com.eltaza.otrapp2.database.providers.wishlist_provider",
                "wishlists/id/#",
                20);
        // The * pattern matches any single segment, so a term containing a slash must be encoded
        // in order to stay one segment.
        URI_MATCHER.addURI("com.eltaza.otrapp2.database.providers.wishlist_provider",
                "wishlists/term/*",
                30);
    }
    /**
     * Assigned in onCreate and dereferenced by every other method, so no call may come before
     * onCreate.
     */
    private ActivityDatabaseHelper database = null;


    @Override
    public boolean onCreate(){
        // Only the helper is obtained here. The database itself is opened by getWritableDatabase
        // on each call, and returning true reports a successful start.
        database = ActivityDatabaseHelper.getInstance(getContext());

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] strings,
                        @Nullable String where,
                        @Nullable String[] args,
                        @Nullable String sortOrder){

        SQLiteQueryBuilder builder;
        Cursor cursor;
        SQLiteDatabase db;
        int token;

        builder = new SQLiteQueryBuilder();
        // A null projection means all columns and skips the check. For example, {"term", "foo"}
        // throws unless "foo" appears in WishlistTable.WISHLIST_COLUMNS.
        if(strings != null){
            HashSet columnSet = new HashSet<>(Arrays.asList(strings));
            HashSet availCols = new HashSet<>(Arrays.asList(WishlistTable.WISHLIST_COLUMNS));
            // If the columns in the projection are not available, throw exception
            if(!availCols.containsAll(columnSet)){
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
        // Build the SQLITE query
        builder.setTables("otr_wishlist");
        token = URI_MATCHER.match(uri);
        switch(token){
            case 10:
                // Nothing to do here
                break;

            case 20:
                String id = uri.getLastPathSegment();
                // SQLiteQueryBuilder ANDs this appended condition with the caller's where. Id 5
                // with where "enabled=1" therefore selects only row 5, and only if that row also
                // satisfies enabled=1.
                builder.appendWhere("wishlist_id = " + id);
                break;

            case 30:
                String term = uri.getLastPathSegment();
                // Accept URL-encoded search string
                term = AppUtils.urlDecode(term);
                // sqlEscapeString wraps the pattern in single quotes and doubles any embedded
                // quote. A term of tat becomes term LIKE '%tat%', which matches every term
                // containing tat anywhere.
                builder.appendWhere("term LIKE " + DatabaseUtils.sqlEscapeString("%" + term + "%"));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Execute the query
        db = database.getWritableDatabase();
        cursor = builder.query(db, strings, where, args, null, null, sortOrder);
        // Ties the cursor to this URI. Later notifyChange calls on the URI by insert, update or
        // delete then signal observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri){
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values){
        int token = URI_MATCHER.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        // Only the base URI is accepted; the id and term forms are rejected for inserts.
        if(token != 10){
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long newID = db.insert("otr_wishlist", null, values);
        // SQLiteDatabase.insert returns -1 on failure. In that case null goes back to the caller
        // and no observers are notified.
        if(newID == -1){
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended directly to the base URI. For example, row 7 gives
        // .../wishlists/7.
        return Uri.withAppendedPath(CONTENT_URI_WISHLISTS, String.valueOf(newID));
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] selectionArgs){
        int token;

        SQLiteDatabase db;
        int status;

        token = URI_MATCHER.match(uri);
        db = database.getWritableDatabase();
        switch(token){
            case 10:
                // The caller's selection is passed through as it is. A null where updates every
                // row, and status is the number of rows changed.
                status = db.update("otr_wishlist", values, where, selectionArgs);
                break;

            case 20:
                String wishlistID = uri.getLastPathSegment();
                // With no caller selection, only the id condition applies, and any selectionArgs
                // are dropped because nothing is left to bind them to.
                if(TextUtils.isEmpty(where)){
                    status = db.update("otr_wishlist",
                            values,
                            "wishlist_id=" + wishlistID,
                            null);
                }else{
                    // The parentheses keep an OR inside the caller's clause from widening the
                    // match. For example, "wishlist_id=5 AND (a=1 OR b=2)" still touches only row
                    // 5.
                    status = db.update("otr_wishlist",
                            values,
                            "wishlist_id=" + wishlistID + " AND (" + where + ")",
                            selectionArgs);
                }
                break;

            case 30:
                String term = uri.getLastPathSegment();
                term = AppUtils.urlDecode(term);
                if(TextUtils.isEmpty(where)){
                    // Uses the same escaped substring match as query, so update and delete by term
                    // hit exactly the rows a term query returns.
                    status = db.update("otr_wishlist",
                            values,
                            "term LIKE " + DatabaseUtils.sqlEscapeString("%" + term + "%"),
                            null);
                }else{
                    status = db.update("otr_wishlist",
                            values,
                            "term LIKE " + DatabaseUtils.sqlEscapeString("%" + term + "%") + " AND (" + where + ")",
                            selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies even when status is 0, so observers requery after every successful call.
        getContext().getContentResolver().notifyChange(uri, null);
        return status;
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] selectionArgs){
        int token;

        SQLiteDatabase db;
        int status;

        token = URI_MATCHER.match(uri);
        db = database.getWritableDatabase();
        switch(token){
            case 10:
                // A null where deletes every row. The returned count tells the caller how many
                // rows were removed.
                status = db.delete("otr_wishlist", where, selectionArgs);
                break;

            case 20:
                String wishlistID = uri.getLastPathSegment();
                // Same id handling as update: with an empty where, only wishlist_id is tested and
                // selectionArgs are ignored.
                if(TextUtils.isEmpty(where)){
                    status = db.delete("otr_wishlist",
                            "wishlist_id=" + wishlistID,
                            null);
                }else{
                    status = db.delete("otr_wishlist",
                            "wishlist_id=" + wishlistID + " AND (" + where + ")",
                            selectionArgs);
                }
                break;

            case 30:
                String term = uri.getLastPathSegment();
                term = AppUtils.urlDecode(term);
                if(TextUtils.isEmpty(where)){
                    status = db.delete("otr_wishlist",
                            "term LIKE " + DatabaseUtils.sqlEscapeString("%" + term + "%"),
                            null);
                }else{
                    status = db.delete("otr_wishlist",
                            "term LIKE " + DatabaseUtils.sqlEscapeString("%" + term + "%") + " AND (" + where + ")",
                            selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers registered on this URI are told to requery even if no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return status;
    }
}
