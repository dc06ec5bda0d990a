/*
 * Sets up process-wide services when the application starts and holds static state that other code
 * reads: a weak application context, connection flags, display density, the time zone, the
 * happyHourRange pair, a lazily built cast manager and one analytics tracker per type. onCreate
 * first registers the app as the job creator. It then runs migrations and sets up time, the
 * database, image loading, crash reporting with the user's identity, downloads, casting and a
 * shake listener. Finally it starts a background thread that cancels or reschedules jobs and
 * refreshes happyHourRange from the API. getTracker reads appContext, so it needs onCreate to have
 * run first.
 */
package com.eltaza.otrapp2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.migration.MigrationManager;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.services.jobs.AuthedSyncJob;
import com.eltaza.otrapp2.services.jobs.EpgCheckJob;
import com.eltaza.otrapp2.services.jobs.FlixCheckJob;
import com.eltaza.otrapp2.services.jobs.JobScheduler;
import com.eltaza.otrapp2.services.jobs.NewVersionJob;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.ShakeDetector;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;
import net.danlew.android.joda.JodaTimeAndroid;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTimeZone;

/**
 * Acts as the JobCreator: the job library calls create with the tag a job was scheduled under, and
 * the other enums and statics here are shared application state.
 */
public class App extends MultiDexApplication implements JobCreator {
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Evaluated once when the class loads, so later changes to legacy mode are not reflected here.
     */
    public static final boolean debugMode = AppUtils.isLegacyModeEnabled();
    /**
     * Null until onCreate assigns it, so every static accessor that dereferences it must run after
     * application start.
     */
    public static WeakReference<Context> appContext;
    public static boolean wifiConnected;
    public static float displayDensity;
    /**
     * Holds the (0, 8) default until the background thread in onCreate replaces it with the API's
     * value.
     */
    public static Pair<Integer, Integer> happyHourRange = new Pair<>(0, 8);
    public static DateTimeZone timeZone;
    public static boolean mobileConnected;
    private static VideoCastManager castManager;
    /**
     * One tracker per TrackerType, filled on first request; access is guarded by the synchronized
     * getTracker.
     */
    private static final HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    public static boolean ethernetConnected;

