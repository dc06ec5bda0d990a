package com.eltaza.otrapp2.http;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.database.epg.WishlistTable;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.callback.BlockListCallback;
import com.eltaza.otrapp2.http.callback.MessageCallback;
import com.eltaza.otrapp2.http.callback.ProgressCallback;
import com.eltaza.otrapp2.http.callback.RecordingListCallback;
import com.eltaza.otrapp2.http.redirect.HttpsRedirectInterceptor;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.ScoreEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.pojo.Wishlist;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The app's own client of the recording web service.
 * <p>
 * Every request goes to one address, the service origin held by the system property
 * {@value #SERVICE_PROPERTY} (default {@value #DEFAULT_SERVICE}). Absolute URLs with a
 * placeholder host ending in ".example" are sent to that origin with their path kept, see
 * {@link #serviceUrl(String)}. The session is a cookie kept by {@link HostCookieJar}; requests
 * that need it log in with the saved credentials first and once more after a 403 (the
 * {@link LoginStatusInterceptor} turns a "NOT_LOGGED_IN" body into 403).
 * <p>
 * Methods that return a value do network work and must run on a worker thread. Methods that take
 * a callback start their own thread and report through it: onError() = started, onStart() =
 * success, onProgress(code) = failure with a code, onFinished() = finished.
 */
public final class OtrApiClient {
    /** System property holding the service origin (scheme://host:port). */
    public static final String SERVICE_PROPERTY = "otr.service";
    /** Origin used when the property is not set: the host the app's code names. */
    public static final String DEFAULT_SERVICE = "https://www.media-archive.example";

    private static final String API_PATH = "/downloader/api/";
    private static final Pattern SESSION_CODE = Pattern.compile("^[a-zA-Z0-9,-]{22,40}$");
    private static final Pattern API_KEY = Pattern.compile("^[a-zA-Z0-9]{8,64}$");
    /** EPG replies are Windows-1252, as EpgDatabase reads them. */
    private static final String EPG_CHARSET = "Windows-1252";
    /** Lifetime of the cached recording lists. */
    private static final long LIST_MAX_AGE = 5L * 60L * 1000L;

    private static OtrApiClient instance = null;

    /** Application context of the latest getInstance(Context) call. */
    volatile WeakReference<Context> contextRef = new WeakReference<>(null);
    /** Shared client: placeholder-address rewrite, login status, cookie jar per host. */
    public volatile OkHttpClient httpClient;
    /** The last URL requested, for error reports. */
    public volatile String lastUrl = null;
    /** When set, FtpPushDeleteTask drops the session after an error response. */
    boolean resetOnError = true;

    private final Object loginLock = new Object();
    private volatile String sessionCode = null;
    /** "email\npassword" of the last rejected login, so it is not retried on every request. */
    private volatile String failedLogin = null;
    /** Account of the last successful login. */
    private volatile String sessionEmail = null;
    private volatile String apiKey = null;
    private final AtomicBoolean keyRefreshRunning = new AtomicBoolean(false);

    private OtrApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new HostCookieJar())
                .addInterceptor(new ServiceAddressInterceptor())
                .addInterceptor(new LoginStatusInterceptor());
        // The service may send the browser from its http address to itself; keep that on https.
        String origin = serviceOrigin();
        if (origin.startsWith("https://")) {
            builder.addNetworkInterceptor(new HttpsRedirectInterceptor("http://" + origin.substring(8) + "/"));
        }
        httpClient = builder.build();
    }

    // **********************************************************************
    // instance and service address
    // **********************************************************************

    /**
     * Returns the single instance and keeps the application context of the given one.
     */
    @NonNull
    public static synchronized OtrApiClient getInstance(@Nullable Context context) {
        if (instance == null) {
            instance = new OtrApiClient();
        }
        if (context != null) {
            Context appContext = context.getApplicationContext();
            instance.contextRef = new WeakReference<>(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Returns the existing instance (created with the application context if there is none yet).
     */
    @NonNull
    public static synchronized OtrApiClient getInstance() {
        if (instance == null || instance.contextRef.get() == null) {
            return getInstance(App.appContext != null ? App.appContext.get() : null);
        }
        return instance;
    }

    /**
     * The service origin (scheme://host[:port]) without a trailing slash.
     */
    @NonNull
    public static String serviceOrigin() {
        String origin = System.getProperty(SERVICE_PROPERTY);
        if (origin == null || origin.trim().length() == 0) {
            origin = DEFAULT_SERVICE;
        }
        origin = origin.trim();
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        return origin;
    }

    /**
     * @param pathAndQuery path below the API base, e.g. "android/stations.php?type=popular"
     * @return absolute URL on the service
     */
    @NonNull
    public static String apiUrl(@NonNull String pathAndQuery) {
        return serviceOrigin() + API_PATH + pathAndQuery;
    }

    /**
     * Sends an absolute URL whose host is a placeholder (ending in ".example") to the service
     * origin, keeping path, query and fragment. Other text is returned unchanged.
     */
    public static String serviceUrl(String url) {
        if (url == null) {
            return null;
        }
        HttpUrl parsed = HttpUrl.parse(url.trim());
        if (parsed == null) {
            return url;
        }
        HttpUrl target = serviceUrl(parsed);
        return target == parsed ? url : target.toString();
    }

    /**
     * Same as {@link #serviceUrl(String)} for a parsed URL; returns the same object when
     * nothing changes.
     */
    @NonNull
    public static HttpUrl serviceUrl(@NonNull HttpUrl url) {
        if (!url.host().endsWith(".example")) {
            return url;
        }
        HttpUrl origin = HttpUrl.parse(serviceOrigin());
        if (origin == null || (origin.scheme().equals(url.scheme()) && origin.host().equals(url.host())
                && origin.port() == url.port())) {
            return url;
        }
        return url.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
    }

    /**
     * URL of a mirror search page for the show, opened in a browser.
     */
    @NonNull
    public static String buildOtrkeyfinderUrl(@Nullable EpgEntry entry) {
        String term = "";
        if (entry != null) {
            term = !TextUtils.isEmpty(entry.filename) ? entry.filename : entry.title != null ? entry.title : "";
        }
        return serviceOrigin() + "/otrkeyfinder/?search=" + encode(term);
    }

    /**
     * Drops the session: the session code and every stored cookie.
     */
    public static void resetSession() {
        OtrApiClient client;
        synchronized (OtrApiClient.class) {
            client = instance;
        }
        if (client != null) {
            synchronized (client.loginLock) {
                client.sessionCode = null;
                client.failedLogin = null;
                client.httpClient = client.httpClient.newBuilder().cookieJar(new HostCookieJar()).build();
            }
        }
    }

    // **********************************************************************
    // plain requests
    // **********************************************************************

    public String setLastUrl(String url) {
        lastUrl = url;
        return url;
    }

    /**
     * Runs a request on httpClient (logging in first when there is no session yet).
     */
    public Response execute(@NonNull Request request) throws IOException {
        ensureSession();
        return send(request);
    }

    /**
     * @return true for a non-2xx reply (a missing login arrives as 403) or a reply with an
     * X-OTR-Error-Code header
     */
    public boolean isErrorResponse(@Nullable Response response) {
        return response == null || !response.isSuccessful() || response.header("X-OTR-Error-Code") != null;
    }

    /**
     * A network call was refused by the system; the session is dropped so the next call starts
     * afresh.
     */
    public void onSecurityError() {
        new StringBuilder("E::SecurityException on a call to ").append(lastUrl);
        AppUtils.onPause();
        resetSession();
    }

    /**
     * Headers of a HEAD request, without following redirects. A Location header is made
     * absolute. Never null; empty when the request fails.
     */
    @NonNull
    public Headers getHeaders(String url) {
        Response response = null;
        try {
            HttpUrl target = HttpUrl.parse(serviceUrl(url));
            if (target == null) {
                return Headers.of();
            }
            ensureSession();
            OkHttpClient client = httpClient.newBuilder().followRedirects(false).followSslRedirects(false).build();
            lastUrl = target.toString();
            response = client.newCall(new Request.Builder().url(target).head().build()).execute();
            Headers headers = response.headers();
            String location = headers.get("Location");
            if (location != null) {
                HttpUrl absolute = target.resolve(location);
                if (absolute != null) {
                    absolute = serviceUrl(absolute);
                }
                if (absolute != null && !absolute.toString().equals(location)) {
                    headers = headers.newBuilder().set("Location", absolute.toString()).build();
                }
            }
            return headers;
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onPause();
            return Headers.of();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Opens a public resource such as an image; the caller closes the stream.
     */
    @NonNull
    public InputStream openUrlStream(String url) throws IOException {
        Response response = send(new Request.Builder().url(serviceUrl(url)).build());
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return body.byteStream();
    }

    /**
     * GET with the session; the body as text, or "" on failure.
     */
    @NonNull
    public String fetchUrl(String url) {
        return fetchText(get(serviceUrl(url)), null, true);
    }

    /**
     * GET with the session; the open response (the caller reads and closes the body), or null.
     */
    @Nullable
    public Response fetchResponse(String url) {
        try {
            Response response = call(get(serviceUrl(url)));
            if (response.isSuccessful() && response.body() != null) {
                return response;
            }
            response.close();
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onPause();
        }
        return null;
    }

    /**
     * GET with the session; the raw body ("" on failure), e.g. "OK" or an error key.
     */
    @NonNull
    public String fetchRaw(String url) {
        return fetchText(get(serviceUrl(url)), null, true).trim();
    }

    // **********************************************************************
    // session
    // **********************************************************************

    /**
     * Logs in with the given credentials.
     *
     * @return the session code, a rejection code (LOGIN_LOCKED, PASSWORD_WRONG,
     * ACCOUNT_NOT_ACTIVE) or "" when the service could not be reached
     * @throws UserNotFoundException without an e-mail address, or for an address the service does
     *                               not know
     */
    @NonNull
    public String login(String email, String password) throws UserNotFoundException {
        if (TextUtils.isEmpty(email)) {
            throw new UserNotFoundException();
        }
        synchronized (loginLock) {
            String reply = fetchText(post(apiUrl("android/login.php"), "email", email,
                    "password", password == null ? "" : password), null, false).trim();
            if ("USER_NOT_FOUND".equals(reply) || "USER_DELETED".equals(reply)) {
                sessionCode = null;
                failedLogin = email + "\n" + password;
                throw new UserNotFoundException();
            }
            if (SESSION_CODE.matcher(reply).matches()) {
                sessionCode = reply;
                failedLogin = null;
                if (!email.equalsIgnoreCase(sessionEmail)) {
                    // Lists cached for another account must not be shown for this one.
                    dropAccountCaches();
                    sessionEmail = email;
                }
            } else {
                sessionCode = null;
                if (reply.length() > 0) {
                    failedLogin = email + "\n" + password;
                }
            }
            return reply;
        }
    }

    /**
     * Logs in with the credentials saved in the settings.
     *
     * @see #login(String, String)
     */
    @NonNull
    public String loginWithSavedCredentials() throws UserNotFoundException {
        AppSettings settings = savedSettings();
        if (settings == null) {
            throw new UserNotFoundException();
        }
        return login(settings.getEmail(), settings.password);
    }

    /**
     * @return true if a login with the saved credentials gives a session code
     */
    public boolean isValidSessionCode() {
        try {
            return SESSION_CODE.matcher(loginWithSavedCredentials()).matches();
        } catch (UserNotFoundException e) {
            return false;
        }
    }

    /**
     * Creates an account; the reply holds MESSAGE (ACCOUNT_CREATED, EMAIL_ALREADY_SIGNED_UP,
     * EMAIL_NOT_VALID, EMAIL_MISSING) and PASSWORD.
     */
    @NonNull
    public String signUp(String email) {
        return fetchText(post(apiUrl("android/signup.php"), "email", email), null, false);
    }

    /**
     * Loads the account on a worker thread and reports it through the callback.
     */
    public void loadUserInfo(final String email, @NonNull final MessageCallback callback) {
        new Thread(new UserInfoRequest(email, callback), "otr-account").start();
    }

    // **********************************************************************
    // api key and images
    // **********************************************************************

    /**
     * Value of the "cs" parameter. Loaded from the service when missing (on the main thread only a
     * background refresh is started and "" is returned).
     */
    @NonNull
    public String getApiKey() {
        String key = apiKey;
        if (key != null) {
            return key;
        }
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && Looper.myLooper() == mainLooper) {
            refreshApiKeyAsync();
            return "";
        }
        return loadApiKey();
    }

    /**
     * Forgets the key, e.g. after the service rejected the checksum.
     */
    public void clearApiKeyCache() {
        apiKey = null;
    }

    /**
     * Loads a new key on a worker thread.
     */
    public void refreshApiKeyAsync() {
        if (keyRefreshRunning.compareAndSet(false, true)) {
            new Thread(new ApiKeyRefresh(), "otr-api-key").start();
        }
    }

    /**
     * Screenshot URL of a highlight. No network.
     *
     * @throws UnsupportedOperationException while there is no API key yet
     */
    @NonNull
    public String getImageUrl(long entryId, String name) {
        return apiUrl("android/screenshot.php?epgid=" + entryId + "&name=" + encode(name == null ? "" : name)
                + "&size=B&cs=" + requireApiKey());
    }

    /**
     * Screenshot URL of a show. No network.
     *
     * @throws UnsupportedOperationException while there is no API key yet
     */
    @NonNull
    public String getImageUrl(@NonNull EpgEntry entry) {
        return apiUrl("android/screenshot.php?epgid=" + entry.epgId + "&name=" + encode(entry.title == null ? "" : entry.title)
                + "&size=B&cs=" + requireApiKey());
    }

    /**
     * Avatar image URL of the account's e-mail address. No network.
     */
    @NonNull
    public String getGravatarUrl(String email, int size) {
        return serviceOrigin() + "/avatar/" + AppUtils.md5Hex(email == null ? "" : email.trim().toLowerCase())
                + "?s=" + size + "&d=identicon";
    }

    /**
     * Avatar profile JSON ({entry:[{id,hash,displayName,name:{...}}]}), or "".
     */
    @NonNull
    public String getGravatarProfile(String email) {
        return fetchText(get(serviceOrigin() + "/avatar/"
                + AppUtils.md5Hex(email == null ? "" : email.trim().toLowerCase()) + ".json"), null, false);
    }

    // **********************************************************************
    // stations, search, highlights, happy hour
    // **********************************************************************

    /**
     * Stations by popularity: ITEM{TITLE,COUNTRY,LANGUAGE}.
     */
    @NonNull
    public String getPopularStations() {
        return fetchText(get(apiUrl("android/stations.php?type=popular")), null, false);
    }

    /**
     * The account's station selection, same format as {@link #getPopularStations()}.
     */
    @NonNull
    public String getFavoriteStations() {
        return fetchText(get(apiUrl("android/stations.php?type=favorites")), null, true);
    }

    /**
     * @param urlEncodedTitle search text, already URL-encoded
     * @param future          true for shows still to come, false for past shows
     * @return SHOW{EPGID,BEGIN,END,TEXT,STATION,TITLE,FILEREQUEST,PROGRAMLINK} items
     */
    @NonNull
    public String search(String urlEncodedTitle, boolean future) {
        return fetchText(get(apiUrl("android/search.php?title=" + (urlEncodedTitle == null ? "" : urlEncodedTitle)
                + "&future=" + (future ? "1" : "0"))), null, false);
    }

    /**
     * ITEM{EPGID,TITLE,START,SCREENSHOT,PREVIEWVIDEO} inside OTR.
     */
    @NonNull
    public String getHighlights() {
        return fetchText(get(apiUrl("android/highlights.php")), null, false);
    }

    /**
     * Start and end hour of the happy hour; (0, 8) when the service cannot tell.
     */
    @NonNull
    public Pair<Integer, Integer> getHappyHour() {
        String xml = fetchText(get(apiUrl("android/happyhour.php")), null, false);
        String start = tag(xml, "START");
        String end = tag(xml, "END");
        if (start != null && end != null && TextUtils.isDigitsOnly(start) && TextUtils.isDigitsOnly(end)
                && start.length() > 0 && end.length() > 0) {
            return new Pair<>(Integer.parseInt(start), Integer.parseInt(end));
        }
        return new Pair<>(0, 8);
    }

    // **********************************************************************
    // EPG
    // **********************************************************************

    /**
     * One show's EPG item (Windows-1252), or null.
     */
    @Nullable
    public InputStream openEpgStream(long epgId) {
        return openPublicStream(epgUrl(epgId));
    }

    /**
     * Same request as {@link #openEpgStream(long)} as text, or "".
     */
    @NonNull
    public String getEpgXml(long epgId) {
        return fetchText(get(epgUrl(epgId)), EPG_CHARSET, false);
    }

    /**
     * EPG of the stations for the day and the day after (Windows-1252), or null.
     *
     * @param stations station names, already URL-encoded
     */
    @Nullable
    public InputStream openEpgExportStream(@NonNull DateTime day, @NonNull String[] stations) {
        return openPublicStream(epgExportUrl(day, stations));
    }

    /**
     * Same request as {@link #openEpgExportStream(DateTime, String[])} as text, or "".
     */
    @NonNull
    public String getEpgExportXml(@NonNull DateTime day, @NonNull String[] stations) {
        return fetchText(get(epgExportUrl(day, stations)), EPG_CHARSET, false);
    }

    // **********************************************************************
    // downloads, homeload, FTP, premium
    // **********************************************************************

    /**
     * Loads the download formats of the show into its {@code methods} (EpgEntry.parseFormats,
     * which falls back to {@link #getMirrorDownloadLinks(long)}). Success when at least one format
     * is offered; failure code -1 when none is, 0 on an error.
     *
     * @param replaceOffers drop the offers loaded before
     */
    public void startRecording(@NonNull ProgressCallback callback, boolean replaceOffers, @NonNull EpgEntry entry) {
        new Thread(new FormatsRequest(callback, replaceOffers, entry), "otr-formats").start();
    }

    /**
     * Format key to download URL of the show on the mirrors; never null.
     */
    @NonNull
    public Map<String, Uri> getMirrorDownloadLinks(long epgId) {
        Map<String, Uri> links = new LinkedHashMap<>();
        Document document = parseXml(fetchText(get(apiUrl("android/mirrors.php?epgid=" + epgId)), null, false));
        if (document != null) {
            NodeList items = document.getDocumentElement().getElementsByTagName("ITEM");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String format = AppUtils.getElementText(item, "FORMAT");
                String url = AppUtils.getElementText(item, "URL");
                if (!TextUtils.isEmpty(format) && !TextUtils.isEmpty(url)) {
                    links.put(format, Uri.parse(url));
                }
            }
        }
        return links;
    }

    /**
     * Asks the service to send a download to the user's hoster; "OK" when accepted.
     */
    @NonNull
    public String sendToHoster(String title, String methodUrl) {
        return fetchText(post(apiUrl("android/homeload.php"), "url", methodUrl, "title", title), null, true).trim();
    }

    /**
     * The account's FTP pushes: ITEM{FTPPUSH_ID,FILENAME,HOST,MESSAGE,ADDED,LASTTRY,RETRIES,
     * DELETELINK,SUCCESS}.
     */
    @NonNull
    public String getFtpPushs() {
        return fetchText(get(apiUrl("android/ftppushs.php")), null, true);
    }

    /**
     * Adds an FTP push; the reply holds RESULT ADDED, DOUBLE or ERROR.
     */
    @NonNull
    public String sendFtpPush(String filename, String host, String port, String user, String password, String directory) {
        return fetchText(post(apiUrl("android/ftppush.php"), "filename", filename, "host", host, "port", port,
                "user", user, "password", password, "directory", directory), null, true);
    }

    /**
     * The premium plans: OTR/PREMIUMPLANS with one element per plan.
     */
    @NonNull
    public String getPremiumPlans() {
        return fetchText(get(apiUrl("android/premium.php")), null, false);
    }

    /**
     * Books the plan named by {@code plan.user}; the reply holds VALID_UNTIL or ERRORMESSAGE.
     */
    @NonNull
    public String updatePremiumPlan(@Nullable ScoreEntry plan) {
        if (plan == null || TextUtils.isEmpty(plan.user)) {
            return "";
        }
        return fetchText(post(apiUrl("android/premium_book.php"), "plan", plan.user), null, true);
    }

    // **********************************************************************
    // recordings
    // **********************************************************************

    /**
     * Records the shows. Failure codes: 1 already recorded, 2 recording started late (show is
     * running), 3 show is over, 4 unknown show, 0 other.
     */
    public void scheduleRecordings(@NonNull ProgressCallback callback, @NonNull Long[] epgIds) {
        new Thread(new RecordRequest(callback, epgIds), "otr-record").start();
    }

    /**
     * Drops the recording. Failure codes: 1 unknown recording, 0 other.
     */
    public void removeRecordings(@NonNull ProgressCallback callback, long epgId) {
        new Thread(new UnrecordRequest(callback, epgId), "otr-unrecord").start();
    }

    /**
     * Loads the recorded shows on a worker thread.
     */
    public void showRecorded(@NonNull BlockListCallback callback) {
        callback.onError();
        new Thread(new RecordedListLoader(this, callback)).start();
    }

    /**
     * Recordings that are still to come or running (cache "GetRecordings"); stores them in the
     * recordings table. Never null.
     */
    @NonNull
    public List<DownloadItem> parseRecordingList() {
        return loadRecordingList("GetRecordings", "android/recordings.php", true);
    }

    /**
     * Recorded shows (cache "GetRecorded"); stores them in the recordings table. Never null.
     */
    @NonNull
    public List<DownloadItem> parseRecordedList() {
        return loadRecordingList("GetRecorded", "android/recorded.php", false);
    }

    // **********************************************************************
    // wishlists
    // **********************************************************************

    /**
     * Loads the account's wishlists and replaces the stored ones with them.
     *
     * @throws UserNotFoundException when no user is saved
     */
    @NonNull
    public List<Wishlist> getWishlists() throws UserNotFoundException {
        AppSettings settings = savedSettings();
        if (settings == null || TextUtils.isEmpty(settings.getEmail())) {
            throw new UserNotFoundException();
        }
        List<Wishlist> wishlists = new ArrayList<>();
        Document document = parseXml(fetchText(get(apiUrl("android/wishlists.php")), null, true));
        if (document == null) {
            return wishlists;
        }
        NodeList nodes = document.getDocumentElement().getElementsByTagName("WISHLIST");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            Wishlist wishlist = new Wishlist();
            wishlist.number = (int) parseLong(AppUtils.getElementText(node, "ID"));
            wishlist.name = AppUtils.getElementText(node, "TERM");
            wishlist.createdAt = parseLong(AppUtils.getElementText(node, "CREATED"));
            wishlist.description = AppUtils.getElementText(node, "CREATED_NICE");
            wishlists.add(wishlist);
        }
        Context context = contextRef.get();
        if (context != null) {
            try {
                WishlistTable.deleteAll(context);
                for (Wishlist wishlist : wishlists) {
                    WishlistTable.save(context, wishlist);
                }
            } catch (RuntimeException e) {
                new StringBuilder("E::Storing wishlists: ").append(e.toString());
                AppUtils.onPause();
            }
        }
        return wishlists;
    }

    /**
     * Loads and stores the wishlists on a worker thread; onRecordings gets them.
     */
    public void loadWishlists(@NonNull RecordingListCallback callback) {
        new Thread(new WishlistRequest(callback), "otr-wishlists").start();
    }

    // **********************************************************************
    // internals
    // **********************************************************************

    @Nullable
    private AppSettings savedSettings() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try {
            return AppSettings.getInstance(context).load();
        } catch (RuntimeException e) {
            new StringBuilder("E::Loading settings: ").append(e.toString());
            AppUtils.onPause();
            return null;
        }
    }

    /**
     * Logs in with the saved credentials when there is no session yet (once per rejected pair).
     */
    private void ensureSession() {
        if (sessionCode != null) {
            return;
        }
        AppSettings settings = savedSettings();
        if (settings == null) {
            return;
        }
        String email = settings.getEmail();
        String password = settings.password;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || (email + "\n" + password).equals(failedLogin)) {
            return;
        }
        try {
            login(email, password);
        } catch (UserNotFoundException e) {
            new StringBuilder("W::Unknown user ").append(email);
            AppUtils.onPause();
        }
    }

    private Response send(@NonNull Request request) throws IOException {
        HttpUrl target = serviceUrl(request.url());
        if (target != request.url()) {
            request = request.newBuilder().url(target).build();
        }
        lastUrl = request.url().toString();
        return httpClient.newCall(request).execute();
    }

    /**
     * Sends with the session; after a 403 it logs in again and retries once.
     */
    private Response call(@NonNull Request request) throws IOException {
        ensureSession();
        String used = sessionCode;
        Response response = send(request);
        if (response.code() == 403) {
            synchronized (loginLock) {
                // Another thread may have logged in meanwhile; only a stale session is dropped.
                if (sessionCode == null || sessionCode.equals(used)) {
                    sessionCode = null;
                    failedLogin = null;
                }
            }
            ensureSession();
            if (sessionCode != null && !sessionCode.equals(used)) {
                response.close();
                response = send(request);
            }
        }
        return response;
    }

    /**
     * @param charset charset of the body, or null for the one the reply names (default UTF-8)
     * @param authed  send with the session
     * @return the body of a 2xx reply, or ""
     */
    @NonNull
    private String fetchText(@Nullable Request request, @Nullable String charset, boolean authed) {
        if (request == null) {
            return "";
        }
        Response response = null;
        try {
            response = authed ? call(request) : send(request);
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return "";
            }
            return charset != null ? new String(body.bytes(), charset) : body.string();
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString()).append(" for ").append(lastUrl);
            AppUtils.onPause();
            return "";
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Nullable
    private InputStream openPublicStream(@NonNull String url) {
        try {
            Response response = send(get(url));
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return body.byteStream();
            }
            response.close();
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString()).append(" for ").append(url);
            AppUtils.onPause();
        }
        return null;
    }

    @Nullable
    private static Request get(@Nullable String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new Request.Builder().url(parsed).build();
    }

    @Nullable
    private static Request post(@NonNull String url, String... namesAndValues) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return null;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            form.add(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
        }
        return new Request.Builder().url(parsed).post(form.build()).build();
    }

    @NonNull
    private String requireApiKey() {
        String key = apiKey;
        if (TextUtils.isEmpty(key)) {
            throw new UnsupportedOperationException("No API key yet");
        }
        return key;
    }

    @NonNull
    private String loadApiKey() {
        String reply = fetchText(get(apiUrl("android/apikey.php")), null, false).trim();
        if (API_KEY.matcher(reply).matches()) {
            apiKey = reply;
            return reply;
        }
        return "";
    }

    @NonNull
    private String epgUrl(long epgId) {
        return apiUrl("android/epg.php?id=" + epgId + "&cs=" + getApiKey());
    }

    @NonNull
    private String epgExportUrl(@NonNull DateTime day, @NonNull String[] stations) {
        StringBuilder names = new StringBuilder();
        for (String station : stations) {
            if (station == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(station);
        }
        return apiUrl("android/epg_export.php?date=" + day.toString("yyyy-MM-dd") + "&stations=" + names
                + "&cs=" + getApiKey());
    }

    /**
     * Fetches through the cache; a reply that is not service XML is not kept.
     */
    @NonNull
    private String cachedFetch(@NonNull String cacheKey, @NonNull final String url) {
        Context context = contextRef.get();
        if (context == null) {
            return fetchText(get(url), null, true);
        }
        CacheStore cache = CacheStore.getInstance(context);
        String content = cache.fetch(cacheKey, LIST_MAX_AGE, new UrlSupplier(url));
        if (content == null || !content.contains("<OTR")) {
            cache.delete(cacheKey);
            return content == null ? "" : content;
        }
        return content;
    }

    @NonNull
    private List<DownloadItem> loadRecordingList(@NonNull String cacheKey, @NonNull String path, boolean upcoming) {
        List<DownloadItem> items = new ArrayList<>();
        Document document = parseXml(cachedFetch(cacheKey, apiUrl(path)));
        if (document == null) {
            return items;
        }
        NodeList files = document.getDocumentElement().getElementsByTagName("FILE");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            long epgId = parseLong(AppUtils.getElementText(file, "EPGID"));
            long begin = parseLong(AppUtils.getElementText(file, "BEGIN"));
            long end = parseLong(AppUtils.getElementText(file, "END"));
            if (epgId <= 0 || begin <= 0 || end <= 0) {
                continue;
            }
            DownloadItem item = new DownloadItem();
            item.epgId = epgId;
            item.setStation(new Station(AppUtils.getElementText(file, "STATION")));
            item.title = AppUtils.getElementText(file, "TITLE");
            item.genre = AppUtils.getElementText(file, "GENRE");
            item.setTimes(new DateTime(begin * 1000L, App.timeZone), new DateTime(end * 1000L, App.timeZone));
            item.duration = String.valueOf((end - begin) / 60);
            item.decodeCount = (int) parseLong(AppUtils.getElementText(file, "DECODECOUNT"));
            item.downloadCount = (int) parseLong(AppUtils.getElementText(file, "DOWNLOADCOUNT"));
            item.status = AppUtils.getElementText(file, "STATUS");
            item.setFileRequest(AppUtils.getElementText(file, "FILEREQUEST"));
            item.recording = true;
            item.future = upcoming && item.end.isAfterNow();
            items.add(item);
        }
        Collections.sort(items, new BeginComparator());
        storeRecordings(items, upcoming);
        return items;
    }

    /**
     * Upcoming recordings replace the stored upcoming rows; recorded shows are added.
     */
    private void storeRecordings(@NonNull List<DownloadItem> items, boolean upcoming) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Set<Pair<Long, Long>> rows = new HashSet<>();
        for (DownloadItem item : items) {
            rows.add(new Pair<>(item.epgId, item.begin.getMillis() / 1000L));
        }
        try {
            if (upcoming) {
                RecordingTable.deleteUpcomingRecordings(context);
            }
            RecordingTable.insertRecordings(context, rows);
        } catch (RuntimeException e) {
            new StringBuilder("E::Storing recordings: ").append(e.toString());
            AppUtils.onPause();
        }
    }

    private void dropRecordingCaches() {
        Context context = contextRef.get();
        if (context != null) {
            CacheStore cache = CacheStore.getInstance(context);
            cache.delete("GetRecordings");
            cache.delete("GetRecorded");
        }
    }

    private void dropAccountCaches() {
        dropRecordingCaches();
        Context context = contextRef.get();
        if (context != null) {
            CacheStore.getInstance(context).delete("GetFTP");
        }
    }

    @Nullable
    private static Document parseXml(@Nullable String xml) {
        if (xml == null || !xml.contains("<")) {
            return null;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new ByteArrayInputStream(xml.trim().getBytes("utf-8"))));
            return document.getDocumentElement() == null ? null : document;
        } catch (Exception e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onPause();
            return null;
        }
    }

    /**
     * Text of the first element with that name, or null.
     */
    @Nullable
    private static String tag(@Nullable String xml, @NonNull String name) {
        if (xml == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static long parseLong(@Nullable String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NonNull
    private static String encode(@NonNull String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    // **********************************************************************
    // helpers run by the methods above
    // **********************************************************************

    /**
     * Sends every request of httpClient that names a placeholder host to the service origin.
     */
    private static final class ServiceAddressInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl target = serviceUrl(request.url());
            if (target != request.url()) {
                request = request.newBuilder().url(target).build();
            }
            return chain.proceed(request);
        }
    }

    private static final class BeginComparator implements Comparator<DownloadItem> {
        @Override
        public int compare(DownloadItem first, DownloadItem second) {
            return first.begin.compareTo(second.begin);
        }
    }

    private final class UrlSupplier implements ContentSupplier {
        private final String url;

        UrlSupplier(String url) {
            this.url = url;
        }

        @Override
        public String get() {
            return fetchText(OtrApiClient.get(url), null, true);
        }
    }

    private final class ApiKeyRefresh implements Runnable {
        @Override
        public void run() {
            try {
                loadApiKey();
            } finally {
                keyRefreshRunning.set(false);
            }
        }
    }

    private final class UserInfoRequest implements Runnable {
        private final String email;
        private final MessageCallback callback;

        UserInfoRequest(String email, MessageCallback callback) {
            this.email = email;
            this.callback = callback;
        }

        @Override
        public void run() {
            UserAccount account = null;
            try {
                String xml = fetchText(get(apiUrl("android/account.php?email=" + encode(email == null ? "" : email))), null, true).trim();
                if (xml.startsWith("<")) {
                    account = UserAccount.fromXmlResponse(xml);
                }
            } catch (RuntimeException e) {
                new StringBuilder("E::").append(e.toString());
                AppUtils.onPause();
            }
            if (account != null) {
                callback.onMessage(account);
            } else {
                callback.onFailure();
            }
        }
    }

    private final class FormatsRequest implements Runnable {
        private final ProgressCallback callback;
        private final boolean replaceOffers;
        private final EpgEntry entry;

        FormatsRequest(ProgressCallback callback, boolean replaceOffers, EpgEntry entry) {
            this.callback = callback;
            this.replaceOffers = replaceOffers;
            this.entry = entry;
        }

        @Override
        public void run() {
            callback.onError();
            int failure = -1;
            boolean offered = false;
            try {
                String xml = "";
                String fileRequest = entry.fileRequest;
                if (!TextUtils.isEmpty(fileRequest) && !"na".equalsIgnoreCase(fileRequest)) {
                    xml = fetchText(get(serviceUrl(fileRequest)), null, true);
                }
                if (replaceOffers) {
                    entry.methods.clear();
                }
                // An empty or non-XML reply leaves parseFormats to the mirror links.
                offered = entry.parseFormats(xml);
            } catch (RuntimeException e) {
                new StringBuilder("E::").append(e.toString());
                AppUtils.onPause();
                failure = 0;
            }
            if (offered) {
                callback.onStart();
            } else {
                callback.onProgress(failure);
            }
            callback.onFinished();
        }
    }

    private final class RecordRequest implements Runnable {
        private final ProgressCallback callback;
        private final Long[] epgIds;

        RecordRequest(ProgressCallback callback, Long[] epgIds) {
            this.callback = callback;
            this.epgIds = epgIds;
        }

        @Override
        public void run() {
            callback.onError();
            int failure = -2;
            boolean changed = false;
            for (Long epgId : epgIds) {
                if (epgId == null) {
                    continue;
                }
                String result = tag(fetchText(post(apiUrl("android/record.php"), "epgid", String.valueOf(epgId)), null, true), "RESULT");
                int code;
                if ("ADDED".equals(result)) {
                    changed = true;
                    continue;
                } else if ("DOUBLE".equals(result)) {
                    code = 1;
                } else if ("STARTED".equals(result)) {
                    changed = true;
                    code = 2;
                } else if ("TOO_LATE".equals(result)) {
                    code = 3;
                } else if ("NOT_FOUND".equals(result)) {
                    code = 4;
                } else {
                    code = 0;
                }
                if (failure == -2) {
                    failure = code;
                }
            }
            if (changed) {
                dropRecordingCaches();
            }
            if (failure == -2) {
                callback.onStart();
            } else {
                callback.onProgress(failure);
            }
            callback.onFinished();
        }
    }

    private final class UnrecordRequest implements Runnable {
        private final ProgressCallback callback;
        private final long epgId;

        UnrecordRequest(ProgressCallback callback, long epgId) {
            this.callback = callback;
            this.epgId = epgId;
        }

        @Override
        public void run() {
            callback.onError();
            String result = tag(fetchText(post(apiUrl("android/unrecord.php"), "epgid", String.valueOf(epgId)), null, true), "RESULT");
            if ("DELETED".equals(result)) {
                Context context = contextRef.get();
                if (context != null && epgId > 0) {
                    try {
                        RecordingTable.deleteRecording(context, epgId);
                    } catch (RuntimeException e) {
                        new StringBuilder("E::").append(e.toString());
                        AppUtils.onPause();
                    }
                }
                dropRecordingCaches();
                callback.onStart();
            } else {
                callback.onProgress("NOT_FOUND".equals(result) ? 1 : 0);
            }
            callback.onFinished();
        }
    }

    private final class WishlistRequest implements Runnable {
        private final RecordingListCallback callback;

        WishlistRequest(RecordingListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onError();
            try {
                callback.onRecordings(getWishlists());
            } catch (UserNotFoundException e) {
                callback.onProgress(0);
            }
            callback.onFinished();
        }
    }
}
