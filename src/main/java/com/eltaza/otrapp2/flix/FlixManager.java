package com.eltaza.otrapp2.flix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.JsonReader;

import com.crashlytics.android.Crashlytics;
import com.eltaza.otrapp2.holder.EmptyMarker;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.UserNotFoundException;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.ThreadTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Singleton class containing all the information stored in the JSON object in memory.
 *
 * This class stores this information, in case of updating it, or using it to navigate
 * the pages of the Flix fragments.
 *
 */

@TargetApi(11)
public class FlixManager {

    /* * * * * * *
     * VARIABLES *
     * * * * * * */

    // Directories / URLs
    public static String commonCoverUrl = "https://static.media.example/images/series_zip/";
    /**
     * coverUrl and commonCoverUrl start out equal. reloadData can replace each of them separately
     * from the meta data keys "cover" and "common_cover".
     */
    public static String coverUrl = "https://static.media.example/images/series_zip/";
    /**
     * The show list is fetched from apiUrl + allShowsPath, which with these defaults ends in
     * "android/watchlist_shows.php".
     */
    private static String apiUrl = "https://www.media.example/downloader/api/android/";
    private static String episodeScreenshotUrl = "https://static.media.example/images/series_zip/";
    private static String actorUrl = "https://www.media.example/v2/watchlist/img/actors/";
    private static String genreIconUrl = "https://static.media.example/images/series_zip/";
    private static String allShowsPath = "watchlist_shows.php";
    private static String searchPath = "watchlist_search.php?searchtext=%s";

    // The context used to reach the caches and the API client
    WeakReference<Context> contextRef = null;

    // Has the JSON been loaded in yet? It's parsed into the variables/List/Map below
    public boolean loaded = false;

    // Implement to get notified for certain events such as a new show or refresh
    public ProgressListener listener = null;

    // The list of the series and the map with series by genre
    private final List<Series> seriesList = new ArrayList<>();
    /**
     * Keyed by each series' title field, which holds the "genre" value read from the stream, not
     * the series name.
     */
    public final Map<String, List<Series>> seriesByGenre = new HashMap<>();

    // List of the most recent episodes used for the front page list
    public final List<Episode> recentEpisodes = new ArrayList<>();

    // The instance of the collector data. This lets us create a single instance of this class
    public static volatile FlixManager instance;

    // The SharedPreferences holding the boolean values of the downloaded episodes
    final SharedPreferences prefs;

    // For Fragments so they can figure out what it's pointing to and open
    @Nullable public Series currentSeries = null;
    @Nullable public Season currentSeason = null;
    /**
     * Set by PlaybackRunnable after every playback request. It is null when no following episode
     * was found.
     */
    public Episode nextEpisode = null;
    public boolean refreshing = false;

    // Search filter
    private Pattern searchPattern = null;

    // Map of various download error messages
    final Map<String, String> downloadErrors = new HashMap<>();

    /* * * *
     * CORE *
     * * * */

    /**
     * Constructor is private to ensure only one instance of this exists.
     */
    private FlixManager(@NonNull Context context) {
        // Get the preferences needed
        prefs = context.getSharedPreferences("FLIX_DATA", Context.MODE_PRIVATE);

        // Set the initial context
        contextRef = new WeakReference<>(context);
    }

    /**
     * Returns the single instance of the FlixManager, creating it from the given context if
     * needed, and updates its context when one is given.
     *
     * @param context The Context to use
     *
     * @return The instance of the FlixManager
     */
    @NonNull
    public static FlixManager getInstance(@Nullable Context context) {
        // Locally synchronize on FlixManager so no multiple thread instances
        if (instance == null) {
            synchronized(FlixManager.class){
                // Second check inside the lock
                if (instance == null) {
                    // A null context is rejected only when the instance still has to be created.
                    // Later calls may pass null and keep the context already stored.
                    if (context == null) {
                        throw new NullPointerException("Flix is attempting to instantiate from a null Context! This is not allowed!");
                    }
                    instance = new FlixManager(context);
                }
            }
        }

        // Every non-null call replaces the weak reference, so the most recent context wins.
        if (context != null) {
            instance.contextRef = new WeakReference<>(context);
        }

        return instance;
    }