    @NonNull
    public static synchronized Tracker getTracker(TrackerType trackerId) {
        // On a type's first request, a tracker is built with currency EUR and uid set to the MD5
        // hex of the stored email, so the raw email is not sent. Later calls return the cached
        // tracker, so an email changed afterwards does not update existing trackers. All types use
        // the same tracking ID and differ only as separate instances.
        if (!trackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(appContext.get()).newTracker("YOUR_TRACKING_ID");
            t.set("&cu", "EUR");
            t.set("&uid", AppUtils.md5Hex(AppSettings.getInstance(appContext.get()).getEmail()));
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * The cast manager is built once; later calls return it and ignore ctx. build() checks the
     * notification actions and throws IllegalArgumentException, so any change to the flags and
     * actions set above must still pass them.
     */
    public static synchronized VideoCastManager getCastManager(Context ctx) {
        if (castManager == null) {
            final CastConfiguration.Builder ccb = new CastConfiguration.Builder("YOUR_CAST_APP_ID");
            ccb.enableNotification();
            ccb.enableLockScreen();
            ccb.enableAutoReconnect();
            ccb.enableWifiReconnection();
            ccb.addNotificationAction(CastConfiguration.NOTIFICATION_ACTION_PLAY_PAUSE, true);
            ccb.addNotificationAction(CastConfiguration.NOTIFICATION_ACTION_DISCONNECT, true);
            castManager = VideoCastManager.initialize(ctx, ccb.build());
        }
        return castManager;
    }

    @Override
    public final Job create(final String tag) {
        // Any other tag returns null, so a scheduled job runs only if its tag matches one of these
        // four strings exactly.
        Job job = null;
        if ("NewVersionCheck_EverJob".equals(tag)) {
            job = new NewVersionJob();
        } else if ("EpgCheck_EverJob".equals(tag)) {
            job = new EpgCheckJob();
        } else if ("FlixCheck_EverJob".equals(tag)) {
            job = new FlixCheckJob();
        } else if ("AuthedSync_EverJob".equals(tag)) {
            job = new AuthedSyncJob();
        }
        return job;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come right after super.onCreate because job registration, migrations and the later
        // setup steps all read appContext.
        appContext = new WeakReference<Context>(this.getApplicationContext());

        // register this application as job creator
        JobManager.create(appContext.get()).addJobCreator(this);

        // check and run migrations ..
        MigrationManager mgr = new MigrationManager(appContext.get()).migrateToLatest();
        // Clearing these fields after migrating leaves the returned manager with no reference to
        // the database or context.
        mgr.database = null;
        mgr.context = null;

        // Installs the time zone data provider, which DateTimeZone.forID below depends on.
        JodaTimeAndroid.init(this);

        timeZone = DateTimeZone.forID("Europe/Berlin");

        ActivityDatabaseHelper.getInstance(this);
        final AppSettings appSettings = AppSettings.getInstance(appContext.get()).load();

        // Picasso accepts a singleton only once and only before its default instance is first
        // used, so this must stay early in startup.
        Picasso.setSingletonInstance(AppUtils.createPicasso(appContext.get()));

        GoogleAnalytics.getInstance(appContext.get());

        // Crash reporting is switched off whenever legacy mode is enabled.
        final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(AppUtils.isLegacyModeEnabled()).build();
        Fabric.with(this, new Answers(), new Crashlytics.Builder().core(core).build());

        AppUtils.isLegacyModeEnabled();
        final UserAccount ua = UserAccount.loadLastAccount(appContext.get());
        // The email is set only when non-empty and the id only when positive, but the user name is
        // always passed as loaded.
        if (!TextUtils.isEmpty(appSettings.getEmail())) {
            Crashlytics.setUserEmail(appSettings.getEmail());
        }
        if (ua.userId > 0) {
            Crashlytics.setUserIdentifier(String.valueOf(ua.userId));
        }
        Crashlytics.setUserName(ua.userName);

        DownloadManager2.getInstance(this);

        // Builds the cast manager with the application context, so later callers get this instance
        // whatever context they pass.
        getCastManager(appContext.get());

        // A shake arms the next Flix episode (autoplay)
        final SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors.registerListener(new ShakeDetector(), sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        displayDensity = getResources().getDisplayMetrics().density;

        AppUtils.isLegacyModeEnabled();

        // Runs off the main thread because it calls the API. Frequency 0 cancels all jobs, a
        // positive frequency may reschedule, and a negative one does neither.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AppSettings settings = AppSettings.getInstance(appContext.get());
                if (settings.nightUpdateFrequency == 0) {
                    AppUtils.onPause();
                    JobManager.instance().cancelAll();
                } else if (settings.nightUpdateFrequency > 0) {
                    // The preference is read with a default of 230 and then overwritten with 230.
                    // A fresh install therefore counts as current, and the reschedule runs only
                    // once for a stored value below 230: stored 229 cancels and schedules, and the
                    // next start reads 230 and skips.
                    final int storedVersionCode = AppUtils.getIntPreference(appContext.get(), "App.LastVersionCode", 230);
                    AppUtils.saveIntPreference(appContext.get(), "App.LastVersionCode", 230);
                    if (storedVersionCode < 230) {
                        // we have an update since last run
                        AppUtils.onPause();
                        // Cancelling everything before scheduleAll keeps jobs from the old
                        // schedule from running alongside the new ones.
                        JobManager.instance().cancelAll();
                        StringBuilder builder = new StringBuilder().append("I::Jobs activated from Application start (period=").append(settings.nightUpdateFrequency).append(")");
                        AppUtils.onPause();
                        JobScheduler.scheduleAll();
                    }
                }
                final OtrApiClient apiClient = OtrApiClient.getInstance(appContext.get());
                App.happyHourRange = apiClient.getHappyHour();
                final long millies = AppUtils.millisUntilQuietHoursEnd();
                // Converts milliseconds to hours, e.g. 5,400,000 ms / 3,600,000 = 1.5, formatted
                // with the German locale as "1,50".
                final float iceDiff = millies / (1000f * 60f * 60f);
                final String nextHappyHour = String.format(Locale.GERMAN, "%.2f", iceDiff);
                StringBuilder sb = new StringBuilder().append("V::Next Happy Hour: ").append(nextHappyHour).append(" : (").append(millies).append(")");
                AppUtils.onStart();
            }
        }).start();

        AppUtils.isLegacyModeEnabled();
    }
}
