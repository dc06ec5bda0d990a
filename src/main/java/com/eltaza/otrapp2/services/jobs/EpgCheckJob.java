/*
 * Refreshes the locally stored programme guide in the background and may post one recommended-show
 * notification per day. It holds a partial wake lock for at most ten minutes and can post an
 * "updating" notification with id 3. It then clears or prunes stored entries and fetches guide
 * data for three start days for the stored station titles. Next it reads the popular upcoming
 * entries and builds a big-picture notification with id 10 and a record action for the first
 * entry. Finally it cancels notification 3, releases the lock if still held and reports success.
 */
package com.eltaza.otrapp2.services.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.Job;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.ShowActivity;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.http.ApiClient;
import com.eltaza.otrapp2.notify.NotificationCommandReceiver;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

public final class EpgCheckJob extends BaseJob {

    @Override
    @NonNull
    protected final Job.Result onRunJob(Job.Params params) {
        super.onRunJob(params);

        // The lock stays null when the power service is unavailable, and every later use checks
        // for null, so the job still runs without one.
        PowerManager.WakeLock wakeLock = null;
        PowerManager pm = (PowerManager) getContext().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        }
        if (wakeLock != null) {
            // The timeout frees the lock by itself after ten minutes, even if the run stalls or
            // throws before the release at the end.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        NotificationHelper notificationHelper = NotificationHelper.getInstance(getContext().getApplicationContext());
        // notifyEnabled decides whether the progress notification is built at all, while
        // notificationEpg below decides whether it is actually posted.
        if (notificationHelper.settings.notifyEnabled) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.contextRef.get(), "epg-channel");

