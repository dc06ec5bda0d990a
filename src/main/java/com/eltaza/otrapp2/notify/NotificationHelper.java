/*
 * Builds and posts the app's notices: update offers, show alarms with optional speech, poor
 * network warnings, a database size hint, combined download progress, per-item upload progress,
 * and decode progress or completion. A single instance from getInstance sets up the notification
 * channels on API 26 and later, keeps the first context weakly and registers with the default
 * EventBus. Each builder names one of those channel ids, so the ids must stay in step with the
 * channels. Download progress arrives as ServiceTask events, is written into the matching
 * Download, and then redraws the one shared transfer notice; an EmptyServiceMarker event only
 * redraws it. Alarm speech runs through a TextToSpeech engine held in a field that
 * SpeakerInitListener reads once the engine is ready.
 */
package com.eltaza.otrapp2.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;

import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.ShowActivity;
import com.eltaza.otrapp2.holder.service.EmptyServiceMarker;
import com.eltaza.otrapp2.holder.service.ServiceTask;
import com.eltaza.otrapp2.listeners.DownloadUpdateReceiver;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.UpdateInfo;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Process-wide singleton with fixed notice ids per kind: 1 for transfers, 2 for updates, 4 for the
 * bad network warning, 6 for alarms and 7 for the database hint. Uploads and decodes use ids
 * supplied by the caller. Posting again under an id replaces the earlier notice rather than adding
 * a second one.
 */
public class NotificationHelper {

    /**
     * volatile, so the double-checked locking in getInstance hands every thread a fully built
     * instance.
     */
    private static volatile NotificationHelper instance;
    /**
     * Obtained once from the first context; every post and cancel below goes through it.
     */
    public NotificationManager notificationManager = null;
    /**
     * Transfer notice builder, created on the first updateTransferNotification call that gets past
     * the settings check and reused afterwards. Only progress, text and style change between
     * redraws under id 1.
     */
    private NotificationCompat.Builder transferBuilder = null;
    /**
     * Settings as loaded when the instance was built. notifyEnabled gates most posting methods,
     * and showStartingTone and showStartingTts shape the alarm.
     */
    public AppSettings settings = null;
    /**
     * Weak, so this reference alone does not keep that context from being collected; every method
     * reads it through get() at call time.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Package-private so SpeakerInitListener can speak through it once the engine has
     * initialised.
     */
    TextToSpeech tts;