    /**
     * Resets the data and removes the Flix files from both caches.
     */
    public final void clearCachedFiles() {
        // Without a live context neither cache can be reached, so the in-memory data is not reset
        // either.
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        AppUtils.onPause();

        // Reset the data
        resetData();

        // Clear two files from cache
        FileCache diskCache = (FileCache) com.eltaza.otrapp2.http.cache.CacheStore.getInstance(contextRef.get());
        // These are the same keys that fetchMetaJson and fetchShowStream store under.
        diskCache.delete("FlixFragmentMeta");
        diskCache.delete("FlixFragment");

        // Remove them from the stream cache as well
        try {
            // An IllegalStateException here is swallowed, so the data reset and the disk deletions
            // above still stand.
            StreamCache dCache = StreamCache.getInstance(contextRef.get());
            dCache.delete("FlixFragmentMeta");
            dCache.delete("FlixFragment");
        } catch (IllegalStateException e) {
            // Ignore
        }
    }

    /* * * * * * * * * *
     * LOAD/RELOAD I/O *
     * * * * * * * * * */

    /**
     * Resets the data to its initial state.
     */
    public final void resetData() {
        AppUtils.onPause();

        instance.loaded = false;

        // Reset the seriesList variables
        synchronized (seriesList) {
            // Seasons and episodes are emptied as well, so Series or Season objects still
            // referenced elsewhere, such as currentSeries, no longer expose old children.
            for (Series series : seriesList) {
                for (Season season : series.seasons) {
                    season.episodes.clear();
                }
                series.seasons.clear();
            }
            seriesList.clear();
        }
        synchronized (seriesByGenre) {
            seriesByGenre.clear();
        }
        synchronized (recentEpisodes) {
            recentEpisodes.clear();
        }
    }

    /**
     * Sets the new search filter.
     *
     * @param searchText The value to set pattern to.
     */
    public final void setSearchFilter(@Nullable String searchText) {
        if (searchText != null) {
            // Pattern.quote makes the text match literally, so "." or "(" are not regex syntax,
            // and case is ignored. The pattern is only read while reloadData parses, so a change
            // shows up after the next reload.
            searchPattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
        } else {
            searchPattern = null;
        }
    }

    /* * * * * * * * * * *
     * PRIVATE I/O LOGIC *
     * * * * * * * * * * */

    /**
     * Fetches the meta data JSON from the cache or from the network.
     */
    @WorkerThread
    @Nullable
    private String fetchMetaJson() {
        if (contextRef == null || contextRef.get() == null) {
            return null;
        }

        final String key = "FlixFragmentMeta";
        final FileCache fmc = (FileCache) CacheStore.getInstance(contextRef.get());
        // Resolves under getExternalFilesDir. When external storage is unavailable it is null, and
        // the override is skipped.
        final File mf = localTestFile("testmeta.json");

        // A local testmeta.json on external storage is used instead of the cached meta data
        if (mf != null && mf.exists()) {
            try {
                return FileUtils.readFileToString(mf);
            } catch (IOException e) {
                // Ignore and just get the string normally from disk cache then.
                e.printStackTrace();
            }
        }

        // The number of days to wait before refreshing the cache stream
        final int daystoexpire = AppUtils.isWifiOrEthernetConnected(contextRef.get())
                ? 1 : 14;
        // Wi-Fi gives 1 day = 86,400,000 ms and otherwise 14 days = 1,209,600,000 ms. Both fit in
        // an int, but more than 24 days would overflow it.
        final int msToExpire = 24*60*60*daystoexpire*1000;

        return fmc.fetch(key, msToExpire, new ContentSupplier() {
            @Override
            public String get() {
                return OtrApiClient.getInstance(contextRef.get())
                        .fetchUrl("https://www.media.example/downloader/api/android/watchlist.php");
            }
        });
    }

    /**
     * Returns the local test file with the given name in the app's own external files
     * directory, or null if that directory is not available.
     */
    @Nullable
    private File localTestFile(@NonNull String name) {
        // Both callers check contextRef before calling this.
        final File dir = contextRef.get().getExternalFilesDir(null);
        return dir != null ? new File(dir, name) : null;
    }

