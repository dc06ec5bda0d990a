/*
 * Job that, when credentials are present, logs in to the API, refreshes the recording list, the
 * recorded list and the wishlists, and then works out which finished recordings should trigger a
 * "ready" notification. Each recording to notify is handed to startRecording with a
 * ProgressAdapter. The adapters share one counter, and the last one to finish removes shows
 * without download methods, posts a single notification for the rest on a new thread and marks
 * them notified. The job returns SUCCESS after a sync, when credentials are missing, and when the
 * user is not found.
 */
package com.eltaza.otrapp2.services.jobs;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.ShowActivity;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.UserNotFoundException;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AuthedSyncJob extends BaseJob {

    @NonNull
    @Override
    protected final Job.Result onRunJob(Job.Params params) {
        // The base class counts the run and sends analytics; its result is ignored.
        super.onRunJob(params); // Analytics and logging
        AppSettings settings = AppSettings.getInstance(getContext().getApplicationContext());
        String user = settings.getEmail();
        String pass = settings.password;

        // Only a job tagged test_ns replaces the stored credentials with those in its extras. A
        // missing extra becomes an empty string, which then fails the check below.
        if(params != null && params.getTag().equals("test_ns")) {
            user = params.getExtras().getString("user", "");
            pass = params.getExtras().getString("pass", "");
        }

        // Both values must be non-empty; otherwise nothing is synced and the job still succeeds.
        boolean hasUserAndPass = !(TextUtils.isEmpty(user) || TextUtils.isEmpty(pass));
        if(hasUserAndPass) {
            try {
                OtrApiClient.getInstance(getContext().getApplicationContext()).login(user, pass);
                // Each parse has its own try, so a failure in one is logged and reported to
                // Crashlytics without stopping the other parse, the wishlist fetch or the
                // notification step.
                try {
                    AppUtils.log();
                    OtrApiClient.getInstance(getContext().getApplicationContext()).parseRecordingList();
                } catch (Exception e) {
                    new StringBuilder("E::LIKELY SQL ERROR: ").append(e.toString());
                    AppUtils.log();
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                try {
                    AppUtils.log();
                    OtrApiClient.getInstance(getContext().getApplicationContext()).parseRecordedList();
                } catch (Exception e) {
                    new StringBuilder("E::LIKELY SQL ERROR: ").append(e.toString());
                    AppUtils.log();
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                AppUtils.log();
                // Unlike the parses, exceptions here are not caught locally; only
                // UserNotFoundException is handled, below.
                OtrApiClient.getInstance(getContext().getApplicationContext()).getWishlists();

                AppUtils.log();
                notifyNewRecordings();
            }
            catch (UserNotFoundException e) {
                AppUtils.log();
            }
        }

        return Job.Result.SUCCESS;
    }

    private void notifyNewRecordings() {
        // The list must be mutable, because the last callback removes entries from it through its
        // iterator.
        final List<EpgEntry> recordings = EpgDatabase.getRecordingsToNotify(getContext().getApplicationContext());
        // Every finished callback adds one to this counter; it is what finds the last one.
        final AtomicInteger remaining = new AtomicInteger(0); // allow counting from within anonymous class
        // scan for downloads
        for (final EpgEntry entry : recordings) {
            new StringBuilder("V::findNewlyRecorded: ").append(entry);
            AppUtils.log();
            // The finish handler later reads methods on these same entry objects, so the list and
            // the callbacks share their state.
            OtrApiClient.getInstance(getContext().getApplicationContext()).startRecording(
                    new ProgressAdapter() {
                        @Override
                        public void onStartUi() {
                            new StringBuilder("I::Total downloads for \"").append(entry.title).append("\": ").append(entry.methods.size());
                            AppUtils.log();
                        }

                        @Override
                        public void onProgressUi(int progress) {
                            AppUtils.log();
                        }

                        @Override
                        public void onFinishedUi() {
                            // once every show has been polled, drop the ones without downloads and notify the rest
                            if(remaining.addAndGet(1) >= recordings.size()){
                                new StringBuilder("I::All shows (").append(recordings.size())
                                        .append(") have been polled for downloads. Removing shows that have no downloads...");
                                AppUtils.log();
                                // This removal changes the same list that the notification thread
                                // and markNotified use later.
                                Iterator<EpgEntry> it = recordings.iterator();
                                while(it.hasNext()){
                                    EpgEntry notified = it.next();
                                    if(notified.methods.size() == 0){
                                        new StringBuilder("W::Removing show with no downloads... ").append(notified.title);
                                        AppUtils.log();
                                        it.remove();
                                    }
                                }
                                new StringBuilder("I::... Shows remaining: ").append(recordings.size());
                                AppUtils.log();
                                // When no show has downloads, no notification is built and nothing
                                // is marked notified.
                                if (recordings.size() > 0) {
                                    // Picasso's synchronous get() below must not run on the main
                                    // thread, so the notification is built on a thread of its own.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotificationHelper helper = NotificationHelper.getInstance(AuthedSyncJob.this.getContext()
                                                    .getApplicationContext());
                                            List<EpgEntry> list = recordings;
                                            // Both the general notification switch and the
                                            // download-ready switch must be on; otherwise the
                                            // thread just ends.
                                            if (helper.settings.notifyEnabled && helper.settings.downloadReadyNotify) {
                                                if (list.size() != 0) {
                                                    // On Android 8 and later, the notification appears
                                                    // only if a channel with this id has been created.
                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(helper.contextRef.get(),
                                                            "alarm-channel");
                                                    builder.setAutoCancel(true);
                                                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                                                    builder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
                                                    builder.setLargeIcon(BitmapFactory.decodeResource(helper.contextRef.get()
                                                            .getResources(), R.drawable.ic_launcher));
                                                    // Public visibility shows the full notification on
                                                    // the lock screen; the call is made only on Lollipop
                                                    // and later.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                                    }
                                                    // One show gets a big-picture notification that
                                                    // opens ShowActivity for that show. Several shows
                                                    // get an inbox list of titles that opens
                                                    // MainActivity on its recordings view.
                                                    if (list.size() == 1) {
                                                        EpgEntry show = list.get(0);
                                                        Intent intent = new Intent(helper.contextRef.get(), ShowActivity.class);
                                                        intent.putExtra("mShow", show.toJson());
                                                        intent.putExtra("mEpgId", show.epgId);
                                                        // FLAG_UPDATE_CURRENT makes a later notification
                                                        // replace the extras of a matching pending intent
                                                        // that already exists, so a tap opens the newest
                                                        // show.
                                                        builder.setContentIntent(PendingIntent.getActivity(helper.contextRef.get(), 5,
                                                                intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                                        builder.setContentTitle(show.title);
                                                        builder.setTicker(show.title);
                                                        builder.setContentText(helper.contextRef.get().getString(R.string.media_ready));
                                                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                                                        Picasso picasso = AppUtils.createPicasso(helper.contextRef.get());
                                                        // Without a thumbnail no images load, even when
                                                        // screenshotHQ is set.
                                                        if (!TextUtils.isEmpty(show.screenshot)) {
                                                            try {
                                                                // get() blocks until the image has loaded or has
                                                                // failed.
                                                                style.bigLargeIcon(picasso.load(show.screenshot).get());
                                                                // The big picture falls back to the thumbnail when
                                                                // screenshotHQ is empty.
                                                                if (!TextUtils.isEmpty(show.screenshotHQ)) {
                                                                    style.bigPicture(picasso.load(show.screenshotHQ).get());
                                                                } else {
                                                                    style.bigPicture(picasso.load(show.screenshot).get());
                                                                }
                                                            } catch (SocketTimeoutException | UnknownHostException e) {
                                                                // no network: the notification goes out without images
                                                            } catch (IOException e) {
                                                                // Other I/O errors are reported, and the
                                                                // notification is still posted without images.
                                                                new StringBuilder("E::").append(e.toString());
                                                                AppUtils.debugLog();
                                                                Crashlytics.logException(e);
                                                            }
                                                        }
                                                        style.setBigContentTitle(show.title);
                                                        style.setSummaryText(helper.contextRef.get()
                                                                .getString(R.string.x_recording_ready, show.title));
                                                        builder.setStyle(style);
                                                    } else {
                                                        builder.setContentTitle(helper.contextRef.get()
                                                                .getString(R.string.x_downloads_are_ready,
                                                                String.valueOf(list.size())));
                                                        builder.setTicker(helper.contextRef.get()
                                                                .getString(R.string.x_downloads_are_ready,
                                                                String.valueOf(list.size())));
                                                        Intent intent = new Intent(helper.contextRef.get(), MainActivity.class);
                                                        intent.putExtra("action", "VIEW_RECORDINGS");
                                                        builder.setContentIntent(PendingIntent.getActivity(helper.contextRef.get(), 5,
                                                                intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                                        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                                                        for (EpgEntry show : list) {
                                                            style.addLine(show.title);
                                                        }
                                                        style.setBigContentTitle(helper.contextRef.get()
                                                                .getString(R.string.x_downloads_are_ready,
                                                                String.valueOf(list.size())));
                                                        style.setSummaryText(helper.contextRef.get()
                                                                .getString(R.string.x_downloads_are_ready,
                                                                String.valueOf(list.size())));
                                                        builder.setStyle(style);
                                                    }
                                                    // Id 2 is fixed, so each sync's notification
                                                    // replaces the previous one instead of stacking.
                                                    helper.notificationManager.notify(2, builder.build());
                                                }
                                            }
                                        }
                                    }).start();
                                    // This runs right after the thread starts, not after it
                                    // finishes, so shows are marked notified even when the
                                    // settings suppress the notification. The returned count is
                                    // only logged.
                                    int msNotified = EpgDatabase.markNotified(AuthedSyncJob.this.getContext().getApplicationContext(), recordings);
                                    new StringBuilder("I::Marking ").append(msNotified).append(" shows as notified.");
                                    AppUtils.log();
                                }
                            }
                        }
                    }, false, entry);
        }
    }

    public static void schedule(){
        JobRequest.Builder builder = new JobRequest.Builder("AuthedSync_EverJob");
        // startNow asks for a single run as soon as possible under the tag AuthedSync_EverJob. The
        // test_ns credential path applies only to jobs with that other tag.
        builder.startNow().build().schedule();
    }

    @NonNull
    @Override
    public final String getJobType() {
        // BaseJob sends this string as the event type to every analytics backend.
        return "AuthedSync";
    }
}
