/*
 * Robolectric tests of the app's scheduled jobs and the notifications they post, all run as the
 * platform would run them. setUp gives the device the state the jobs ask for, which is charging,
 * idle and on Wi-Fi. run looks up the android-job request for a tag and starts it through
 * PlatformJobService, waiting until the job reports it has finished. runAgain clears the posted
 * notifications and schedules again, so a second run shows only what that run posts. target and
 * assertOpens read the intents inside the notifications' PendingIntents.
 */
package com.eltaza.otrapp2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.database.providers.DownloadContentProvider;
import com.eltaza.otrapp2.database.providers.EPGContentProvider;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.listeners.DownloadUpdateReceiver;
import com.eltaza.otrapp2.notify.NotificationCommandReceiver;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.services.jobs.JobScheduler;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application context;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the device state the jobs ask for: charging, idle, on Wi-Fi
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The sticky battery broadcast above reports AC power at 80 of 100, and this line puts the
        // device in idle mode. Together with Wi-Fi they meet the charging and idle conditions the
        // job requests carry.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        setWifi(true);
    }

    /**
     * Sets up a Wi-Fi network that is either connected or disconnected, removes the mobile
     * network, and makes Wi-Fi the active network only when it is up, so with up false the device
     * has no active network.
     */
    private void setWifi(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
    }

    /** Runs the scheduled request of the tag the way the platform does: through android-job's job service. */
    private void run(String tag) throws Exception {
        // A test may run before anything has been scheduled, so the requests are created on
        // demand; after that, the first request found for the tag is the one that runs.
        if (JobManager.instance().getAllJobRequestsForTag(tag).isEmpty()) {
            JobScheduler.scheduleAll();
        }
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // The parameters carry only the request's job id, which is what PlatformJobService needs
        // to find the request; the other arguments are empty or null.
        service.onStartJob(new JobParameters(null, null, request.getJobId(), new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        // onStartJob returns before the job's work is done, so the test polls until the service
        // reports the job finished.
        StandIn.waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    /** A later run of the same job: the scheduler replaces the request, as the settings do. */
    private void runAgain(String tag) throws Exception {
        // Cancelling first means a notification found after the second run was posted by that run
        // and was not left over from the first.
        notifications.cancelAll();
        JobScheduler.scheduleAll();
        run(tag);
    }

    /**
     * Returns the intent stored inside the PendingIntent, whose component and extras show what a
     * tap would do.
     */
    private static Intent target(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private void assertOpens(Notification n, Class<?> activity) {
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(activity.getName(), target(n.contentIntent).getComponent().getClassName());
    }

    @Test
    public void aNewerVersionPostsTheUpdateNotificationWhoseTapDownloadsIt() throws Exception {
        run("NewVersionCheck_EverJob");
        // The preference counts runs of the job, so after exactly one run it reads 1.
        assertEquals(1, AppUtils.getIntPreference(context, "JOB.RUNS.NewVersionJob", 0));
        Notification update = shadowOf(notifications).getNotification(2);
        assertEquals("updates-channel", update.getChannelId());
        assertTrue(update.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("2.3.1"));
        assertTrue(shadowOf(update.contentIntent).isBroadcastIntent());
        assertEquals(DownloadUpdateReceiver.class.getName(), target(update.contentIntent).getComponent().getClassName());

        // the device's download provider, and the storage permission granted
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(context.getPackageManager()).installPackage(provider);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        update.contentIntent.send();
        // Sending the PendingIntent delivers the broadcast through the main looper, so the looper
        // is drained before the download queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = downloads.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            // The queued download is the service's APK path under the service origin.
            assertEquals(OtrApiClient.serviceOrigin() + "/apks/android/app.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
    }

    @Test
    public void withNotifyOnceAVersionIsNotifiedOnlyOnce() throws Exception {
        // commit rather than apply, so the preference is written before the job reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("version_notify_once", true).commit();
        run("NewVersionCheck_EverJob");
        assertNotNull(shadowOf(notifications).getNotification(2));
        // With version_notify_once set, the second run finds the same version already notified and
        // posts nothing.
        runAgain("NewVersionCheck_EverJob");
        assertNull(shadowOf(notifications).getNotification(2));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("version_notify_once", false).commit();
        // Turning the preference off makes the same version be notified again.
        runAgain("NewVersionCheck_EverJob");
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void theEpgJobFillsTheGuideAndRecommendsOneShowADayWhoseRecordActionRecordsIt() throws Exception {
        Shows.signUpAndLogIn(context);
        // Two stations are saved before the job runs, so the job has stations to load programs
        // for.
        StationTable.saveStations(context, new Station("DAS ERSTE"), new Station("ZDF"));
        run("EpgCheck_EverJob");
        assertFalse(EpgDatabase.getDayPrograms(context, "ZDF", DateTime.now()).isEmpty());
        assertEquals(1, AppUtils.getIntPreference(context, "JOB.RUNS.EpgCheckJob", 0));

        Notification top = shadowOf(notifications).getNotification(10);
        assertEquals("recommendations-channel", top.getChannelId());
        // the tap opens the show's details, the RECORD action sends the RECORD command
        long epgId = target(top.contentIntent).getLongExtra("mEpgId", 0);
        assertTrue(epgId > 0);
        Notification.Action record = top.actions[0];
        assertEquals(context.getString(R.string.record_link), record.title.toString());
        assertEquals(ShowActivity.class.getName(), target(top.contentIntent).getComponent().getClassName());
        assertEquals(NotificationCommandReceiver.class.getName(), target(record.actionIntent).getComponent().getClassName());
        assertEquals(epgId, target(record.actionIntent).getLongExtra("mEpgId", 0));

        // Firing the action records the show; the test waits until the recording table has it,
        // since the command finishes in the background.
        record.actionIntent.send();
        StandIn.waitFor(() -> RecordingTable.hasRecording(context, epgId));
        // stored with the start in seconds, and recorded on the service, so the recordings load keeps it
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(EPGContentProvider.RECORDINGS_URI, String.valueOf(epgId)), new String[]{"starttime"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The start time is stored in seconds, so a show beginning at 90,500 ms is stored as
            // 90.
            assertEquals(EpgDatabase.getById(context, epgId).begin.getMillis() / 1000, c.getLong(0));
        }
        assertEquals(epgId, OtrApiClient.getInstance(context).parseRecordingList().get(0).epgId);
        assertTrue(RecordingTable.hasRecording(context, epgId));
        // Recording the show removes its recommendation.
        assertNull(shadowOf(notifications).getNotification(10));

        // once a day
        runAgain("EpgCheck_EverJob");
        assertNull(shadowOf(notifications).getNotification(10));
    }

    @Test
    public void theSyncJobPostsMediaReadyForAFinishedRecordingOnce() throws Exception {
        AppSettings.saveCredentials(context, "anna@example.org", "geheim123");
        AppSettings.getInstance(context).load();
        StationTable.saveStations(context, new Station("ZDF"));
        // the guide from yesterday on, where anna's ZDF recording of yesterday is
        run("EpgCheck_EverJob");
        run("AuthedSync_EverJob");
        StandIn.waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        Notification ready = shadowOf(notifications).getNotification(2);
        assertEquals("alarm-channel", ready.getChannelId());
        assertOpens(ready, ShowActivity.class);
        long epgId = target(ready.contentIntent).getLongExtra("mEpgId", 0);
        EpgEntry show = EpgDatabase.getById(context, epgId);
        assertEquals("ZDF", show.stationName);
        assertTrue(show.end.isBeforeNow());
        assertEquals(show.title, ready.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Once notified, the recording leaves the list still to notify, which is why the next sync
        // posts nothing.
        assertTrue(EpgDatabase.getRecordingsToNotify(context).isEmpty());

        runAgain("AuthedSync_EverJob");
        // There is no notification to wait for here, so posted work gets a fixed 500 ms and the
        // main looper is drained before checking that nothing appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void theFlixJobReloadsTheCatalogue() throws Exception {
        AppSettings.saveCredentials(context, "anna@example.org", "geheim123");
        FlixManager flix = FlixManager.getInstance(context);
        // The catalogue is cleared first, so loaded and a non-empty seriesByGenre can only come
        // from this job run.
        flix.resetData();
        run("FlixCheck_EverJob");
        StandIn.waitFor(() -> flix.loaded);
        assertFalse(flix.seriesByGenre.isEmpty());
    }

    @Test
    public void theShowStartAlarmPostsTheStartNotification() throws Exception {
        EpgEntry show = new EpgEntry();
        show.epgId = 4242;
        show.title = "Tatort";
        show.setStation(new Station("DAS ERSTE"));
        // The show starts in one minute and ends 90 minutes later.
        show.setTimes(DateTime.now().plusMinutes(1), DateTime.now().plusMinutes(91));
        AppUtils.scheduleRecordingAlarm(context, show);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is sent directly instead of moving the clock to its trigger
        // time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.waitFor(() -> shadowOf(notifications).getNotification(6) != null);
        Notification start = shadowOf(notifications).getNotification(6);
        assertEquals("alarm-channel", start.getChannelId());
        assertEquals(context.getString(R.string.x_show_starting, "Tatort"), start.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(start, ShowActivity.class);
        assertEquals(4242, target(start.contentIntent).getLongExtra("mEpgId", 0));
        // Once the alarm has fired, it is no longer reported as scheduled for the show.
        assertFalse(AppUtils.isRecordingAlarmScheduled(context, show));
    }

    @Test
    public void theWifiAndDatabaseNoticesOpenTheMainScreen() {
        NotificationHelper helper = NotificationHelper.getInstance(context);
        // Both notices are posted directly, without a job; each must open MainActivity, and the
        // database notice's channel must exist.
        helper.showBadWifiNotification(System.currentTimeMillis(), "Cafe");
        helper.showDbSizeNotification();
        assertOpens(shadowOf(notifications).getNotification(4), MainActivity.class);
        Notification dbSize = shadowOf(notifications).getNotification(7);
        assertOpens(dbSize, MainActivity.class);
        assertNotNull(notifications.getNotificationChannel(dbSize.getChannelId()));
    }

    @Test
    public void losingWifiStopsThePendingDownloads() {
        ContentValues row = new ContentValues();
        row.put("json", "{}");
        row.put("status", 1);
        row.put("path", "content://downloads/1");
        row.put("last_modified", "0");
        // The inserted row stands for a pending download, with status 1 and an empty JSON body.
        context.getContentResolver().insert(DownloadContentProvider.CONTENT_URI, row);
        // The first broadcast goes out while Wi-Fi is up; only the second, after Wi-Fi is dropped,
        // must change the row, and afterwards its status must read 5.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        setWifi(false);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = context.getContentResolver().query(DownloadContentProvider.CONTENT_URI, new String[]{"status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(0));
        }
    }

    @Test
    public void theLauncherSchedulesTheFourJobsOnlyWhenNoneIsScheduled() {
        JobManager.instance().cancelAll();
        JobScheduler.ensureScheduled();
        assertEquals(4, JobManager.instance().getAllJobRequests().size());
        JobRequest epg = JobManager.instance().getAllJobRequestsForTag("EpgCheck_EverJob").iterator().next();
        assertTrue(epg.requiresCharging());
        assertEquals(JobRequest.NetworkType.CONNECTED, epg.requiredNetworkType());
        JobRequest flix = JobManager.instance().getAllJobRequestsForTag("FlixCheck_EverJob").iterator().next();
        assertTrue(flix.requiresDeviceIdle());
        assertEquals(JobRequest.NetworkType.UNMETERED, flix.requiredNetworkType());

        JobManager.instance().cancelAllForTag("FlixCheck_EverJob");
        JobScheduler.ensureScheduled();
        assertEquals(3, JobManager.instance().getAllJobRequests().size());
    }

    /** The app as started with the update frequency set to 0 ("never") while jobs are scheduled. */
    public static class JobsOffApp extends TestApp {
        /**
         * Static so that the test can read how many requests existed before the app's own onCreate
         * ran.
         */
        static int scheduledBefore;

        @Override
        public void onCreate() {
            // The frequency is written and the jobs scheduled before super.onCreate, so the app
            // starts up with both already in place.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("night_update_frequency", "0").commit();
            JobManager.create(this);
            JobScheduler.scheduleAll();
            scheduledBefore = JobManager.instance().getAllJobRequests().size();
            super.onCreate();
        }
    }

    @Test
    @Config(application = JobsOffApp.class)
    public void startingWithTheFrequencyOffCancelsTheJobs() throws Exception {
        // Four jobs were scheduled before startup; the app's startup must then cancel them all,
        // which may finish in the background, hence the wait.
        assertEquals(4, JobsOffApp.scheduledBefore);
        StandIn.waitFor(() -> JobManager.instance().getAllJobRequests().isEmpty());
    }
}
