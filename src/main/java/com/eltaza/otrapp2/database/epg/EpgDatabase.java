/*
 * Keeps a local TV guide in the otr_epg table, reached through EPGContentProvider: it creates and
 * migrates the schema, downloads guide XML through OtrApiClient, turns the XML into batched
 * inserts and answers the app's queries as EpgEntry objects. The station fetches first drop
 * stations that hasStationEpg already finds stored. All fetches then stream the export and hand a
 * pull parser to parseEpgXml. When parsing throws, the same data is requested again as text to
 * choose between retrying (up to three attempts), clearing the cached API key, or recording that
 * an HTML page came back. Times in the table are Unix seconds, compared with strftime('%s','now'),
 * and the query methods read the 22 columns listed in columnNames. Callers follow progress through
 * EpgCallback: onError comes before a download, onStart after a parse or when nothing needs
 * fetching, and onFinished when a parse or the attempts end.
 */
package com.eltaza.otrapp2.database.epg;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.database.providers.EPGContentProvider;
import com.eltaza.otrapp2.database.providers.WishlistLoader;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.CompletionCallback;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Wishlist;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class EpgDatabase {

    public final String modelUri = "com.eltaza.otrapp2.DB.EPGMODEL.URI";
    // columns in which results are returned
    public static final String[] columnNames = {
            "_id",
            "epg_id",
            "begin",
            "end",
            "length",
            "channel",
            "title",
            "type",
            "description",
            "highlight",
            "weekday",
            "wdh",
            "programmings",
            "rating",
            "request_file",
            "download_link",
            "info_link",
            "program_link",
            "recording",
            "recorded",
            "in_db",
            "recording_notified"
    };

    // Declares no methods of its own; the callbacks this class invokes (onStart, onProgress,
    // onError, onFinished) come from CompletionCallback.
    public interface EpgCallback extends CompletionCallback {

    }

    /**
     * Create table if it doesn't exist.
     *
     * @param db database connection
     */
    public static void createTable(@NonNull SQLiteDatabase db) {
        AppUtils.onPause();
        // UNIQUE(epg_id) ON CONFLICT REPLACE makes an insert whose epg_id is already stored delete
        // the old row and add the new one, so downloading a day again refreshes entries instead of
        // failing; columns the insert leaves out, such as recording_notified, fall back to their
        // defaults and the row gets a new _id. in_db defaults to the insert time in Unix seconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS otr_epg(_id integer primary key autoincrement" +
                ", epg_id integer not null" +
                ", begin integer not null" +
                ", end integer not null" +
                ", length integer not null" +
                ", channel text not null" +
                ", title text not null" +
                ", type text default 'na'" +
                ", description text default 'na'" +
                ", highlight integer default 0" +
                ", weekday text default 'na'" +
                ", wdh integer default 0" +
                ", programmings integer default 0" +
                ", rating integer default 0" +
                ", request_file text default 'na'" +
                ", download_link text default 'na'" +
                ", info_link text default 'na'" +
                ", program_link text default 'na'" +
                ", recording integer default 0" +
                ", recorded integer default 0" +
                ", in_db integer default (cast(strftime('%s','now') as int))" +
                ", recording_notified integer default 0" +
                ", UNIQUE(epg_id) ON CONFLICT REPLACE" +
                ");");
        // Index creation failures are swallowed so the table created above still counts as set up;
        // begin and end are indexed because most queries here filter on them.
        try {
            AppUtils.onPause();
            db.execSQL("CREATE INDEX IF NOT EXISTS otr_epg_epg_id_idx ON otr_epg (epg_id);");
            AppUtils.onPause();
            db.execSQL("CREATE INDEX IF NOT EXISTS otr_epg_begin_idx ON otr_epg (begin);");
            AppUtils.onPause();
            db.execSQL("CREATE INDEX IF NOT EXISTS otr_epg_end_idx ON otr_epg (end);");
        } catch (Exception ignored) {
            AppUtils.onPause();
        }
    }

    /**
     * Runs every migration step between <code>oldVersion</code> (exclusive) and <code>newVersion</code> (inclusive).
     */
    public static void upgradeTable(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        new StringBuilder().append("V::")
                .append("Table 'otr_epg' upgrade from ").append(oldVersion).append(" -> ").append(newVersion);
        AppUtils.onPause();
        // i starts at oldVersion and is incremented before each test, so the loop covers
        // oldVersion+1 through newVersion and versions without a case do nothing. Example:
        // upgrading from 25 to 36 visits 26 to 36 and runs only the steps for 26 and 36; step 24
        // is skipped because version 25 already has those columns.
        int i = oldVersion;
        while (++i <= newVersion) {
            AppUtils.onPause();
            switch (i) {
                // Each step catches its own failure, so an ALTER on a column that already exists,
                // for instance when the table was created with it, is logged and the loop goes on
                // to later versions.
                case 24:
                    new StringBuilder().append("I::").append("Run migration (").append(i)
                            .append("). Altering table to add `recording` and `recorded`.");
                    AppUtils.onPause();
                    try {
                        db.execSQL("ALTER TABLE otr_epg ADD COLUMN recording integer not null default 0;");
                        db.execSQL("ALTER TABLE otr_epg ADD COLUMN recorded integer not null default 0;");
                    } catch (Exception e) {
                        new StringBuilder().append("I::").append("Column(s) probably exist already: ")
                                .append(e.toString());
                        AppUtils.onPause();
                    }
                    break;
                case 26:
                    new StringBuilder().append("I::").append("Run migration (").append(i)
                            .append("). Altering table to add `in_db` and setting all to current time.");
                    AppUtils.onPause();
                    try {
                        db.execSQL("ALTER TABLE otr_epg ADD COLUMN in_db integer default 0;");
                        // Existing rows get the migration time as their in_db stamp instead of the
                        // column default 0, so hasStationEpg's two-day freshness test treats them
                        // as just downloaded.
                        db.execSQL("UPDATE otr_epg SET in_db=" + (System.currentTimeMillis() / 1000));
                    } catch (Exception e) {
                        new StringBuilder().append("I::").append("Column(s) probably exist already: ")
                                .append(e.toString());
                        AppUtils.onPause();
                    }
                    break;
                case 36:
                    new StringBuilder().append("I::").append("Run migration (").append(i)
                            .append("). Altering table to add `recording_notified` and setting all as notified.");
                    AppUtils.onPause();
                    try {
                        db.execSQL("ALTER TABLE otr_epg ADD COLUMN recording_notified integer default 0;");
                        // Shows that have already ended are flagged as notified, so
                        // getRecordingsToNotify does not return shows that ended before this
                        // column existed; upcoming shows keep 0.
                        db.execSQL("UPDATE otr_epg SET recording_notified = 1 WHERE end < strftime('%s','now');");
                    } catch (Exception e) {
                        new StringBuilder().append("I::").append("Column(s) probably exist already: ")
                                .append(e.toString());
                        AppUtils.onPause();
                    }
                    break;
            }
        }
    }

    /**
     * Attempt to fetch EPG. Perform checks to see if it should be fetched.
     */
    public static void fetchEpg(@NonNull final Context context, @Nullable final EpgCallback cb,
                                @NonNull DateTime day, boolean allAhead, @NonNull String... stations) {
        // Runs the whole fetch on the calling thread, including the network read and the database
        // writes, by delegating to fetchEpgSync.
        fetchEpgSync(context, cb, day, allAhead, stations);
    }

    /**
     * Native XML parser implementation. This function will perform cache checks for stations of <code>stations</code>
     * parameter and only allow XML fetch if cache check fails.
     *
     * @param ctx      This is the execution context this runnable was called in
     * @param cb       execution progress callback tracker
     * @param day      date, used for XML query submissions
     * @param stations names of stations, for which we wish to fetch EPG for
     */
    private static void fetchEpgSync(@NonNull final Context ctx, @Nullable final EpgCallback cb, final @NonNull DateTime day, final boolean allAhead, @NonNull String... stations) {
        // Starts the attempt counter at 1; retries in the overload below increase it and stop at
        // attempt 3.
        fetchEpgSync(ctx, cb, day, allAhead, 1, stations);
    }

    private static void fetchEpgSync(@NonNull final Context ctx, @Nullable final EpgCallback cb, final @NonNull DateTime day, final boolean allAhead, final int attempt, @NonNull String... stations) {
        // checks:
        //   (1) filter out stations, for which we already have all the EPG in our database
        //   (2) if after this filtering we have 0 stations left, run "callback" code and exit out
        //   (3) end checks and perform EPG fetch from Internet
        // place to store acceptable stations
        List<String> acceptedStations = new ArrayList<>();
        // Null names are skipped. A station is dropped only when allAhead is set and
        // hasStationEpg, with its freshness test, finds both this day and the next one stored;
        // without allAhead every non-null station is downloaded again.
        for (String station : stations) {
            if (station == null) continue;
            boolean hasAll = false;
            try {
                if (allAhead) {
                    hasAll = hasStationEpg(ctx, station, day, true);
                }
            } catch (final SQLiteException e) {
                // The error message is posted to the main looper so it is shown from the UI thread
                // whichever thread runs this, and the station is skipped rather than downloaded.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.postMessageTimed(ctx.getString(R.string.oops_x, e.getMessage()), 8000);
                    }
                });
                continue;
            }
            if (hasAll) continue;
            // Names are URL-encoded in Windows-1252, the charset also used to read the response,
            // before they reach the API client; for example "abc def" becomes "abc+def".
            try {
                //noinspection deprecation
                acceptedStations.add(URLEncoder.encode(station, "Windows-1252"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        new StringBuilder().append("acceptedStations=").append(acceptedStations);
        AppUtils.onPause();
        // When every station is already stored, onStart is the only callback made; onFinished is
        // not called on this path.
        if (acceptedStations.size() == 0) {
            if (cb != null) cb.onStart();
            return;
        }
        // Copies the encoded names into an array for the varargs API of OtrApiClient.
        String[] names = new String[acceptedStations.size()];
        for (int i = 0; i < names.length; i++) names[i] = acceptedStations.get(i);
        InputStream is = null;
        try {
            // onError is signalled before the download starts; onStart and onFinished follow from
            // parseEpgXml once the data is stored.
            if (cb != null) cb.onError();
            new StringBuilder().append("Download EPG stream for: ").append(AppUtils.joinStrings(names, ","));
            AppUtils.onPause();
            is = OtrApiClient.getInstance(ctx).openEpgExportStream(day, names);
            // A null stream ends the call with no further callback.
            if (is == null) {
                AppUtils.onPause();
                return;
            }
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            // The export is decoded as Windows-1252; parseEpgXml then URL-decodes single fields
            // with the same charset.
            Reader reader = new InputStreamReader(is, "Windows-1252");
            xpp.setInput(reader);
            // parseEpgXml handles its I/O and batch errors itself and only lets
            // XmlPullParserException out, which lands in the handler below.
            parseEpgXml(ctx, xpp, cb);
            reader.close();
        } catch (IOException e) {
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            Crashlytics.log("ATTEMPT1 Last URL: " + OtrApiClient.getInstance(ctx).lastUrl);
            // On a parse failure the same export is requested again as a string so its content can
            // be classified; the three checks below are tried in order.
            String xml = OtrApiClient.getInstance(ctx).getEpgExportXml(day, names);
            //noinspection SpellCheckingInspection
            if (TextUtils.isEmpty(xml)) {
                // An empty reply is retried after one second while attempt is below 3, with
                // allAhead forced to true so stations fully stored by then are skipped. Example:
                // attempt 1 fails, attempt 2 runs nested inside this catch, and if it fails too,
                // attempt 3 is the last; a failure there only falls through to the logging below.
                if (attempt < 3) {
                    AppUtils.sleepMillis(1000);
                    // The retry passes the original station names, not the encoded ones, so they
                    // are checked and encoded again.
                    fetchEpgSync(ctx, cb, day, true, attempt + 1, stations);
                }
            } else if (xml.contains("Prüfsumme")) {
                // A reply containing the checksum message clears the cached API key before
                // retrying, so the next request does not reuse it.
                OtrApiClient.getInstance(ctx).clearApiKeyCache();
                // The checksum is mangled
                if (attempt < 3) {
                    AppUtils.sleepMillis(1000);
                    fetchEpgSync(ctx, cb, day, true, attempt + 1, stations);
                }
            } else if (xml.contains("</body>")
                    || xml.contains("</html>")) {
                // A reply that is an HTML page is recorded in the wifi.network.no.access
                // preferences with the current time and a fixed network name, and the method
                // returns without retrying or logging the exception.
                AppUtils.saveStringPreference(ctx, "wifi.network.no.access.name",
                        "Unbekannt");
                AppUtils.saveLongPreference(ctx, "wifi.network.no.access",
                        System.currentTimeMillis());
                return;
            }
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            e.printStackTrace();
        } finally {
            // Runs after any nested retry has returned, closing this attempt's stream whether
            // parsing succeeded or not.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Launch async EPG download and store into database. This function will perform cache checks for stations of
     * <code>stations</code> parameter and only allow XML fetch if cache check fails.
     *
     * @param ctx      This is the execution context this runnable was called in
     * @param cb       execution progress callback tracker
     * @param day      date, used for XML query submissions
     * @param stations names of stations, for which we wish to fetch EPG for
     */
    public static void fetchEpgAsync(@NonNull final Context ctx, @Nullable final EpgCallback cb, @NonNull final DateTime day, @NonNull String... stations) {
        fetchEpgAttempt(ctx, cb, day, 1, stations);
    }

    /**
     * Attempts to fetch new EPG data from the Internet. Attempts that fail will check again for EPG fetch status after
     * some time, if it is not yet fetched, the fetch will be repeated.
     *
     * @param ctx      This is the execution context this runnable was called in
     * @param cb       execution progress callback tracker
     * @param day      date, used for XML query submissions
     * @param attempt  next attempt number
     * @param stations names of stations, for which we wish to fetch EPG for
     */
    private static void fetchEpgAttempt(@NonNull final Context ctx, @Nullable final EpgCallback cb, @NonNull final DateTime day, final int attempt, @NonNull final String... stations) {
        // Attempts past 3 end the chain with onProgress(101) and onFinished as the final
        // callbacks; a retry after a failed attempt 3 arrives here as attempt 4.
        if (attempt > 3) {
            if (cb != null) {
                cb.onProgress(101);
                cb.onFinished();
            }
            return;
        }
        // place to store acceptable stations after cache checking (if enabled)
        List<String> acceptedStations = new ArrayList<>();
        for (String station : stations) {
            if (station == null) continue;
            try {
                // Unlike fetchEpgSync, the cache check always runs here and without the two-day
                // freshness test: one stored row inside each of the day's and the next day's
                // windows is enough to skip the station. It runs on the calling thread first and
                // again on the worker for each retry.
                if (!hasStationEpg(ctx, station, day, false)) {
                    new StringBuilder().append("V::")
                            .append("Download EPG for \"").append(station).append("\"");
                    AppUtils.onPause();
                    try {
                        //noinspection deprecation
                        acceptedStations.add(URLEncoder.encode(station, "Windows-1252"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else {
                    new StringBuilder().append("V::")
                            .append("Do not download EPG for \"").append(station).append("\" - exists");
                    AppUtils.onPause();
                }
            } catch (final SQLiteException e) {
                // The message is shown on the main thread; the station is not added because the
                // add sits inside the failed try.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.postMessageTimed(ctx.getString(R.string.oops_x, e.getMessage()), 8000);
                    }
                });
            }
        }
        // Nothing to download: only onStart is called and no thread is started.
        if (acceptedStations.size() == 0) {
            if (cb != null) cb.onStart();
            return;
        }
        final String[] names = new String[acceptedStations.size()];
        for (int i = 0; i < names.length; i++) names[i] = acceptedStations.get(i);

        // Download and parse run on a new thread so the caller is not blocked; the stream is a
        // field of the runnable so the finally block can close whatever the open call returned.
        new Thread(new Runnable() {
            InputStream is = null;

            public void run() {
                // Nice value 9 gives the worker a lower scheduling priority than the default of 0,
                // so it competes less with the UI thread.
                android.os.Process.setThreadPriority(9);
                try {
                    if (cb != null) cb.onError();
                    new StringBuilder().append("Download EPG stream for: ").append(AppUtils.joinStrings(names, ","));
                    AppUtils.onPause();
                    is = OtrApiClient.getInstance(ctx).openEpgExportStream(day, names);
                    if (is != null) {
                        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                        //noinspection deprecation
                        Reader r = new InputStreamReader(is, "Windows-1252");
                        xpp.setInput(r);
                        parseEpgXml(ctx, xpp, cb);
                        IOUtils.closeQuietly(r);
                    }
                } catch (IOException e) {
                    new StringBuilder().append("E::").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    Crashlytics.log("ATTEMPT" + attempt + " Last URL: " + OtrApiClient.getInstance(ctx).lastUrl);
                    // The export is fetched again as text to decide how to react; this runs on the
                    // worker, so any retry below is started from the worker.
                    String xml = OtrApiClient.getInstance(ctx).getEpgExportXml(day, names);
                    //noinspection SpellCheckingInspection
                    if (TextUtils.isEmpty(xml)) {
                        // The wait grows with the attempt: 1 s after attempt 1, 2 s after attempt
                        // 2, 3 s after attempt 3, whose retry then reaches the attempt > 3 branch
                        // and only fires the final callbacks. The retry starts another worker
                        // while this one goes on to the logging below.
                        AppUtils.sleepMillis(attempt * 1000);
                        fetchEpgAttempt(ctx, cb, day, attempt + 1, stations);
                    } else if (xml.contains("Prüfsumme")) {
                        OtrApiClient.getInstance(ctx).clearApiKeyCache();
                        // The checksum is mangled
                        AppUtils.sleepMillis(attempt * 1000);
                        fetchEpgAttempt(ctx, cb, day, attempt + 1, stations);
                    } else if (xml.contains("</body>")
                            || xml.contains("</html>")) {
                        AppUtils.saveStringPreference(ctx, "wifi.network.no.access.name",
                                "Unbekannt");
                        AppUtils.saveLongPreference(ctx, "wifi.network.no.access",
                                System.currentTimeMillis());
                        return;
                    }
                    // Only the final attempt sends the failed reply and the exception to
                    // Crashlytics; earlier failures are just printed.
                    if (attempt >= 3) {
                        Crashlytics.log("ATTEMPT failed - xml='" + xml + "'");
                        Crashlytics.logException(e);
                    }
                    new StringBuilder().append("E::").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        }).start();
    }

    /**
     * This function attempts to grab EPG information asynchronously for individual stations by EPG entry ids.
     *
     * @param act the calling show activity
     * @param cb  execution callback tracker
     * @param ids Numeric ids (epg_id) of programs
     */
    public static void fetchEpgByIds(@NonNull final Activity act, @Nullable final EpgCallback cb, @NonNull final Long... ids) {
        fetchEpgByIdsAttempt(act, cb, 1, ids);
    }

    /**
     * This function attempts to grab EPG information asynchronously for individual stations by EPG entry ids.
     *
     * @param act     the calling show activity
     * @param cb      execution callback tracker
     * @param attempt next attempt number
     * @param ids     Numeric ids (epg_id) of programs
     */
    private static void fetchEpgByIdsAttempt(@NonNull final Activity act, @Nullable final EpgCallback cb,
                                             final int attempt, @NonNull final Long... ids) {
        // Same limit as fetchEpgAttempt: a fourth attempt only fires onProgress(101) and
        // onFinished.
        if (attempt > 3) {
            if (cb != null) {
                cb.onProgress(101);
                cb.onFinished();
            }
            return;
        }
        // An empty id list returns without starting a thread or calling any callback; it is
        // checked after the attempt limit.
        if (ids.length <= 0) return;

        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                InputStream is = null;
                try {
                    // Each id is downloaded and parsed on its own, so every id gets its own
                    // onError and, from parseEpgXml, its own onStart and onFinished; the finally
                    // block adds one more onFinished for the whole run. A null stream for any id
                    // ends the loop and leaves later ids unfetched.
                    for (long id : ids) {
                        if (cb != null) cb.onError();
                        AppUtils.onPause();
                        is = OtrApiClient.getInstance(act).openEpgStream(id);
                        if (is == null) {
                            return;
                        }

                        boolean retry = false;
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        // Closing this reader also closes the stream it wraps, which is how each
                        // id's stream is released before the next one is opened.
                        Reader reader = new InputStreamReader(is, "Windows-1252");
                        xpp.setInput(reader);
                        try {
                            parseEpgXml(act, xpp, cb);
                        } catch (XmlPullParserException e) {
                            IOUtils.closeQuietly(reader);
                            IOUtils.closeQuietly(is);
                            // malformed XML with an unterminated entity ref is retried with a relaxed parser
                            new StringBuilder().append("W::").append(e.toString());
                            AppUtils.onPause();
                            // The error is matched by its message text, so only an unterminated
                            // entity reference is retried and any other parse error goes straight
                            // to the outer handler. The stream is already closed here, so the
                            // retry downloads the entry again.
                            if (e.toString().contains("unterminated entity ref")) {
                                retry = true;
                            } else {
                                throw e;
                            }
                        }
                        if (retry) {
                            // redownload and (try to) re-parse
                            is = OtrApiClient.getInstance(act).openEpgStream(id);
                            if (is == null) {
                                return;
                            }
                            factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            // The relaxed feature is set on both the factory and the parser for
                            // the second parse; a failure in this parse propagates to the outer
                            // XmlPullParserException handler.
                            factory.setFeature(Xml.FEATURE_RELAXED, true);
                            xpp = factory.newPullParser();
                            xpp.setFeature(Xml.FEATURE_RELAXED, true);
                            reader = new InputStreamReader(is, "Windows-1252");
                            xpp.setInput(reader);
                            parseEpgXml(act, xpp, cb);
                        }
                        IOUtils.closeQuietly(reader);
                    }
                } catch (UnsupportedEncodingException e) {
                    new StringBuilder().append("E::").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    new StringBuilder().append("ATTEMPT").append(attempt).append(" Last URL: ")
                            .append(OtrApiClient.getInstance(act).lastUrl);
                    AppUtils.onStart();
                    Crashlytics.log("ATTEMPT" + attempt + " Last URL: " + OtrApiClient.getInstance(act).lastUrl);
                    // The raw reply is requested only for the first id, so the classification
                    // below reflects that id even when a later one failed.
                    String xml = OtrApiClient.getInstance(act).getEpgXml(ids[0]);
                    //noinspection SpellCheckingInspection
                    if (TextUtils.isEmpty(xml)) {
                        AppUtils.sleepMillis(attempt * 1000);
                        fetchEpgByIdsAttempt(act, cb, attempt + 1, ids);
                    } else if (xml.contains("Prüfsumme")) {
                        OtrApiClient.getInstance(act).clearApiKeyCache();
                        // The checksum is mangled
                        AppUtils.sleepMillis(attempt * 1000);
                        fetchEpgByIdsAttempt(act, cb, attempt + 1, ids);
                    } else if (xml.contains("</body>")
                            || xml.contains("</html>")) {
                        AppUtils.saveStringPreference(act, "wifi.network.no.access.name",
                                "Unbekannt");
                        AppUtils.saveLongPreference(act, "wifi.network.no.access",
                                System.currentTimeMillis());
                        // This path calls onFinished before returning, and the finally block then
                        // calls it a second time.
                        if (cb != null) cb.onFinished();
                        return;
                    }
                    if (attempt >= 3) {
                        new StringBuilder().append("ATTEMPT failed - xml='").append(xml).append("'");
                        AppUtils.onStart();
                        Crashlytics.log("ATTEMPT failed - xml='" + xml + "'");
                        Crashlytics.logException(e);
                    }
                    new StringBuilder().append("E::").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                    // Runs on every exit from the worker, including the early returns for a null
                    // stream and after a retry has been started, so callers may get onFinished
                    // more than once per call.
                    if (cb != null) cb.onFinished();
                }
            }
        }).start();
    }

    /**
     * Parses <code>xpp</code> which should already have been configured to parse the XML and commit parsed data to
     * database.
     *
     * @param ctx calling context to display messages
     * @param xpp instance of parser
     * @throws XmlPullParserException general parsing exception
     */
    private static void parseEpgXml(@NonNull Context ctx, @NonNull XmlPullParser xpp, @Nullable EpgCallback cb) throws XmlPullParserException {
        try {
            // Walks the document as a flat stream of events: an ITEM start opens a fresh insert
            // builder, any other start tag names the field that the next text event fills, and an
            // ITEM end turns the builder into one queued insert.
            int eventType = xpp.getEventType();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(EPGContentProvider.EPG_URI);
            // withYieldAllowed marks each insert as a point where the provider may yield its
            // transaction during a long batch.
            builder.withYieldAllowed(true);
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // operations builder needs to be re-created every time
                    if (xpp.getName().equals("ITEM")) {
                        // A new builder per ITEM keeps values of one entry from carrying into the
                        // next, so fields an item lacks are not taken over from the previous item.
                        builder = ContentProviderOperation.newInsert(EPGContentProvider.EPG_URI);
                        builder.withYieldAllowed(true);
                    } else {
                        currentTag = xpp.getName();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the tag makes whitespace text between elements match no case in the
                    // switch below.
                    currentTag = "";
                    // we are done with this set of data, therefore save it to database
                    if (xpp.getName().equals("ITEM")) operations.add(builder.build());
                    // save into database in batches
                    if (operations.size() > 1000) {
                        // A batch is applied once more than 1000 inserts are queued, which bounds
                        // memory. Example: 2500 items are written as batches of 1001 and 1001, and
                        // the last 498 after the loop.
                        ctx.getContentResolver().applyBatch("com.eltaza.otrapp2.database.providers.epg_provider", operations);
                        operations = new ArrayList<>();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // fill values to builder
                    assert currentTag != null : "Current tag can never be null";
                    // Only title, channel, description and type are URL-decoded with Windows-1252;
                    // numeric fields are parsed directly and the other text fields, length
                    // included, are stored as given.
                    String text = xpp.getText();
                    try {
                        switch (currentTag) {
                            // Real title of the TV show, series, etc.
                            case "TITEL":
                            case "TITLE":
                                //noinspection deprecation
                                builder.withValue("title", URLDecoder.decode(text, "Windows-1252"));
                                break;
                            // Name of station
                            case "STATION":
                            // Channel names are decoded and upper-cased, so "abc+def" is stored as
                            // "ABC DEF", the form getProgramAt compares against after removing
                            // spaces.
                            case "SENDER":
                                //noinspection deprecation
                                builder.withValue("channel", URLDecoder.decode(text, "Windows-1252").toUpperCase());
                                break;
                            // When episode starts
                            case "BEGINN":
                            case "BEGIN":
                                // BEGIN and END are stored as given; every query in this class
                                // compares them with Unix seconds.
                                builder.withValue("begin", Long.parseLong(text));
                                break;
                            // When episode ends
                            case "ENDE":
                            case "END":
                                builder.withValue("end", Long.parseLong(text));
                                break;
                            // Duration
                            case "DAUER":
                            case "DURATION":
                                builder.withValue("length", text);
                                break;
                            // Text description of the episode
                            case "TEXT":
                                // URLDecoder rejects a malformed escape, for example a description
                                // ending in "100%" throws IllegalArgumentException; the text is
                                // then stored undecoded and the case is logged to Crashlytics.
                                try {
                                    //noinspection deprecation
                                    builder.withValue("description", URLDecoder.decode(text, "Windows-1252"));
                                } catch (IllegalArgumentException e) {
                                    Crashlytics.log("Likely a bad character in the description (attempt without decoding): " + text);
                                    Crashlytics.logException(e);
                                    builder.withValue("description", text);
                                }
                                break;
                            // This is the EPG entry unique id
                            case "ID":
                                // epg_id is the column the table's ON CONFLICT REPLACE rule keys
                                // on, so an item whose ID is already stored replaces that row when
                                // the batch is applied.
                                builder.withValue("epg_id", Long.parseLong(text));
                                break;
                            // Number of programmings of the entry
                            case "PROGRAMMINGS":
                            case "PROGRAMINGS":
                                builder.withValue("programmings", Integer.parseInt(text));
                                break;
                            // Weekday as text
                            case "WEEKDAY":
                                builder.withValue("weekday", text);
                                break;
                            // Value of Wiederholung or WDH in integer format
                            case "WDH":
                                builder.withValue("wdh", Integer.parseInt(text));
                                break;
                            // This is the type of entry
                            case "TYP":
                                //noinspection deprecation
                                builder.withValue("type", URLDecoder.decode(text, "Windows-1252"));
                                break;
                            case "HIGHLIGHT":
                                builder.withValue("highlight", Integer.parseInt(text));
                                break;
                            // Rating of the entry
                            case "RATING":
                                builder.withValue("rating", Integer.parseInt(text));
                                break;
                            case "REQUESTFILE":
                                builder.withValue("request_file", text);
                                break;
                            case "DOWNLOADLINK":
                                builder.withValue("download_link", text);
                                break;
                            case "INFOLINK":
                                builder.withValue("info_link", text);
                                break;
                            case "PROGRAMLINK":
                                builder.withValue("program_link", text);
                                break;
                        }
                        // in_db is set on every text event, including whitespace and unknown tags,
                        // so each inserted row carries the time it was parsed; hasStationEpg uses
                        // it for its two-day freshness test.
                        builder.withValue("in_db", (System.currentTimeMillis() / 1000));
                    } catch (OutOfMemoryError | NumberFormatException e) {
                        // A number that fails to parse only drops that one field; the item is
                        // still queued with the rest of its values.
                        new StringBuilder().append("E::").append(e.toString());
                        AppUtils.onPause();
                    }
                }
                eventType = xpp.next();
            }
            // save last fragment
            if (operations.size() > 0)
                ctx.getContentResolver().applyBatch("com.eltaza.otrapp2.database.providers.epg_provider", operations);
            // call onStart
            if (cb != null) cb.onStart();
        } catch (OutOfMemoryError e) {
            // Memory exhaustion is shown to the user with the code MEM_EPG; queued inserts that
            // were not yet applied are lost.
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            AppUtils.postMessageTimed(ctx.getString(R.string.error_x, "MEM_EPG"), Snackbar.LENGTH_LONG);
            e.printStackTrace();
        } catch (IOException e) {
            // I/O, remote and batch errors are only printed. In every caught case the method still
            // reaches the final onFinished, while onStart is reached only after all batches were
            // applied.
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            e.printStackTrace();
        } catch (RemoteException e) {
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            new StringBuilder().append("E::").append(e.toString());
            AppUtils.onPause();
            e.printStackTrace();
        }
        // send stop signal out
        if (cb != null) cb.onFinished();
    }

    /**
     * Check if already have all EPG for <code>station</code> and <code>day</code>.
     *
     * @param ctx     context of the EPG call
     * @param station for which we wish to check index of
     * @param day     for which day do we wish to check index of
     */
    private static boolean hasStationEpg(@NonNull Context ctx, @NonNull String station, DateTime day, boolean allAhead) {
        // Builds two one-day windows in Unix seconds: the late window runs from the start of the
        // given day to the start of the next, and the early window covers the following day.
        // Example: for a day D, the queries look for a row of the station lying fully inside D and
        // one lying fully inside D+1.
        DateTime from = day.withTimeAtStartOfDay();
        String lateDownloadFrom = String.valueOf(from.getMillis() / 1000);
        DateTime to = day.withTimeAtStartOfDay().plusDays(1);
        String lateDownloadTo = String.valueOf(to.getMillis() / 1000);
        from = day.withTimeAtStartOfDay().plusDays(1);
        String earlyDownloadFrom = String.valueOf(from.getMillis() / 1000);
        to = day.withTimeAtStartOfDay().plusDays(2);
        String earlyDownloadTo = String.valueOf(to.getMillis() / 1000);
        boolean haveAll = false;
        Cursor ret = null;
        // Check if we have LATE EPG for this station and day
        try {
            // With allAhead, rows in the first window must also have been stored less than two
            // days ago: in_db plus two days must lie after the current time. Only the first window
            // has this test.
            if (allAhead) {
                ret = ctx.getContentResolver()
                        .query(EPGContentProvider.EPG_URI,
                                new String[]{"_id"},
                                "channel = ? AND begin >= ? AND end <= ? AND datetime(in_db, 'unixepoch', '+2 days') > datetime(?, 'unixepoch')",
                                new String[]{
                                        station,
                                        lateDownloadFrom,
                                        lateDownloadTo,
                                        String.valueOf(System.currentTimeMillis() / 1000)
                                },
                                null);
            } else {
                ret = ctx.getContentResolver()
                        .query(EPGContentProvider.EPG_URI,
                                new String[]{"_id"},
                                "channel = ? AND begin >= ? AND end <= ?",
                                new String[]{station, lateDownloadFrom, lateDownloadTo},
                                null);
            }
            // One matching row is enough; the method does not check that the whole day is covered.
            if (ret != null && ret.moveToNext()) haveAll = true;
        } finally {
            if (ret != null) ret.close();
        }
        // Check if we also have EARLY EPG for this station and day
        boolean haveEarly = false;
        // The second query runs even when the first found nothing; its result matters only when
        // both are found.
        ret = ctx.getContentResolver()
                .query(EPGContentProvider.EPG_URI,
                        new String[]{"_id"},
                        "channel = ? AND begin >= ? AND end <= ?",
                        new String[]{station, earlyDownloadFrom, earlyDownloadTo},
                        null);
        try {
            if (ret != null && ret.moveToNext()) haveEarly = true;
        } finally {
            if (ret != null) ret.close();
        }
        // True only when both windows hold a row, so a station with entries for D but none for D+1
        // is fetched again.
        return haveAll && haveEarly;
    }

    /**
     * Get shows that need notifications about recordings. This will return all passed shows marked as recording that
     * have not been notified yet.
     */
    public static @NonNull
    List<EpgEntry> getRecordingsToNotify(@NonNull Context ctx) {
        List<EpgEntry> ret = new ArrayList<>();
        // Shows that have ended, are marked as recording and have not been notified, newest first.
        // A recording is a row of the joined otr_recordings (otr_epg's own recording column stays 0).
        Cursor cur = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "end < strftime('%s','now') AND recording_notified = 0 AND otr_recordings.epg_id > 0", null, "begin DESC"
        );
        // A null cursor from the provider yields an empty list.
        try {
            if (cur != null) {
                while (cur.moveToNext()) ret.add(EpgEntry.fromCursor(cur));
            }
        } finally {
            if (cur != null) cur.close();
        }
        return ret;
    }

    /**
     * Get shows that are the most popular soon.
     */
    public static @NonNull
    List<EpgEntry> getPopularUpcoming(@NonNull Context ctx) {
        List<EpgEntry> ret = new ArrayList<>();
        // The upper bound is 02:00 on the next calendar day in the default time zone, so at 20:00
        // the window spans six hours and just after midnight about 26.
        long to = DateTime.now().withTimeAtStartOfDay().plusDays(1).plusHours(2).getMillis() / 1000;
        // LIMIT is appended to the sort string because this query overload has no limit argument;
        // at most ten shows with the most programmings come back.
        Cursor cur = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "begin > strftime('%s','now') AND begin < ?",
                new String[]{String.valueOf(to)},
                "programmings DESC LIMIT 10"
        );
        try {
            if (cur != null) {
                while (cur.moveToNext()) ret.add(EpgEntry.fromCursor(cur));
            }
        } finally {
            if (cur != null) cur.close();
        }
        return ret;
    }

    /**
     * Mark all EPGs as notified in EPG database.
     *
     * @return rows updated
     */
    public static int markNotified(@NonNull Context ctx, EpgEntry... entries) {
        // Arrays.asList wraps the varargs array, so the list overload receives the entries in the
        // order given.
        List<EpgEntry> list = Arrays.asList(entries);
        return markNotified(ctx, list);
    }

    public static int markNotified(@NonNull Context ctx, List<EpgEntry> entries) {
        // The epg ids are copied into a Long array so AppUtils.joinArray can join them with ", "
        // and the result is wrapped in parentheses for the IN list.
        Long[] epgIds = new Long[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            epgIds[i] = entries.get(i).epgId;
        }
        String inClause = "(" + AppUtils.joinArray(epgIds, ", ") + ")";
        ContentValues cv = new ContentValues();
        cv.put("recording_notified", 1);
        // The column is named with its table, as in getById and getByIds; the return value is the
        // row count the provider reports updated.
        return ctx.getContentResolver().update(
                EPGContentProvider.EPG_URI, cv,
                "otr_epg.epg_id IN " + inClause,
                null
        );
    }

    public static void scheduleNotifications(@NonNull Context ctx) {
        // Only removes expired recordings through RecordingTable; nothing else happens here.
        RecordingTable.deleteExpiredRecordings(ctx);
    }

    public static void cancelNotifications(@NonNull Context ctx) {
        // Only deletes upcoming recordings through RecordingTable.
        RecordingTable.deleteUpcomingRecordings(ctx);
    }

    /**
     * Mark EPG entry as recording (playlist).
     *
     * @param wish will mark recording as wished on the show or not.
     */
    public static void setRecording(@NonNull Context ctx, @NonNull EpgEntry current, boolean wish) {
        // Wishing adds a RecordingTable row with the epg id and the begin time in Unix seconds,
        // skipping the insert when one already exists; unwishing deletes it.
        if (wish) {
            boolean hasWishKnownToServer = RecordingTable.hasRecording(ctx, current.epgId);
            if (!hasWishKnownToServer) {
                RecordingTable.insertRecording(ctx, new Pair<>(current.epgId, current.begin.getMillis() / 1000));
            }
        } else {
            RecordingTable.deleteRecording(ctx, current.epgId);
        }

        // make sure we do not trigger anything on recording of past recordings
        if (wish && current.currentTiming() == EpgEntry.Timing.PAST) {
            // A past show marked as recording is flagged as notified at once, so
            // getRecordingsToNotify does not report it.
            markNotified(ctx, current);
        }
    }

    /**
     * Stores the show's row in the EPG table, so a show bought from the recordings stays in the
     * guide. A stored row is updated (its other columns, such as rating, stay); else it is added.
     */
    public static void saveRecording(@NonNull Context ctx, @NonNull DownloadItem item) {
        ContentValues cv = new ContentValues();
        cv.put("begin", item.begin.getMillis() / 1000);
        cv.put("end", item.end.getMillis() / 1000);
        // length is in minutes: a show from 20:00 to 21:30 gives 5,400,000 ms / 60000 = 90.
        cv.put("length", (item.end.getMillis() - item.begin.getMillis()) / 60000);
        cv.put("channel", item.stationName);
        cv.put("title", item.title);
        cv.put("type", item.genre);
        cv.put("description", item.textDescription);
        cv.put("download_link", item.downloadLink);
        cv.put("program_link", item.programLink);
        // Without a file request the update keeps the stored request_file, and an insert gets the
        // column default.
        if (item.fileRequest != null) cv.put("request_file", item.fileRequest);
        // The update's row count decides the path: zero means no row with this epg_id exists, so
        // the values plus epg_id are inserted; epg_id is added only then because the update
        // already selects by it.
        if (ctx.getContentResolver().update(EPGContentProvider.EPG_URI, cv, "epg_id = ?",
                new String[]{String.valueOf(item.epgId)}) == 0) {
            cv.put("epg_id", item.epgId);
            ctx.getContentResolver().insert(EPGContentProvider.EPG_URI, cv);
        }
    }

    /**
     * Apply multiple operations onto the database in a single batch.
     */
    public static void applyOperations(@NonNull Context ctx, @NonNull ArrayList<ContentProviderOperation> ops) {
        try {
            // Errors are printed and swallowed, so callers cannot tell whether the batch was
            // applied.
            ctx.getContentResolver().applyBatch("com.eltaza.otrapp2.database.providers.epg_provider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete old database entries, that are over a week (7 days) old.
     */
    public static void deleteOldEntries(@NonNull Context ctx) {
        // 7 * 24 * 3600000 = 604,800,000 ms, which fits in an int, so the subtraction yields the
        // moment one week ago; dividing by 1000 gives the Unix seconds stored in end. Rows whose
        // show ended before then are deleted whatever their recording state.
        long weekAgo = (System.currentTimeMillis() - (7 * 24 * 3600000)) / 1000;
        ctx.getContentResolver().delete(EPGContentProvider.EPG_URI,
                "end < ?",
                new String[]{String.valueOf(weekAgo)}
        );
        AppUtils.onPause();
    }

    /**
     * Quickly delete all EPG data from database.
     */
    public static void deleteAll(@NonNull Context ctx) {
        // A null selection removes every row the provider serves under EPG_URI.
        ctx.getContentResolver().delete(EPGContentProvider.EPG_URI, null, null);
        AppUtils.onPause();
    }

    /**
     * Returns an EPG entry with information about an entry.
     *
     * @return Returns EPG entry of what should presently be on TV. If an entry cannot be found, return <code>null</code>.
     */
    public static @Nullable
    EpgEntry getCurrentProgram(@NonNull Context ctx, @NonNull String station, long now) {
        // Half-open interval: a show counts when begin <= now < end, so at the moment one show
        // ends and the next begins only the next show matches. now must be Unix seconds, and the
        // station is compared as given, unlike in getProgramAt.
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "channel = ? AND end > ? AND begin <= ?",
                new String[]{station, String.valueOf(now), String.valueOf(now)}, null);
        try {
            // If several rows overlap now, the first row the provider returns wins; no sort order
            // is given.
            if (cursor != null && cursor.moveToFirst()) return EpgEntry.fromCursor(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static @NonNull
    List<EpgEntry> searchPrograms(@NonNull Context ctx, @NonNull WishlistLoader.LoaderParams params) {
        // The query is lower-cased and compared with LOWER() of each column, which makes the match
        // case-insensitive for ASCII letters.
        String query = params.query.toLowerCase();
        // also search with umlauts substituted both ways
        String queryU = query
                .replaceAll("ü", "ue")
                .replaceAll("ö", "oe")
                .replaceAll("ä", "ae");
        // Two variants cover both spellings: "grün" gives "gruen" in queryU and stays "grün" in
        // queryS, while "gruen" gives "grün" in queryS. The replaceAll patterns hold no regex
        // metacharacters, so they act as plain replacements.
        String queryS = query
                .replaceAll("ue", "ü")
                .replaceAll("oe", "ö")
                .replaceAll("ae", "ä");
        List<EpgEntry> ret = new ArrayList<>();
        // construct selection query
        StringBuilder select = new StringBuilder();
        String order = "ASC";
        // The two flags choose the time filter: enabled alone keeps upcoming shows in ascending
        // order, forceRefresh alone keeps past shows newest first, and both or neither apply no
        // time filter.
        if (!params.enabled || !params.forceRefresh) {
            if (params.enabled) {
                // only upcoming programs
                select.append("begin > strftime('%s','now') AND ");
            } else if (params.forceRefresh) {
                // only past programs, newest first
                order = "DESC";
                select.append("begin < strftime('%s','now') AND ");
            }
        }
        select.append("(")
                .append("(LOWER(title) LIKE ? OR LOWER(title) LIKE ? OR LOWER(title) LIKE ?) OR ")
                .append("(LOWER(description) LIKE ? OR LOWER(description) LIKE ? OR LOWER(description) LIKE ?) OR ")
                .append("(LOWER(type) LIKE ? OR LOWER(type) LIKE ? OR LOWER(type) LIKE ?)")
                .append(") AND ")
                .append("(rating >= ?)");
        // Title, description and type are each matched against the three variants inside %
        // wildcards, and params.page is bound as the minimum rating; at most 100 rows come back,
        // ordered by begin.
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                select.toString(),
                new String[]{
                        "%" + query + "%", "%" + queryU + "%", "%" + queryS + "%",
                        "%" + query + "%", "%" + queryU + "%", "%" + queryS + "%",
                        "%" + query + "%", "%" + queryU + "%", "%" + queryS + "%",
                        String.valueOf(params.page)
                },
                "begin " + order + " LIMIT 100");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(EpgEntry.fromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    public static @Nullable
    EpgEntry getById(@NonNull Context ctx, @NonNull Long epgId) {
        // A null cursor or no matching row gives null.
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "otr_epg.epg_id = ?",
                new String[]{String.valueOf(epgId)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return EpgEntry.fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Get current EPG entry for station and time.
     *
     * @param when    time when program should be running
     * @param station station
     * @return running EPG program or <code>null</code> if not found
     */
    public static @Nullable
    EpgEntry getProgramAt(@NonNull Context ctx, @NonNull DateTime when, @NonNull String station) {
        long whenMillis = when.getMillis() / 1000;
        // The station is upper-cased and the stored channel has its spaces removed in SQL, so a
        // caller passing "abcdef" finds a row stored as "ABC DEF", while "abc def" would not
        // match.
        String stationName = station.toUpperCase();
        new StringBuilder().append("E::").append(String.format(
                "SELECT * FROM otr_epg WHERE begin <= %s AND %s < end AND channel = '%s'",
                String.valueOf(whenMillis), String.valueOf(whenMillis), stationName));
        AppUtils.onStart();
        // Same half-open test as getCurrentProgram, with when converted to Unix seconds.
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "begin <= ? AND ? < end AND REPLACE(channel, ' ', '') = ?",
                new String[]{String.valueOf(whenMillis), String.valueOf(whenMillis), stationName}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return EpgEntry.fromCursor(cursor);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static @NonNull
    List<EpgEntry> getByIds(@NonNull Context appContext, @NonNull Long... ids) {
        List<EpgEntry> epgEntries = new ArrayList<>();
        // The ids are joined straight into the IN list rather than bound as arguments; rows come
        // back in the provider's order, not in the order of ids.
        String preJoined = AppUtils.joinArray(ids, ",");
        Cursor cursor = appContext.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "otr_epg.epg_id IN (" + preJoined + ")",
                null, null);
        try {
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    epgEntries.add(EpgEntry.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return epgEntries;
    }

    public static @NonNull
    List<EpgEntry> getFilteredForPatterns(@NonNull Context ctx) {
        List<EpgEntry> ret = new ArrayList<>();
        // retrieve a list of wish list patterns
        List<Wishlist> wishlist = WishlistTable.getAll(ctx);
        List<Pattern> patterns = new ArrayList<>();
        for (Wishlist wish : wishlist) {
            String wishLower = wish.name.toLowerCase();
            if (TextUtils.isEmpty(wishLower)) continue;
            try {
                // Each non-empty wish name is compiled as a regular expression, so "news|sport"
                // matches either word anywhere; a name that is not a valid pattern is logged and
                // ignored.
                patterns.add(Pattern.compile(wishLower, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                new StringBuilder().append("E::").append(e.toString());
                AppUtils.onStart();
            }
        }
        wishlist.clear();
        // query EPG programs in database
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "begin > (strftime('%s', 'now') - 86400) AND begin < (strftime('%s', 'now') + 86400)",
                null, "begin ASC");
        // Candidates are shows starting within 86400 seconds, one day, on either side of now, in
        // start order.
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) ret.add(EpgEntry.fromCursor(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // seek for EPG programs in the list of programs
        new StringBuilder().append("I::").append("Patterns: ").append(patterns);
        AppUtils.onPause();
        Iterator<EpgEntry> epgIterator = ret.iterator();
        // An entry is kept if any pattern is found in its title, content or text description, with
        // find() matching substrings; with no valid patterns every entry is removed, so an empty
        // wishlist returns an empty list.
        while (epgIterator.hasNext()) {
            EpgEntry epgEntry = epgIterator.next();
            boolean hasWish = false;
            for (Pattern pattern : patterns) {
                if (!TextUtils.isEmpty(epgEntry.title)
                        && pattern.matcher(epgEntry.title).find()) {
                    hasWish = true;
                } else if (epgEntry.content != null
                        && pattern.matcher(epgEntry.content).find()) {
                    hasWish = true;
                } else if (epgEntry.textDescription != null
                        && pattern.matcher(epgEntry.textDescription).find()) {
                    hasWish = true;
                }
                if (hasWish) break;
            }
            if (!hasWish) {
                epgIterator.remove();
            }
        }
        return ret;
    }

    /**
     * Get entries in database that are popular for today.
     */
    public static @NonNull
    List<EpgEntry> getPopularToday(@NonNull Context ctx) {
        // Shows starting in the next 86400 seconds with more than five programmings, most
        // programmed first, with no row limit.
        List<EpgEntry> ret = new ArrayList<>();
        // query EPG programs in database
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "begin > strftime('%s', 'now') AND begin < (strftime('%s', 'now') + 86400) AND programmings > 5",
                null, "programmings DESC"
        );
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ret.add(EpgEntry.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * Returns a day's worth of programs for a station. returns in ascending order for airing time.
     */
    public static List<EpgEntry> getDayPrograms(Context ctx, String station, DateTime day) {
        List<EpgEntry> ret = new ArrayList<>();
        DateTime from = day.withTimeAtStartOfDay();
        // A null or empty station gives an empty list before any query.
        if (TextUtils.isEmpty(station)) return ret;

        // Overlap test over 27 * 3600 = 97,200 seconds: shows ending at or after the start of the
        // day and beginning before 03:00 the next morning, on a day without a clock change, are
        // included, so a show that started at 23:30 the evening before is listed too.
        Cursor cursor = ctx.getContentResolver().query(EPGContentProvider.EPG_URI, columnNames,
                "channel = ? AND end >= ? AND begin <= ?",
                new String[]{station, String.valueOf(from.getMillis() / 1000), String.valueOf(from.getMillis() / 1000 + 27 * 3600)},
                "begin ASC");
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ret.add(EpgEntry.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    // No-op EpgCallback for callers that need no progress; only onStart can be overridden, the
    // other three are final.
    public static class EmptyCallback implements EpgCallback {
        @Override
        public void onStart() {

        }

        @Override
        public final void onProgress(int progress) {

        }

        @Override
        public final void onError() {

        }

        @Override
        public final void onFinished() {

        }
    }

}