    /**
     * Double-checked lazy creation: the unlocked check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from building two
     * instances. Only the first call's context is used; later arguments are ignored.
     */
    @NonNull
    public static NotificationHelper getInstance(@NonNull Context c) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(c);
                }
            }
        }
        return instance;
    }
    /**
     * Legt die Benachrichtigungskanäle an und registriert sich am EventBus.
     */
    private NotificationHelper(@NonNull Context c) {
        // Settings are read once here and kept for the life of the singleton.
        settings = AppSettings.getInstance(c).load();

        contextRef = new WeakReference<>(c);
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // Registration happens once because the constructor runs once. From then on this instance
        // receives EmptyServiceMarker and ServiceTask on the main thread.
        EventBus.getDefault().register(this);

        // Channels exist only from API 26. Below that, nothing is created here and the channel ids
        // handed to the builders go unused. Re-creating an existing channel id keeps the user's
        // own choices for that channel, so the importance, light and vibration values here take
        // effect on first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //NOTIFICATION_TYPE_UPDATES
            {
                // Names and descriptions come from string resources, so they follow the device
                // language.
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_updates);
                String channelDescription = contextRef.get().getString(R.string.channel_description_updates);

                // This id must match the one passed to the builder in showUpdateNotification.
                NotificationChannel channel = new NotificationChannel(
                        "updates-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                // PUBLIC lets the full text show on the lock screen; the channels marked PRIVATE
                // hide it there.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_ALARM
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_alarm);
                String channelDescription = contextRef.get().getString(R.string.channel_description_alarm);

                NotificationChannel channel = new NotificationChannel(
                        "alarm-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_DECODE
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_decode);
                String channelDescription = contextRef.get().getString(R.string.channel_description_decode);

                NotificationChannel channel = new NotificationChannel(
                        "decode-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.CYAN);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_EPG
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_epg);
                String channelDescription = contextRef.get().getString(R.string.channel_description_epg);

                // Minimum importance, with no lights, vibration or badge, keeps the database size
                // hint, the only notice posted here on this channel, out of the way.
                NotificationChannel channel = new NotificationChannel(
                        "epg-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_MIN
                );

                channel.setDescription(channelDescription);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_FFMPEG
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_ffmpeg);
                String channelDescription = contextRef.get().getString(R.string.channel_description_ffmpeg);

                // No builder in this file posts to this channel; it is only registered.
                NotificationChannel channel = new NotificationChannel(
                        "ffmpeg-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_NETWORK
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_network);
                String channelDescription = contextRef.get().getString(R.string.channel_description_network);

                NotificationChannel channel = new NotificationChannel(
                        "network-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_TRANSFER
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_transfer);
                String channelDescription = contextRef.get().getString(R.string.channel_description_transfer);

                // Shared by the combined download notice and by each upload notice.
                NotificationChannel channel = new NotificationChannel(
                        "transfer-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            //NOTIFICATION_TYPE_RECOMMENDATIONS
            {
                CharSequence channelName = contextRef.get().getString(R.string.channel_name_recommendations);
                String channelDescription = contextRef.get().getString(R.string.channel_description_recommendations);

                // Like ffmpeg-channel, it is registered here but no builder in this file uses it.
                NotificationChannel channel = new NotificationChannel(
                        "recommendations-channel",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Meldet eine schlechte WLAN-Verbindung.
     */
    public final void showBadWifiNotification(long ping, String ssid) {
        // Returns without posting when notifications are off. The same early return guards most
        // methods below, but not showDbSizeNotification or cancelNotification.
        if(!settings.notifyEnabled) return;

        // A fresh builder for each call. The low priority set below only matters below API 26,
        // where the channel importance does not apply.
        NotificationCompat.Builder not = new NotificationCompat.Builder(contextRef.get(), "network-channel");

        Intent intent2 = new Intent(contextRef.get(), MainActivity.class);

        // Request code 4 matches notice id 4. With flags 0, an existing matching PendingIntent is
        // reused as it is.
        not.setContentIntent(PendingIntent.getActivity(contextRef.get(), 4, intent2, 0));
        not.setAutoCancel(true);
        not.setPriority(Notification.PRIORITY_LOW);

        // ping is passed to DateFormat.format as a time value, so it appears as an HH:mm clock
        // time next to the ssid in the bad_wifi_network template.
        String text = contextRef.get().getString(R.string.bad_wifi_network, DateFormat.format("HH:mm", ping), ssid);

        not.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        not.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));

        not.setContentTitle(contextRef.get().getString(R.string.app_name));
        not.setContentText(text);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            not.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // The expanded view shows the whole text, which the single content line may cut short.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        bigText.setBigContentTitle(contextRef.get().getString(R.string.app_name));
        not.setStyle(bigText);
        // A later bad network notice replaces this one rather than stacking.
        notificationManager.notify(4, not.build());
    }

    /**
     * Zeigt den Hinweis zur Datenbankgröße.
     */
    public final void showDbSizeNotification() {

        // No settings check runs here, so this posts even when notifyEnabled is false. It goes to
        // the low-key epg-channel.
        NotificationCompat.Builder not = new NotificationCompat.Builder(contextRef.get(), "epg-channel");

        Intent intent2 = new Intent(contextRef.get(), MainActivity.class);

        not.setContentIntent(PendingIntent.getActivity(contextRef.get(), 7, intent2, 0));
        not.setAutoCancel(true);
        not.setPriority(Notification.PRIORITY_LOW);

        String text = contextRef.get().getString(R.string.db_size);

        not.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        not.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));

        not.setContentTitle(contextRef.get().getString(R.string.app_name));
        not.setContentText(text);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            not.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        bigText.setBigContentTitle(contextRef.get().getString(R.string.app_name));
        not.setStyle(bigText);
        // The fixed id 7 makes repeated hints replace each other.
        notificationManager.notify(7, not.build());
    }

    /**
     * Tells that a show with an alarm begins, with the tone and the spoken title when the
     * settings ask for them. A tap opens the show.
     */
    public final void notifyAlarm(@NonNull EpgEntry entry) {
        if(!settings.notifyEnabled) return;
        // A tap opens ShowActivity, with the entry as JSON under mShow and its epgId under mEpgId.
        NotificationCompat.Builder not = new NotificationCompat.Builder(contextRef.get(), "alarm-channel");
        Intent intent = new Intent(contextRef.get(), ShowActivity.class);
        intent.putExtra("mShow", entry.toJson());
        intent.putExtra("mEpgId", entry.epgId);
        // Request code 6 and the ShowActivity target are the same for every alarm. Without
        // FLAG_UPDATE_CURRENT, an existing PendingIntent would keep the extras of an earlier show.
        not.setContentIntent(PendingIntent.getActivity(contextRef.get(), 6, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        not.setAutoCancel(true);
        not.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        not.setContentTitle(entry.title);
        not.setContentText(contextRef.get().getString(R.string.x_show_starting, entry.title));
        // The sound is only requested through the builder defaults when showStartingTone is set.
        if (settings.showStartingTone) {
            not.setDefaults(Notification.DEFAULT_SOUND);
        }
        // Id 6 is shared by all alarms, so when two shows start together only the later notice
        // remains.
        notificationManager.notify(6, not.build());
        if (settings.showStartingTts) {
            // Speech happens later. The engine calls SpeakerInitListener.onInit once it is ready,
            // and onInit reads this field, speaking only if it is non-null by then. Each alarm
            // puts a new engine into the field.
            tts = new TextToSpeech(contextRef.get(), new SpeakerInitListener(this, entry));
        }
    }

    /**
     * Zeigt eine Benachrichtigung bei einem Update.
     */
    public final void showUpdateNotification(UpdateInfo entry) {
        if(!settings.notifyEnabled) return;
        NotificationCompat.Builder not = new NotificationCompat.Builder(contextRef.get(), "updates-channel");
        // Launch update
        Intent intent2 = new Intent(contextRef.get(), DownloadUpdateReceiver.class);
        // A tap sends a broadcast to DownloadUpdateReceiver instead of opening an activity.
        // Request code 2 matches notice id 2.
        not.setContentIntent(PendingIntent.getBroadcast(contextRef.get(), 2, intent2, 0));
        not.setAutoCancel(true);
        not.setPriority(Notification.PRIORITY_LOW);
        not.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        not.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));
        not.setContentTitle(contextRef.get().getString(R.string.app_name) + " (" + entry.versionName + ")");
        not.setContentText(contextRef.get().getString(R.string.new_version));
        not.setTicker(contextRef.get().getString(R.string.download) + " (" + entry.versionName + ")");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            not.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(contextRef.get().getString(R.string.new_version));
        bigText.setBigContentTitle(contextRef.get().getString(R.string.app_name) + " (" + entry.versionName + ")");
        // entry.timestamp is shown as a size. A positive value is divided by 1024 twice and
        // printed with two decimals in the default locale, so 5242880 gives 5.00 MiB. A value of
        // zero or less adds no summary.
        if (entry.timestamp > 0) {
            float size = (entry.timestamp / 1024f / 1024f);
            String filesize = String.format(Locale.getDefault(), "%.2f MiB", size);
            bigText.setSummaryText(filesize);
        }
        not.setStyle(bigText);
        notificationManager.notify(2, not.build());
    }

    /**
     * Runs on the main thread. The event carries nothing used here; it only triggers a redraw of
     * the transfer notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyServiceMarker event) {
        updateTransferNotification();
    }

    /**
     * Updates the notification for running downloads
     */
    public final void updateTransferNotification() {
        // With notifications off, the method returns before the cancel at the end, so a transfer
        // notice already showing is left as it is.
        if(!settings.notifyEnabled) return;

        // Set up once. The content intent, ongoing flag, icons and title carry over to every later
        // redraw.
        if (transferBuilder == null) {
            transferBuilder = new NotificationCompat.Builder(contextRef.get(), "transfer-channel");

            Intent intent2 = new Intent(contextRef.get(), MainActivity.class);

            intent2.putExtra("action", "VIEW_DOWNLOADS");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(contextRef.get());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent2);
            // The back stack made from MainActivity's parent chain plus intent2 opens the download
            // list. Request code 0 with FLAG_UPDATE_CURRENT refreshes the action extra of an
            // existing matching intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            transferBuilder.setContentIntent(resultPendingIntent);
            // The maximum is 10000, the same scale as progressLarge2 and the ServiceTask flags, so
            // 10000 means finished.
            transferBuilder.setProgress(10000, 0, false);
            transferBuilder.setAutoCancel(false);
            transferBuilder.setOngoing(true);
            // Only the first post under id 1 alerts the user; later redraws replace it silently.
            transferBuilder.setOnlyAlertOnce(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transferBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
            transferBuilder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
            transferBuilder.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));
            transferBuilder.setOngoing(true);
            transferBuilder.setContentTitle(contextRef.get().getString(R.string.downloading_file));
        }

        List<Download> dls = null;
        DownloadManager2 manager = DownloadManager2.getInstance(contextRef.get());
        // dls is locked below while it is read, so other holders of the same lock cannot change it
        // mid-loop.
        dls = manager.getDownloads();
        //Prepare progress
        long rate = 0;
        List<Download> downloadList = new ArrayList<>();
        synchronized (dls) {
            for (Download dl : dls) {
                new StringBuilder("I::Download: ").append(dl.show.title).append(" (").append(dl.show.progressPercent2).append(")");
                AppUtils.debugLog();
                // Only downloads with status 1 that are not hidden are listed and counted. Their
                // progressLarge2 values, on the 0..10000 scale, are summed into rate.
                if (dl.status == 1 && !dl.show.hidden) {
                    downloadList.add(dl);
                    rate += dl.show.progressLarge2;
                }
            }
        }

        // When no download qualifies, the notice is removed instead of showing 0%.
        if (downloadList.size() > 0) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (Download dl : downloadList) {
                // One expanded line per download, with the percent given to at most one decimal:
                // 42.0 prints as 42 and 12.5 as 12.5. The decimal mark follows the default locale,
                // so 12.5 prints as 12,5 in German locales.
                inboxStyle.addLine(dl.show.title + " (" + new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.getDefault())).format(dl.show.progressPercent2)  + "%)");
            }

            // Integer mean of the listed downloads: 2500 and 7500 sum to 10000, and dividing by 2
            // gives 5000.
            rate /= downloadList.size();

            // Dividing by 100 turns the 0..10000 scale into a percent: 5000 gives 50% and 3333
            // gives 33.3%.
            String progStr = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.getDefault())).format((int) rate / 100f) + "%";

            // The bar uses the same mean as the text, so the two agree.
            transferBuilder.setProgress(10000, (int) rate, false);
            transferBuilder.setContentText(contextRef.get().getString(R.string.total_progress, progStr));
            inboxStyle.setBigContentTitle(contextRef.get().getText(R.string.downloading_file));
            inboxStyle.setSummaryText(contextRef.get().getString(R.string.total_progress, progStr));
            transferBuilder.setStyle(inboxStyle);
            notificationManager.notify(1, transferBuilder.build());
        } else {
            // Cancelling an id with nothing posted under it does nothing, so this is harmless when
            // no notice is showing.
            notificationManager.cancel(1);
        }
    }

    /**
     * Shows the upload progress of an item and removes it once the upload is complete
     */
    public final void showUploadProgress(DownloadItem item, long current, long total, String statusText) {
        if(!settings.notifyEnabled) return;

        // Each upload takes its own notice id from item.notifyId, narrowed to int, so several
        // uploads can show side by side.
        int id = (int) item.notifyId;
        // An upload counts as done once current reaches total. A total of 0 with current 0 also
        // counts as done and cancels at once, so the ratio below never divides by a zero total.
        if (current >= total) {
            new StringBuilder("V::Completed upload of ").append(item.title);
            AppUtils.debugLog();
            notificationManager.cancel(id);
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextRef.get(), "transfer-channel");

            Intent intent2 = new Intent(contextRef.get(), MainActivity.class);
            intent2.putExtra("action", "VIEW_DOWNLOADS");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(contextRef.get());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent2);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            // The ratio is scaled to 10000, as for downloads: 536870912 of 2147483648 bytes gives
            // 2500, a quarter bar.
            mBuilder.setProgress(10000, (int) ((double) current / (double) total * 10000.0), false);
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            mBuilder.setOnlyAlertOnce(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
            mBuilder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(contextRef.get().getString(R.string.sending_ftp));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Both sizes use binary units, strict greater-than limits and US number format: 1024
            // stays 1024 B, 1536 gives 1.50 KiB and 3221225472 gives 3.00 GiB.
            String cStr = current + " B";
            if (current > 1024l * 1024l * 1024l) { // Giga
                cStr = String.format(Locale.US, "%.2f GiB", current / 1073741824f);
            }
            else if (current > 1024l * 1024l) { // Mega
                cStr = String.format(Locale.US, "%.2f MiB", current / 1048576f);
            }
            else if (current > 1024l) {
                cStr = String.format(Locale.US, "%.2f KiB", current / 1024f);
            }
            String tStr = total + " B";
            if (total > 1024l * 1024l * 1024l) { // Giga
                tStr = String.format(Locale.US, "%.2f GiB", total / 1073741824f);
            }
            else if (total > 1024l * 1024l) { // Mega
                tStr = String.format(Locale.US, "%.2f MiB", total / 1048576f);
            }
            else if (total > 1024l) {
                tStr = String.format(Locale.US, "%.2f KiB", total / 1024f);
            }
            // The expanded view shows one line with the title and both sizes. statusText comes
            // from the caller and is only placed into the total_progress template.
            inboxStyle.addLine(item.title + " (" + cStr + " / " + tStr + ")");

            mBuilder.setContentText(contextRef.get().getString(R.string.total_progress, statusText));
            inboxStyle.setBigContentTitle(contextRef.get().getText(R.string.sending_ftp));
            inboxStyle.setSummaryText(contextRef.get().getString(R.string.total_progress, statusText));
            mBuilder.setStyle(inboxStyle);
            notificationManager.notify(id, mBuilder.build());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceTask event) {
        // Runs on the main thread for each ServiceTask. event.flags carries the progress on the
        // 0..10000 scale.
        List<Download> downloads = DownloadManager2.getInstance(contextRef.get()).getDownloads();

        // Locks the list object in the same way updateTransferNotification does.
        synchronized (downloads) {
            for (Download download : downloads) {
                // Only the download the task is for takes its progress.
                if (download == event.service) {
                    // Matched by reference, so the event must carry the very Download object the
                    // manager holds.
                    download.setProgress(event.flags);
                    // progressLarge2 keeps the raw value and progressPercent2 holds the percent:
                    // flags 2500 give 2500 and 25.0.
                    download.show.progressPercent2 = (download.show.progressLarge2 = event.flags) / 10000f * 100f;
                    // Any flags value above 10000 gives more than 100%. It throws here, on the
                    // main thread, before the notice is redrawn.
                    if (download.show.progressPercent2 > 100f) {
                        throw new RuntimeException("Detected bad progress. Crashing to prevent over charging user.");
                    }
                }
            }
        }

        // Redraws the combined notice from the updated values, whether or not any download
        // matched.
        updateTransferNotification();
    }

    /**
     * Decode progress under the caller's id. A status of 0 to 99 shows a bar out of 100, titled
     * with the file name of uri. A status of 100 only cancels that id.
     */
    public final void showDecodeProgress(int id, @NonNull Uri uri, @IntRange(from = 0, to = 100) int status) {
        if(!settings.notifyEnabled) return;

        String title = CacheFiles.getFileName(contextRef.get(), uri);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextRef.get(), "decode-channel");
        // Decode notices share the otr-group group, so the system can bundle several of them.
        mBuilder.setGroup("otr-group");
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        //Set the color
        mBuilder.setColor(Color.RED);

        //The more advanced versions give more priority options:
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // If Jelly Bean or higher!
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        Intent intent2 = new Intent(contextRef.get(), MainActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.putExtra("in", uri);
        // The extras carry the source uri and an open marker to MainActivity. CLEAR_TOP with
        // SINGLE_TOP brings an existing MainActivity to the front instead of stacking a new one.
        intent2.putExtra("intent.open", 1);
        // FLAG_UPDATE_CURRENT with request code 0 means a matching PendingIntent that already
        // exists takes the current "in" extra.
        mBuilder.setContentIntent(PendingIntent.getActivity(contextRef.get(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));

        // Status 100 posts nothing and cancels the notice posted under the id argument.
        if (status == 100) {
            // Cancel current decode notification
            notificationManager.cancel(id);
        }
        else { // show progress
            // The status is put into total_progress as text, so 42 fills the template with "42".
            // The notice stays ongoing while the decode runs.
            mBuilder.setContentText(contextRef.get().getString(R.string.total_progress, String.valueOf(status)));
            bigText.bigText(contextRef.get().getString(R.string.total_progress, String.valueOf(status)));
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(title);
            bigText.setBigContentTitle(title);
            mBuilder.setProgress(100, status, false);
            mBuilder.setTicker(contextRef.get().getString(R.string.decoder));
            bigText.setSummaryText(contextRef.get().getString(R.string.decoder));
            mBuilder.setStyle(bigText);
            notificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Decode notice with two states under the caller's id. Below 100 it mirrors showDecodeProgress
     * and also passes the out uri. At 100 it becomes a dismissable notice whose tap opens the
     * output file for viewing.
     */
    public final void showDecodeNotification(int id, @NonNull Uri src, @NonNull Uri out, @IntRange(from = 0, to = 100) int status) {
        if(!settings.notifyEnabled) return;

        String title = CacheFiles.getFileName(contextRef.get(), src);
        String subtitle = CacheFiles.getFileName(contextRef.get(), src);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextRef.get(), "decode-channel");
        mBuilder.setGroup("otr-group");
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_notification_outline);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_launcher));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        //Set the color
        mBuilder.setColor(Color.RED);

        //The more advanced versions give more priority options:
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // If Jelly Bean or higher!
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        if (status == 100) {
            String ftype = "*";
            try {
                // Strips a trailing .otrkey and takes the text after the last dot: show.mp4.otrkey
                // gives title show.mp4 and ftype mp4, so the MIME type becomes video/mp4. A name
                // with no dot yields the whole name as ftype, because lastIndexOf returns -1 and
                // adding 1 gives 0. If either step throws, ftype stays *.
                title = subtitle.replaceAll("\\.otrkey$", "");
                ftype = title.substring(title.lastIndexOf(".") +  1);
            } catch (Exception ignored) { }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_GRANT_READ_URI_PERMISSION gives the receiving viewer read access to out.
            intent.setDataAndType(out, "video/" + ftype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 0 with flags 0 means an existing PendingIntent with the same action,
            // data and type is reused unchanged.
            PendingIntent pendingIntent = PendingIntent.getActivity(contextRef.get(), 0, intent, 0);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setContentText(contextRef.get().getString(R.string.play));
            bigText.bigText(contextRef.get().getString(R.string.play));
            mBuilder.setOngoing(false);
            // The finished notice is titled with the source file name, .otrkey included; the
            // stripped title is used only to find ftype.
            mBuilder.setContentTitle(subtitle);
            bigText.setBigContentTitle(subtitle);
        }
        else {
            // set progress

            Intent intent2 = new Intent(contextRef.get(), MainActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent2.putExtra("in", src);
            intent2.putExtra("out", out);
            intent2.putExtra("intent.open", 1);
            // The same request code, target and flag as in showDecodeProgress, so both methods
            // share one PendingIntent whose extras come from whichever call ran last.
            mBuilder.setContentIntent(PendingIntent.getActivity(contextRef.get(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
            mBuilder.setContentText(contextRef.get().getString(R.string.total_progress, String.valueOf(status)));
            bigText.bigText(contextRef.get().getString(R.string.total_progress, String.valueOf(status)));
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(title);
            bigText.setBigContentTitle(title);
            mBuilder.setProgress(100, status, false);
        }

        // The ticker and the summary apply to both states.
        mBuilder.setTicker(contextRef.get().getString(R.string.decoder));
        bigText.setSummaryText(contextRef.get().getString(R.string.decoder));

        mBuilder.setStyle(bigText);
        // Posting under the same id replaces the progress notice with the finished one.
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Removes whatever is posted under notifyId, with no settings check.
     */
    public final void cancelNotification(int notifyId) {
        notificationManager.cancel(notifyId);
    }

    /**
     * OnInitListener for speaker services
     */
    static final class SpeakerInitListener implements TextToSpeech.OnInitListener {

        /**
         * Kept so onInit can reach the helper's engine and context.
         */
        final NotificationHelper helper;

        /**
         * The show whose title is spoken.
         */
        final EpgEntry entry;

        SpeakerInitListener(NotificationHelper helper, EpgEntry entry) {
            this.helper = helper;
            this.entry = entry;
        }

        /**
         * Called once the engine has started. The status is not inspected, and speech happens only
         * when helper.tts is non-null at that moment, through whatever engine the field then
         * holds.
         */
        @Override
        public final void onInit(int status) {
            // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
            if (helper.tts != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and later use the four-argument speak, with an utterance id built
                    // from the epgId. QUEUE_FLUSH drops anything still queued on that engine.
                    helper.tts.speak(helper.contextRef.get().getString(R.string.x_show_starting, entry.title), TextToSpeech.QUEUE_FLUSH, null, "epgid=" + entry.epgId);
                } else {
                    // Older releases use the three-argument form, which has no utterance id.
                    helper.tts.speak(helper.contextRef.get().getString(R.string.x_show_starting, entry.title), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }
}