            // show a notification while the EPG is being updated
            Intent notificationIntent = new Intent(notificationHelper.contextRef.get(), MainActivity.class);
            // Tapping the progress notification opens MainActivity; request code 3 and flags 0
            // keep this PendingIntent apart from the recommendation's request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(notificationHelper.contextRef.get(), 3, notificationIntent, 0);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
            builder.setLargeIcon(BitmapFactory.decodeResource(notificationHelper.contextRef.get().getResources(), R.drawable.ic_launcher));
            builder.setContentTitle(notificationHelper.contextRef.get().getString(R.string.app_name));
            builder.setContentText(notificationHelper.contextRef.get().getString(R.string.updating_epg));
            builder.setTicker(notificationHelper.contextRef.get().getString(R.string.download));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // no secret...
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            if (notificationHelper.settings.notificationEpg) {
                // Id 3 is cancelled at the end of the run, so the posted id and the cancelled id
                // must stay equal.
                notificationHelper.notificationManager.notify(3, builder.build());
            }
        }

        // When appState is anything other than 1, all stored guide data is wiped before fetching.
        // The same appState == 1 test is passed to fetchEpg below, so this one value changes both
        // the wipe and the fetch.
        if (MainActivity.appState != 1) {
            AppUtils.onPause();

            EpgDatabase.deleteAll(getContext().getApplicationContext());
        }

        AppUtils.onPause();

        // load stations
        List<Station> stationList = StationTable.getStations(getContext().getApplicationContext());
        // Titles keep the order of the stored station list; an empty list gives an empty array.
        String[] stations = new String[stationList.size()];
        for (int i = 0; i < stations.length; i++) {
            stations[i] = stationList.get(i).title;
        }
        // Test override: only for tag "test_ns" with a "stations" extra, that string is split on
        // ", ", so "A, B" becomes ["A", "B"]. A null value falls back to "", which yields one
        // empty title.
        if (params != null && params.getTag().equals("test_ns") && params.getExtras().containsKey("stations")) {
            stations = params.getExtras().getString("stations", "").split(", ");
        }

        // Pruning old entries before fetching leaves only what the fetch loop and earlier runs
        // keep.
        EpgDatabase.deleteOldEntries(getContext().getApplicationContext());

        // fetch the EPG for three days
        final int fillRewindDays = 1;
        // Starts at midnight yesterday. The loop advances two days per pass, so with today as D
        // the fetch start days are D-1, D+1 and D+3.
        DateTime day = DateTime.now().withTimeAtStartOfDay().minusDays(fillRewindDays);
        for (int j = 0; j < 3; j++) {
            new StringBuilder("V::Checking... ").append(day.toString("yyyy-MM-dd"));
            AppUtils.onPause();

            // The anonymous callback needs an effectively final copy because day is reassigned at
            // the end of each pass.
            final DateTime finalDay = day;
            EpgDatabase.fetchEpg(getContext().getApplicationContext(), new EpgDatabase.EmptyCallback() {
                @Override
                public final void onStart() {
                    new StringBuilder("V::... finished ").append(finalDay.toString("yyyy-MM-dd"));
                    AppUtils.onPause();
                }
            }, day, MainActivity.appState == 1, stations);
            day = day.plusDays(2);
        }

        // The list order decides the recommendation, because only index 0 is used; an empty list
        // skips the whole recommendation block.
        List<EpgEntry> upcoming = EpgDatabase.getPopularUpcoming(getContext().getApplicationContext());
        new StringBuilder("V::Count: ").append(upcoming.size());
        AppUtils.onPause();
        for (EpgEntry entry : upcoming) {
            new StringBuilder("V::").append(entry.title).append(" (").append(entry.stationName).append(") at ")
                    .append(entry.begin.toString("yyyy-MM-dd HH:mm")).append(", ").append(entry.programmings);
            AppUtils.onPause();
        }

        // Send recommendation notification
        if (upcoming.size() > 0) {
            NotificationHelper recommendationHelper = NotificationHelper.getInstance(getContext().getApplicationContext());
            EpgEntry topEntry = upcoming.get(0);
            if (recommendationHelper.settings.notifyEnabled && recommendationHelper.settings.showTopShow) {
                // show at most one recommendation per day
                long today = DateTime.now().withTimeAtStartOfDay().getMillis();
                // Both values are midnight timestamps, so runs at 08:00 and 20:00 on the same day
                // compute the same value and the second run skips. The new value is saved before
                // building, so an image failure later still uses up the day.
                if (today != AppUtils.getLongPreference(recommendationHelper.contextRef.get().getApplicationContext(), "NOTIFICATION.RECOMMENDED.SHOW.LAST")) {
                    AppUtils.saveLongPreference(recommendationHelper.contextRef.get().getApplicationContext(), "NOTIFICATION.RECOMMENDED.SHOW.LAST", today);
                    // Picasso's get() loads synchronously and throws IOException, which is why
                    // these loads run here on the job thread inside a try.
                    Picasso picasso = AppUtils.createPicasso(recommendationHelper.contextRef.get());
                    NotificationCompat.Builder recommendBuilder = new NotificationCompat.Builder(recommendationHelper.contextRef.get(),
                            "recommendations-channel");
                    recommendBuilder.setAutoCancel(true);
                    recommendBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    String ticker = topEntry.title;
                    String title = recommendationHelper.contextRef.get().getString(R.string.top_show);
                    String text = recommendationHelper.contextRef.get()
                            .getString(R.string.x_will_begin_at_y_on_z, topEntry.title, topEntry.begin.toString("HH:mm"), topEntry.stationName);
                    Intent showIntent = new Intent(recommendationHelper.contextRef.get(), ShowActivity.class);
                    Bundle showExtras = new Bundle();
                    showExtras.putString("mShow", topEntry.toJson());
                    showExtras.putLong("mEpgId", topEntry.epgId);
                    showIntent.putExtras(showExtras);
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent, so tapping opens the latest top show rather than an older
                    // one.
                    recommendBuilder.setContentIntent(PendingIntent.getActivity(recommendationHelper.contextRef.get(), 0, showIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    style.setBigContentTitle(title);
                    style.setSummaryText(text);
                    // With a screenshot, the large icon uses it and the big picture prefers the HQ
                    // version. The style is attached only if every load succeeds; on IOException
                    // the notification is still posted, just without the picture style.
                    if (!TextUtils.isEmpty(topEntry.screenshot)) {
                        try {
                            style.bigLargeIcon(picasso.load(topEntry.screenshot).get());
                            if (!TextUtils.isEmpty(topEntry.screenshotHQ)) {
                                style.bigPicture(picasso.load(topEntry.screenshotHQ).get());
                            } else {
                                style.bigPicture(picasso.load(topEntry.screenshot).get());
                            }
                            recommendBuilder.setStyle(style);
                        } catch (IOException e) {
                            new StringBuilder("E::").append(e.toString());
                            AppUtils.onError();
                            Crashlytics.logException(e);
                        }
                    } else {
                        // Without a screenshot, the preview image from ApiClient is used instead,
                        // and the style is attached only when that download returns a bitmap.
                        String previewImage = ApiClient.getInstance(recommendationHelper.contextRef.get()).getPreviewImage(topEntry);
                        if (!TextUtils.isEmpty(previewImage)) {
                            Bitmap bitmap = AppUtils.downloadBitmap(previewImage);
                            if (bitmap != null) {
                                style.bigPicture(bitmap);
                                recommendBuilder.setStyle(style);
                            }
                        }
                    }
                    Intent recordIntent = new Intent(recommendationHelper.contextRef.get(), NotificationCommandReceiver.class);
                    Bundle recordExtras = new Bundle();
                    recordExtras.putString("COMMAND", "RECORD");
                    // The same "mEpgId" key is used in the show intent above, so both targets can
                    // read the id the same way.
                    recordExtras.putLong("mEpgId", topEntry.epgId);
                    // The receiver gets the RECORD command, the EPG id and the show's start time
                    // in epoch seconds.
                    recordExtras.putLong("START", topEntry.begin.getMillis() / 1000);
                    recordIntent.putExtras(recordExtras);
                    // Request code 0 matches the activity intent, but that is a broadcast to a
                    // different component, so the two PendingIntents stay distinct.
                    PendingIntent recordBroadcast = PendingIntent.getBroadcast(recommendationHelper.contextRef.get(), 0, recordIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    recommendBuilder.addAction(R.drawable.ic_launcher_notification,
                            recommendationHelper.contextRef.get().getString(R.string.record_link), recordBroadcast);
                    recommendBuilder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
                    recommendBuilder.setLargeIcon(BitmapFactory.decodeResource(recommendationHelper.contextRef.get().getResources(),
                            R.drawable.ic_launcher));
                    recommendBuilder.setContentTitle(title);
                    recommendBuilder.setContentText(text);
                    recommendBuilder.setTicker(ticker);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        recommendBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    }
                    // Id 10 differs from the progress id 3, so the cancel below leaves the
                    // recommendation visible.
                    recommendationHelper.notificationManager.notify(10, recommendBuilder.build());
                }
            }
        }

        notificationHelper = NotificationHelper.getInstance(getContext().getApplicationContext());
        // dismiss the EPG update notification
        notificationHelper.notificationManager.cancel(3);

        // isHeld guards the case where the ten-minute timeout has already freed the lock;
        // releasing a lock that is no longer held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        return Job.Result.SUCCESS;
    }

    @Override
    @NonNull
    public final String getJobType() {
        return "EpgCheck";
    }
}
