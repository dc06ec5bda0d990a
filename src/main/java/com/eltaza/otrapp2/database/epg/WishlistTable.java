/*
 * Keeps the user's wishlists in table otr_wishlist. createTable and upgradeTable work on a given
 * SQLiteDatabase, while getAll, count, deleteAll and save go through the wishlist content provider
 * using the context's ContentResolver. The exception is count, which creates the table directly
 * through ActivityDatabaseHelper when the query reports it missing. save first calls exists to
 * choose between an update and an insert. Rows map onto Wishlist fields by column position, so
 * WISHLIST_COLUMNS, the schema and the cursor indices must stay in the same order.
 */
package com.eltaza.otrapp2.database.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.database.providers.WishlistContentProvider;
import com.eltaza.otrapp2.pojo.Wishlist;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Table responsible for storing the user's wishlists
 */
public final class WishlistTable {

    /**
     * Column order is load-bearing: getAll reads by index (0, 1, 2, 5, 6) and save writes by index
     * 1 to 6, so reordering or inserting a name shifts every mapping.
     */
    public static final String[] WISHLIST_COLUMNS = {
            "_id", "wishlist_id", "term", "genre", "station", "created", "created_nice"
    };

    /**
     * Every column except _id is not null, so any insert must supply non-null values for all six
     * of them.
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        AppUtils.onPause();
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS otr_wishlist(" +
                "_id integer primary key autoincrement, " +
                "wishlist_id integer not null, " +
                "term text not null, " +
                "genre text not null, " +
                "station text not null, " +
                "created integer not null, " +
                "created_nice text not null);");
    }

    /**
     * Applies each version step from oldVersion + 1 up to newVersion in turn, for example 48 to 50
     * runs step 49 and then step 50. Both steps currently change nothing, versions without a case
     * are passed over, and the loop does not run when oldVersion is not below newVersion.
     */
    public static void upgradeTable(int oldVersion, int newVersion) {
        new StringBuilder("V::Table 'otr_wishlist' upgrade from ").append(oldVersion).append(" -> ").append(newVersion);
        AppUtils.onPause();
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            AppUtils.onPause();
            switch (i) {
                case 49:
                    new StringBuilder("I::Run migration (").append(i).append("). NOOP.");
                    AppUtils.onPause();
                    break;

                case 50:
                    new StringBuilder("I::Run migration (").append(i).append("). NOOP.");
                    AppUtils.onPause();
                    break;
            }
        }
    }

    /**
     * Will return a list of {@link Wishlist} items that the user defined before.
     *
     * @param context valid {@link Context}. Cannot be {@code null}.
     * @return List of Wishlist. Non null list.
     */
    @NonNull
    public static List<Wishlist> getAll(@NonNull Context context) {
        List<Wishlist> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            // No selection or sort order is passed, so every row comes back in whatever order the
            // provider returns.
            cursor = context.getContentResolver().query(
                    WishlistContentProvider.CONTENT_URI_WISHLISTS, WISHLIST_COLUMNS, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Wishlist wishlist = new Wishlist();
                    // _id becomes sortIndex, wishlist_id becomes number and term becomes name;
                    // genre and station (indices 3 and 4) are not read.
                    wishlist.sortIndex = cursor.getInt(0);
                    wishlist.number = cursor.getInt(1);
                    wishlist.name = cursor.getString(2);
                    wishlist.createdAt = cursor.getLong(5);
                    wishlist.description = cursor.getString(6);

                    new StringBuilder("V::Wishlist from DB: ").append(wishlist);
                    AppUtils.onPause();

                    result.add(wishlist);
                }
            }
        } catch (OutOfMemoryError e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onStart();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * @param context valid {@link Context}. Cannot be {@code null}.
     * @return return default(0) if no item found else the number of wishlist items.
     */
    public static int count(@NonNull Context context) {
        int result = 0;

        Cursor cursor = null;
        try {
            // Only _id is projected because just the row count is needed from getCount.
            cursor = context.getContentResolver().query(
                    WishlistContentProvider.CONTENT_URI_WISHLISTS,
                    new String[]{WishlistTable.WISHLIST_COLUMNS[0]},
                    null, null, null);

            if (cursor != null) {
                result = cursor.getCount();
            }
        } catch (OutOfMemoryError e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onStart();
        } catch (SQLiteException sqle) {
            // When the table is missing, it is created with the same statement as createTable and
            // the method still returns 0; the two statements must be kept identical.
            if (sqle.toString().contains("no such table: ")) {
                String qry = "CREATE TABLE IF NOT EXISTS otr_wishlist(" +
                        "_id integer primary key autoincrement, " +
                        "wishlist_id integer not null, " +
                        "term text not null, " +
                        "genre text not null, " +
                        "station text not null, " +
                        "created integer not null, " +
                        "created_nice text not null);";
                new StringBuilder("I::Creating database 'otr_wishlist' due to ").append(sqle);
                AppUtils.onPause();
                ActivityDatabaseHelper.getInstance(context).database.execSQL(qry);
            } else {
                // Any other SQLite error is reported to Crashlytics, and the count stays 0.
                Crashlytics.logException(sqle);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return result;
    }

    public static int deleteAll(@NonNull Context context) {
        try {
            // With no selection, every wishlist row is deleted; the provider's row count is
            // returned, or 0 after an OutOfMemoryError.
            return context.getContentResolver().delete(WishlistContentProvider.CONTENT_URI_WISHLISTS, null, null);
        } catch (OutOfMemoryError e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onStart();
        }
        return 0;
    }

    /**
     * Will save the wishlist to the database.
     *
     * @param context  valid {@link Context}. Cannot be {@code null}.
     * @param wishlist the wishlist to be inserted. Cannot be {@code null}.
     * @return -1 if operation has failed, -2 if the wishlist was updated.  <i>wishlist.sortIndex</i> otherwise.
     */
    public static int save(@NonNull Context context, @NonNull Wishlist wishlist) {
        ContentValues values = new ContentValues();
        values.put(WISHLIST_COLUMNS[1], wishlist.number);
        values.put(WISHLIST_COLUMNS[2], wishlist.name);
        // Genre and station are not modelled on Wishlist, but the columns are not null, so empty
        // strings are stored.
        values.put(WISHLIST_COLUMNS[3], "");
        values.put(WISHLIST_COLUMNS[4], "");
        values.put(WISHLIST_COLUMNS[5], wishlist.createdAt);
        values.put(WISHLIST_COLUMNS[6], wishlist.description);

        // Both the lookup and the following update address the row through CONTENT_URI_ID with the
        // wishlist number appended.
        if (exists(context, wishlist.number)) {
            // update
            new StringBuilder("V::Has Wishlist: ").append(wishlist.number);
            AppUtils.onPause();
            int updated = context.getContentResolver().update(Uri.withAppendedPath(WishlistContentProvider.CONTENT_URI_ID,
                    String.valueOf(wishlist.number)), values, null, null);

            AppUtils.onPause();
            // An update reports -2 when at least one row changed and -1 otherwise, and it leaves
            // sortIndex untouched.
            return updated > 0 ? -2 : -1;

        } else {
            // insert
            new StringBuilder("W::Has NOT Wishlist: ").append(wishlist.number);
            AppUtils.onPause();
            Uri newUri = context.getContentResolver().insert(WishlistContentProvider.CONTENT_URI_WISHLISTS, values);
            if (newUri != null) {
                new StringBuilder("I::Wishlist inserted id: ").append(newUri.getLastPathSegment());
                AppUtils.onPause();
                try {
                    // The inserted row's id is taken from the last path segment; for example, a
                    // returned path ending in "17" sets sortIndex to 17 and returns 17. A
                    // non-numeric segment yields -1.
                    int pos = Integer.parseInt(newUri.getLastPathSegment());
                    wishlist.sortIndex = pos;
                    return wishlist.sortIndex;
                } catch (NumberFormatException nfe) {
                    // NOOP
                    return -1;
                }
            }
        }
        // Reached only when the insert returned a null Uri.
        return -1;
    }

    /**
     * @param context        valid {@link Context}. Cannot be {@code null}.
     * @param wishlistNumber wishlist number
     * @return true if a wishlist with this number is stored, false otherwise
     */
    private static boolean exists(@NonNull Context context, int wishlistNumber) {
        // No exception is caught here, so query failures propagate into save.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(WishlistContentProvider.CONTENT_URI_ID,
                    String.valueOf(wishlistNumber)), WISHLIST_COLUMNS, null, null, null);
            if (cursor != null) {
                result = cursor.getCount() > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