    /**
     * Fetches the show data stream from the cache or from the network.
     */
    @WorkerThread
    @Nullable
    private InputStream fetchShowStream() {
        if (contextRef == null || contextRef.get() == null) {
            return null;
        }

        // The stream cache and the local test file
        final StreamCache mfc = StreamCache.getInstance(contextRef.get());
        final File test = localTestFile("test.json");

        // A local test.json on external storage is used instead of the cached show data
        if (test != null && test.exists()) {
            try {
                // The caller owns this stream; reloadData closes it in its finally block.
                return new FileInputStream(test);
            } catch (IOException e) {
                // Ignore
                e.printStackTrace();
            }
        }

        // The number of days to wait before refreshing the cache stream
        final int daystoexpire = AppUtils.isWifiOrEthernetConnected(contextRef.get())
                ? 1 : 14;

        try {
            new StringBuilder("V::Testing whether we need to download Flix data | cache: ").append(mfc.getDirectory());
            AppUtils.onPause();

            // Unlike fetchMetaJson, the expiry is passed here as a count of days together with
            // TimeUnit.DAYS.
            return mfc.get("FlixFragment", TimeUnit.DAYS, daystoexpire, new StreamCache.StreamSupplier() {
                @Override
                @Nullable
                public InputStream get() {
                    // Fetch a fresh copy of the show data
                    AppUtils.onPause();
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Tell the listener whether a cached copy exists that has not expired
                                File cachedFile = new File(mfc.getDirectory(), StreamCache.fileName("FlixFragment"));
                                // True only when a cached copy younger than daystoexpire days
                                // exists. For example, on Wi-Fi a file modified 30 hours ago is
                                // past the 24-hour limit and gives false.
                                listener.setBusy(cachedFile.exists()
                                        && System.currentTimeMillis() - cachedFile.lastModified()
                                        <= TimeUnit.MILLISECONDS.convert(daystoexpire, TimeUnit.DAYS));
                            }
                        });
                    }

                    // Fetch the http resource
                    Response resp = OtrApiClient.getInstance(contextRef.get())
                            .fetchResponse(apiUrl + allShowsPath);

                    if (resp != null) {
                        // Report the announced JSON length to Crashlytics
                        final String jsonLength = resp.header("JSON-Length");
                        Crashlytics.setString("exists-JSON-Length", jsonLength);
                        Crashlytics.setString("headers", resp.headers().toString());

                        // The size check only runs when the JSON-Length header is present and all
                        // digits. Without the header, the body is returned unchecked.
                        if (jsonLength != null && TextUtils.isDigitsOnly(jsonLength)) {
                            final long JSONlength = Long.parseLong(jsonLength);
                            Crashlytics.log("Flix Byte length: " + JSONlength);
                            Crashlytics.log("Flix URL: " + apiUrl + allShowsPath);
                            Crashlytics.setLong("last-flix-byte-length", JSONlength);

                            // Do a maximum of 10MB of data or else bail
                            if (JSONlength > 10*1024*1024) {
                                // 10*1024*1024 = 10,485,760 bytes. A larger announced body is
                                // refused, and the null makes reloadData clear both caches and
                                // call onHide.
                                Crashlytics.logException(new RuntimeException("FLIX: Bad JSON length. It is larger than 10MB! This is not allowable."));
                                resp.close();
                                return null;
                            }
                        }

                        // Return the response stream
                        return resp.body().byteStream();
                    }

                    return null;
                }
            });
        } catch (IllegalStateException e) {
            // This is the same fetch as in the supplier above, without the cache, used when the
            // cache call throws IllegalStateException. Keep both copies in step.
            Crashlytics.log("Cache location for Flix: " + mfc.getDirectory());
            Crashlytics.logException(e);

            // Fetch the http resource
            Response resp = OtrApiClient.getInstance(contextRef.get())
                    .fetchResponse(apiUrl + allShowsPath);

            if (resp != null) {
                // Report the announced JSON length to Crashlytics
                final String jsonLength = resp.header("JSON-Length");
                Crashlytics.setString("exists-JSON-Length", jsonLength);
                Crashlytics.setString("headers", resp.headers().toString());

                if (jsonLength != null && TextUtils.isDigitsOnly(jsonLength)) {
                    final long JSONlength = Long.parseLong(jsonLength);
                    Crashlytics.log("Flix Byte length: " + JSONlength);
                    Crashlytics.log("Flix URL: " + apiUrl + allShowsPath);
                    Crashlytics.setLong("last-flix-byte-length", JSONlength);

                    // Do a maximum of 10MB of data or else bail
                    if (JSONlength > 10 * 1024 * 1024) {
                        Crashlytics.logException(new RuntimeException("FLIX: Bad JSON length. It is larger than 10MB! This is not allowable."));
                        resp.close();
                        return null;
                    }
                }

                // Return the response stream
                return resp.body().byteStream();
            }

            return null;
        }
    }

    /**
     * Reloads the meta data and the show data in a background thread and notifies the listener
     * on the main thread.
     */
    public final void reloadData() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        // All network and parsing work runs on this thread. Listener callbacks are posted back to
        // the main looper.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Log in with the saved credentials first and stop if there is no user
                try {
                    // Login runs before any fetch. Without a saved user the reload ends with no
                    // listener callback at all.
                    OtrApiClient.getInstance(contextRef.get().getApplicationContext())
                            .loginWithSavedCredentials();
                } catch (UserNotFoundException e) {
                    return;
                }

                ThreadTrace.markStart();

                String sMetaJSON;

                try {
                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
                    // PHASE 1 = Load the META data (urls, api paths and download errors)          */
                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

                    // Fetch the meta data from webserver or from cache
                    sMetaJSON = fetchMetaJson();

                    ThreadTrace.markStop();

                    AppUtils.onPause();

                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
                    // PHASE 2 = Validate and parse the META data                                  */
                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

                    if (sMetaJSON == null || sMetaJSON.length() <= 100 || !(sMetaJSON.startsWith("{") || sMetaJSON.startsWith("["))) {
                        // Meta data of 100 characters or fewer, or not starting with "{" or "[",
                        // is treated as invalid. Both caches are cleared so the next reload
                        // fetches again, and the listener gets onHide.
                        clearCachedFiles();
                        new StringBuilder("E::META JSON is null or less than 100 characters: \"").append(sMetaJSON).append("\"");
                        AppUtils.onPause();

                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onHide();
                                }
                            });
                        }
                        return;
                    }


                    // A failure in this block is only logged. Values applied before the failure
                    // stay, the rest keep their earlier values, and phase 3 still runs.
                    try {
                        // Actual parsing of the meta data
                        final JSONObject meta = new JSONObject(sMetaJSON);
                        // The static prefixes and paths must be set before fetchShowStream builds
                        // apiUrl + allShowsPath, which is why the meta phase comes first.
                        final JSONObject urls = meta.getJSONObject("general").getJSONObject("url_prefixes");

                        // Decode and always fetch the resources over https
                        FlixManager.apiUrl = URLDecoder.decode(urls.optString("api", apiUrl), "UTF-8")
                                .replace("http://", "https://");
                        FlixManager.commonCoverUrl = URLDecoder.decode(urls.optString("common_cover", commonCoverUrl), "UTF-8")
                                .replace("http://", "https://");
                        FlixManager.coverUrl = URLDecoder.decode(urls.optString("cover", coverUrl), "UTF-8")
                                .replace("http://", "https://");
                        FlixManager.episodeScreenshotUrl = URLDecoder.decode(urls.optString("episode_screenshot", episodeScreenshotUrl), "UTF-8")
                                .replace("http://", "https://");
                        FlixManager.actorUrl = URLDecoder.decode(urls.optString("actor", actorUrl), "UTF-8")
                                .replace("http://", "https://");
                        FlixManager.genreIconUrl = URLDecoder.decode(urls.optString("genre_icons", genreIconUrl), "UTF-8")
                                .replace("http://", "https://");

                        // Apply the direction suffix paths
                        final JSONObject urlPaths = meta.getJSONObject("api_urls");
                        // The paths are not rewritten to https; they are appended to apiUrl.
                        FlixManager.allShowsPath = URLDecoder.decode(urlPaths.optString("all_shows", allShowsPath), "UTF-8");
                        FlixManager.searchPath = URLDecoder.decode(urlPaths.optString("search", searchPath), "UTF-8");
                        new StringBuilder("API Url: ").append(apiUrl).append(allShowsPath);
                        AppUtils.onPause();
                        new StringBuilder("API Url: ").append(apiUrl).append(searchPath);
                        AppUtils.onPause();


                        // Create the download errors map for use on Episodes later on
                        final JSONObject errors = meta.getJSONObject("download_errors");
                        // Keys are the raw response texts that PlaybackRunnable compares against.
                        // Existing keys are overwritten, and this loop removes none.
                        Iterator<String> iterator = errors.keys();
                        while (iterator.hasNext()) {
                            final String key = iterator.next();
                            downloadErrors.put(key, errors.getString(key));
                        }
                    } catch (Exception e) {
                        new StringBuilder("parseJsonMeta error: ").append(e.toString());
                        AppUtils.onPause();
                        e.printStackTrace();
                    }

                    ThreadTrace.markStop();

                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
                    // PHASE 3 = Read in the shows from the JSON data                              */
                    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

                    InputStream is = fetchShowStream();

                    if (is != null) {
                        JsonReader reader = null;
                        try {
                            // Prepare the JSON reader for streaming
                            reader = new JsonReader(new InputStreamReader(is));

                            // Clear previous series
                            synchronized (seriesList) {
                                seriesList.clear();
                            }
                            synchronized (seriesByGenre) {
                                seriesByGenre.clear();
                            }
                            synchronized (recentEpisodes) {
                                recentEpisodes.clear();
                            }


                            // Loop series
                            int s = 0;
                            reader.beginObject();

                            // Only the top-level "shows" member is parsed; every other member is
                            // skipped. s counts top-level names.
                            while (reader.hasNext()) {
                                Crashlytics.log("Entered series: " + (++s));

                                // In the case of having the JSON data we can proceed
                                if (reader.nextName().equals("shows")) {
                                    // Parse series
                                    readSeries(reader);
                                } else {
                                    reader.skipValue();
                                }
                            }

                            reader.endObject();

                            new StringBuilder("Total series found: ").append(seriesList.size());
                            AppUtils.onPause();

                            // Construct the series-by-genre map list from series for fast retrieval
                            synchronized (seriesList) {
                                // This runs after readSeries has sorted seriesList, so each genre
                                // list keeps that order.
                                for (Series series : seriesList) {
                                    synchronized (seriesByGenre) {
                                        if (seriesByGenre.containsKey(series.title)) {
                                            seriesByGenre.get(series.title).add(series);
                                        } else {
                                            List<Series> newList = new ArrayList<>();
                                            newList.add(series);
                                            seriesByGenre.put(series.title, newList);
                                        }
                                    }
                                }
                            }
                        } catch (Error e) {
                            // Catching Error here also covers an OutOfMemoryError raised while
                            // parsing, before the outer handler could see it.
                            new StringBuilder("E::Error parsing Flix: ").append(e.toString());
                            AppUtils.onPause();

                            // Report to Crashlytics and drop the cached show data
                            Crashlytics.logException(e);
                            StreamCache mfc = StreamCache.getInstance(contextRef.get());
                            mfc.delete("FlixFragment");
                        } catch (Exception e) {
                            new StringBuilder("parseShowJson error: ").append(e.toString());
                            AppUtils.onPause();
                            e.printStackTrace();
                        } finally {
                            // Both closes run even after a failure.
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(reader);
                        }


                        // Object is now considered created/loaded
                        loaded = true;

                        // Notify the listener on the main thread
                        if (listener != null) {
                            // loaded is set and onShow is posted after any parse outcome caught
                            // above, so a list cut short by an exception is still shown.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onShow();
                                }
                            });
                        }
                    } else {
                        // A null stream, including one refused for its size, clears both caches
                        // and reports onHide.
                        clearCachedFiles();
                        new StringBuilder("E::SHOW JSON is null or less than 100 characters: \"").append(sMetaJSON).append("\"");
                        AppUtils.onPause();

                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onHide();
                                }
                            });
                        }
                    }

                    ThreadTrace.markStop();


                } catch (IllegalStateException e) {
                    // Only IllegalStateException and OutOfMemoryError are caught at this level.
                    // Any other exception ends the thread uncaught.
                    new StringBuilder("E::Critical error: ").append(e.toString());
                    AppUtils.onPause();
                    Crashlytics.logException(e);
                } catch (OutOfMemoryError e) {
                    new StringBuilder("E::Critical error: ").append(e.toString());
                    AppUtils.onPause();
                    Crashlytics.logException(e);
                } finally {
                    // markReset runs on every exit path, including the early returns inside the
                    // try.
                    ThreadTrace.markReset();
                }
            }

            /**
             * Reads in and creates the series
             *
             * @param reader The JSON reader
             */
            void readSeries(@NonNull JsonReader reader) {
                try {
                    int s = 0;
                    reader.beginArray();

                    while (reader.hasNext()) {
                        Crashlytics.log("Parse series: " + (++s));

                        Series series = new Series();

                        // A blocked series is still read completely, since its seasons and
                        // episodes must be consumed from the stream. It is only kept out of
                        // seriesList.
                        boolean block = false;

                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "title":
                                    series.name = reader.nextString();

                                    // Reported to Crashlytics to locate errors during the decoding process
                                    Crashlytics.setString("last-flix-series-read", series.name);

                                    // With a search filter, block the series if its name does not match
                                    if (searchPattern != null) {
                                        Matcher matcher = searchPattern.matcher(series.name);
                                        // find() accepts a match anywhere in the name, so with
                                        // case ignored the filter "war" keeps "Star Wars".
                                        if (!matcher.find()) {
                                            block = true;
                                        }
                                    }

                                    break;
                                case "genre":
                                    series.title = reader.nextString();
                                    break;
                                case "common_cover":
                                    series.imageKey = reader.nextString();
                                    break;
                                case "season_count":
                                    series.count = reader.nextInt();
                                    break;
                                case "seasons":
                                    // readEpisodes uses series.name for the prefs key and the
                                    // search, so "title" is expected before "seasons" in each show
                                    // object.
                                    readSeasons(reader, series);
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();

                        // Not blocking?
                        if (!block) {
                            // Synchronise and add the series in order to the list of series
                            synchronized (seriesList) {
                                seriesList.add(series);
                            }
                        }
                    }

                    synchronized (seriesList) {
                        // Sorting waits until every show is read, because updatedAt is only final
                        // once all of a series' episodes have been parsed.
                        Collections.sort(seriesList, new SeriesComparator());
                    }

                    reader.endArray();
                } catch (Exception e) {
                    new StringBuilder("readSeries error: ").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                }
            }

            /**
             * Reads in and creates the seasons
             *
             * @param reader The JSON reader
             * @param series The series to add to
             */
            void readSeasons(@NonNull JsonReader reader, @NonNull Series series) {
                try {
                    int s = 0;
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Crashlytics.log("Parse season: " + (++s));

                        Season season = new Season();
                        season.series = series;

                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "season":
                                    // Numbers arrive as strings. A non-numeric value throws, and
                                    // the catch below ends reading of this seasons array.
                                    season.seasonNumber = Integer.parseInt(reader.nextString());
                                    Crashlytics.setInt("last-flix-season-read", season.seasonNumber);
                                    break;
                                case "cover":
                                    season.title = reader.nextString();
                                    break;
                                case "episode_count":
                                    season.episodeCount = reader.nextInt();
                                    break;
                                case "episodes":
                                    readEpisodes(reader, season);
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }

                        // Synchronise and add the season in order to the series' list of seasons
                        synchronized (series.seasons) {
                            synchronized (series.seasons) {
                                series.seasons.add(season);
                            }
                        }

                        reader.endObject();
                    }
                    reader.endArray();
                } catch (Exception e) {
                    new StringBuilder("readSeasons error: ").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                }
            }

            /**
             * Reads in and creates the episodes
             *
             * @param reader The JSON reader
             * @param season The season to add to
             */
            void readEpisodes(@NonNull JsonReader reader, @NonNull Season season) {
                try {
                    int s = 0;
                    reader.beginArray();

                    while (reader.hasNext()) {
                        Crashlytics.log("Parse episode: " + (++s));

                        // Create the new episode to add to the season
                        Episode episode = new Episode();
                        episode.season = season;
                        episode.series = season.series;

                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "episode":
                                    episode.episodeNumber = Integer.parseInt(reader.nextString());
                                    Crashlytics.setInt("last-flix-episode-read", episode.episodeNumber);
                                    break;
                                case "title":
                                    episode.title = reader.nextString();
                                    break;
                                case "episode_screenshot":
                                    episode.imagePath = URLDecoder.decode(reader.nextString(), "UTF-8");
                                    break;
                                case "testurl":
                                    episode.path = URLDecoder.decode(reader.nextString(), "UTF-8");
                                    break;
                                case "url":
                                    episode.url = URLDecoder.decode(reader.nextString(), "UTF-8");
                                    break;
                                case "min_gia_start":
                                    episode.position = Integer.parseInt(reader.nextString());
                                    break;
                                case "costs":
                                    episode.quality = Integer.parseInt(reader.nextString());
                                    break;
                                case "more_data":
                                    episode.info = reader.nextString();
                                    break;
                                case "added":
                                    // The "added" value is stored in sizeBytes and serves as the
                                    // episode's date for updatedAt, airDate and the recent list.
                                    episode.sizeBytes = Long.parseLong(reader.nextString());
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        // Mark the episode with whether it's been downloaded or not
                        episode.downloaded = prefs.getBoolean(episode.series.name+"-"+episode.episodeCode(), false);

                        // Update the series' and season's airdate to that of the episode for sorting
                        if (episode.series.updatedAt < episode.sizeBytes) {
                            episode.series.updatedAt = episode.sizeBytes;
                        }
                        if (episode.season.airDate < episode.sizeBytes) {
                            episode.season.airDate = episode.sizeBytes;
                        }


                        // Synchronise and add the episode in order to the season's list of episodes
                        synchronized (season.episodes) {
                            synchronized (season.episodes) {
                                season.episodes.add(episode);
                            }
                        }

                        reader.endObject();


                        // Not blocking?
                        boolean block = false;
                        // An episode passes if either its own title or its series name matches, so
                        // it can reach recentEpisodes even when its series was blocked.
                        if (searchPattern != null) {
                            block = !(searchPattern.matcher(episode.title).find()
                                    || searchPattern.matcher(episode.series.name).find());
                        }
                        if (!block) {
                            // Add to the list of episodes to show in the main page, keeping the 30 newest
                            synchronized (recentEpisodes) {
                                recentEpisodes.add(episode);
                                // On the 31st entry the list is sorted newest first and index 30,
                                // the oldest, is removed. With 30 or fewer episodes in total the
                                // list stays in reading order.
                                if (recentEpisodes.size() > 30) {
                                    Collections.sort(recentEpisodes, new EpisodeDateComparator());
                                    recentEpisodes.remove(30);
                                }
                            }
                        }
                    }

                    reader.endArray();
                } catch (Exception e) {
                    new StringBuilder("readEpisodes error: ").append(e.toString());
                    AppUtils.onPause();
                    e.printStackTrace();
                }
            }

            /**
             * Private EpisodeDateComparator that sorts episodes by their added value, newest first.
             */
            @SuppressWarnings("ComparatorNotSerializable")
            private final class EpisodeDateComparator implements Comparator {
                @Override
                public int compare(Object lhs, Object rhs) {
                    // Cast into Episodes for easier to use methods
                    Episode ep1 = (Episode) lhs;
                    Episode ep2 = (Episode) rhs;

                    // Descending by the "added" value; equal values compare as 0.
                    if (ep1.sizeBytes > ep2.sizeBytes) {
                        // ep1 goes above ep2, e.g. before it
                        return -1;
                    }
                    if (ep1.sizeBytes < ep2.sizeBytes) {
                        // ep2 goes below ep1, e.g. after it
                        return 1;
                    }

                    return 0;
                }
            }
        }, "thread-reload-otrflix");

        // Execute the thread
        thread.start();
    }

    /**
     * Private SeriesComparator that puts series that are not fully downloaded first
     * and then sorts by the updatedAt field, newest first.
     */
    @SuppressWarnings("ComparatorNotSerializable")
    private final class SeriesComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            // Cast into Series for easier to use methods
            Series ep1 = (Series) lhs;
            Series ep2 = (Series) rhs;

            // Fully downloaded series sort after those still missing episodes. Within each group,
            // the larger updatedAt comes first.
            if (ep1.isFullyDownloaded() && !ep2.isFullyDownloaded()) {
                return 1;
            }
            if (!ep1.isFullyDownloaded() && ep2.isFullyDownloaded()) {
                return -1;
            }

            if (ep1.updatedAt > ep2.updatedAt) {
                return -1;
            }
            if (ep1.updatedAt < ep2.updatedAt) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Requests playback of a certain episode in a background thread.
     */
    public final void playEpisode(@NonNull final Episode episode) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The path was already decoded while parsing.
                if (episode.path == null) {
                    return;
                }
                final Uri uri = Uri.parse(episode.path);

                // If the test URL contains /0/, reset all the data
                if (uri.toString().contains("/0/")) {
                    // Call the flix manager method to clear all cached data and files
                    clearCachedFiles();
                    resetData();

                    // Notify subscribers that the data was reset
                    EventBus.getDefault().post(new EmptyMarker());
                    return;
                }

                // The raw response is handed to PlaybackRunnable on the main thread, which checks
                // it for empty, a known error key or "OK".
                String result = OtrApiClient.getInstance(contextRef.get()).fetchRaw(uri.toString());
                new Handler(Looper.getMainLooper()).post(new PlaybackRunnable(FlixManager.this, episode, result));
            }
        });

        thread.start();
    }
}
