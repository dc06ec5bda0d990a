/*
 * Stateless Android helpers used across the app: preference reads and writes on one shared
 * preferences file, network tracking that cancels or restarts downloads, recording alarms keyed by
 * EPG id, update checks and APK downloads through the system DownloadManager, header checks for
 * OTRKEYFILE files, and text, date and dialog formatting. Most methods stand alone and take a
 * Context. updateNetworkState keeps its state in App's static connection flags between calls. The
 * three alarm methods build the same PendingIntent, so scheduling, checking and cancelling all
 * refer to one alarm. checkForUpdate and both isOtrKeyFileAsync overloads do their work off the
 * calling thread.
 */
package com.eltaza.otrapp2.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.SuperscriptSpan;
import android.view.ContextThemeWrapper;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.ApiClient;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.notify.NotificationPublisher;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.UpdateInfo;
import com.eltaza.otrapp2.settings.AppSettings;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers for the app. Preferences read and written here all live in the
 * "com.eltaza.otr.global" file.
 */
public final class AppUtils {
    /**
     * Public and non-final: code that synchronizes on it only excludes other code using the same
     * instance, so reassigning it would split callers onto different monitors.
     */
    public static Object lock = new Object();
    /**
     * One permit, so a second acquire blocks until the first holder releases; it serializes
     * whatever sections acquire it.
     */
    private static final Semaphore mutex = new Semaphore(1);

    /**
     * Builds a new Picasso on every call. Its downloader reuses the OkHttp client held by
     * OtrApiClient, so image requests go through the same client setup as API calls. Keep the
     * returned instance if one shared memory cache is wanted.
     */
    public static Picasso createPicasso(final @NonNull Context context) {
        return new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(OtrApiClient.getInstance(context).httpClient))
                .build();
    }

    /**
     * Chooses the action for picking a file. ACTION_OPEN_DOCUMENT is returned only when an
     * installed documents provider has the media documents authority; otherwise ACTION_GET_CONTENT
     * is returned. Below KitKat the query is skipped, so the result is always ACTION_GET_CONTENT.
     */
    public static String getOpenDocumentAction(@NonNull PackageManager pkgMgr) {
        boolean hasMediaProvider = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> infos = pkgMgr.queryIntentContentProviders(new Intent("android.content.action.DOCUMENTS_PROVIDER"), 0);
            for (final ResolveInfo info : infos) {
                if (info != null && info.providerInfo != null) {
                    // Prefer OPEN_DOCUMENT when the media documents provider is available.
                    final String authority = Uri.parse("content://" + info.providerInfo.authority).getAuthority();
                    if ("com.android.providers.media.documents".equals(authority)) {
                        hasMediaProvider = true;
                        // The first match decides the result, so the remaining providers need not
                        // be checked.
                        break;
                    }
                }
            }
        }

        return hasMediaProvider ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
    }

    /**
     * Case-insensitive substring test. An empty searchStr matches anything. If searchStr is longer
     * than str, the loop starts below zero and the method returns false. The full regionMatches
     * runs only where the character equals the lower- or upper-case first search character.
     * Example: str "Tatort", searchStr "TOR": i starts at 3 ('o', skipped), then i = 2 ('t') and
     * regionMatches("tor") succeeds, so the result is true.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        int len = searchStr.length();
        if (len == 0) {
            return true;
        }

        final char fst = Character.toLowerCase(searchStr.charAt(0));
        final char lst = Character.toUpperCase(searchStr.charAt(0));

        // Starting at str.length() - len keeps every candidate region inside str, so regionMatches
        // never runs past the end; positions are tried from last to first.
        for (int i = str.length() - len; i >= 0; i--) {
            final char cur = str.charAt(i);
            if ((cur == fst) || (cur == lst)) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the locale stored under "force.language.index". A value of 0, a negative value or a
     * missing key changes nothing. 1 selects Locale.UK, 2 selects Locale.GERMANY, and any other
     * positive value re-applies the current default. Both the JVM default locale and this
     * context's resource configuration change, so only resources looked up after the call follow
     * the new locale.
     */
    public static void applyForcedLanguage(@NonNull Context ctx) {
        int forcedLanguage = getIntPreference(ctx, "force.language.index", 0);
        if (forcedLanguage > 0) {
            Locale locale;

            switch (forcedLanguage) {
                case 1:
                    locale = Locale.UK;
                    break;

                case 2:
                    locale = Locale.GERMANY;
                    break;

                default:
                    locale = Locale.getDefault();
                    break;
            }

            Locale.setDefault(locale);
            Configuration config = ctx.getResources().getConfiguration();
            config.locale = locale;
            ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
        }
    }

    /**
     * Reads the developer option that destroys each activity once the user leaves it. The setting
     * sits in Settings.Global from API 17 and in Settings.System before that. A missing value
     * reads as 0, which means off.
     */
    public static boolean isAlwaysFinishActivitiesEnabled(@NonNull Context ctx) {
        int setting = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) :
                Settings.System.getInt(ctx.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        return setting != 0;
    }

    /**
     * Posts a TextIconSpec holding the resolved string on the default EventBus; subscribers of
     * TextIconSpec decide how it appears. No duration is passed, so TextIconSpec's own default
     * applies.
     */
    public static void postMessage(@NonNull Context context, @StringRes int messageId) {
        EventBus.getDefault().post(new TextIconSpec(context.getString(messageId)));
    }

    /**
     * Same event as postMessage, with the duration handed to TextIconSpec.
     */
    public static void postMessageWithDuration(@NonNull Context context, @StringRes int messageId, int duration) {
        EventBus.getDefault().post(new TextIconSpec(context.getString(messageId), duration));
    }

    /**
     * Posts exactly the same event as postMessageWithDuration for the same arguments.
     */
    public static void postMessageTimed(@NonNull Context context, @StringRes int messageId, int duration) {
        EventBus.getDefault().post(new TextIconSpec(context.getString(messageId), duration));
    }

    /**
     * String variant of postMessage: the text is posted as given, with no resource lookup.
     */
    public static void postMessage(@NonNull String message) {
        EventBus.getDefault().post(new TextIconSpec(message));
    }

    /**
     * String variant that hands the duration to TextIconSpec, the same event postMessageTimed
     * posts.
     */
    public static void postMessageWithDuration(@NonNull String message, int duration) {
        EventBus.getDefault().post(new TextIconSpec(message, duration));
    }

    public static void postMessageTimed(@NonNull String message, int duration) {
        EventBus.getDefault().post(new TextIconSpec(message, duration));
    }

    /**
     * Stores the fresh link states in App.wifiConnected (Wi-Fi), App.ethernetConnected
     * (Ethernet) and App.mobileConnected (mobile). The download table is touched only when at least
     * one of them changed since the last call.
     */
    public static void updateNetworkState(@NonNull Context ctx) {
        // Each of the three link types is queried through the per-type NetworkInfo API. A null
        // NetworkInfo, for example on a device without Ethernet, counts as disconnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean updateNetworkDependencies = false;
        boolean stateEthernet = ethInfo != null && ethInfo.isAvailable() && ethInfo.isConnected();
        boolean stateWifi = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected();
        boolean stateMobile = mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected();

        // The comparison must run before the flags are overwritten. The flags still hold the
        // previous call's states, and the download table is touched only on a transition.
        if (App.wifiConnected != stateWifi ||
                App.ethernetConnected != stateEthernet ||
                App.mobileConnected != stateMobile) {
            updateNetworkDependencies = true;
        }

        new StringBuilder("V::   S.ETH: ").append(App.ethernetConnected);
        new StringBuilder("V::  S.WIFI: ").append(App.wifiConnected);
        new StringBuilder("V::S.MOBILE: ").append(App.mobileConnected);
        // The new states are stored after the comparison, so the next call compares against this
        // one.
        App.wifiConnected = stateWifi;
        App.ethernetConnected = stateEthernet;
        App.mobileConnected = stateMobile;

        if (updateNetworkDependencies) {
            int removed = 0;

            // With wifiOnly set, mobile data alone does not count. Example: Wi-Fi drops while
            // mobile stays up, so stateWifi and stateEthernet are both false and pending downloads
            // are cancelled. When Wi-Fi returns, the change restarts the stopped downloads.
            if (AppSettings.getInstance(ctx).wifiOnly) {
                if (!stateWifi && !stateEthernet) {
                    removed = DownloadTable.cancelPendingDownloads(ctx);
                } else {
                    removed = DownloadTable.restartStoppedDownloads(ctx);
                }
            } else {
                // Without wifiOnly, pending downloads are cancelled only when all three links are
                // down. Otherwise stopped downloads are restarted.
                if (!stateWifi && !stateMobile && !stateEthernet) {
                    removed = DownloadTable.cancelPendingDownloads(ctx);
                } else {
                    removed = DownloadTable.restartStoppedDownloads(ctx);
                }
            }
            new StringBuilder("I::Total download files changed: ").append(removed).append(".");
        }
    }

    /**
     * Scale factor from dp to pixels; 2.0 means one dp is two pixels.
     */
    public static float getScreenDensity(@NonNull Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets a delayed alarm for the EpgEntry which is '2 minutes before the begin'
     *
     * @param ctx the Context.
     * @param epg the EpgEntry to schedule the alarm for.
     * @return the actual scheduled time in milliseconds.
     */
    public static long scheduleRecordingAlarm(@NonNull Context ctx, @NonNull EpgEntry epg) {
        // The PendingIntent is identified by the target class plus the request code, which is the
        // EPG id cast to int. Extras take no part in that match, so isRecordingAlarmScheduled and
        // cancelRecordingAlarm reach this same alarm by rebuilding the intent the same way.
        Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        notificationIntent.putExtra("KEY_NOTIFICATION_ID", 6);
        notificationIntent.putExtra("KEY_NOTIFICATION_SHOW", epg.toJson());

        // IMPORTANT: FLAG_UPDATE_CURRENT to update the extras bundle!
        PendingIntent recordIntent = PendingIntent.getBroadcast(ctx, (int) epg.epgId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The duration runs from now to the show's start and is negative if the show has already
        // begun.
        Duration dur = new Duration(DateTime.now(), epg.begin);
        new StringBuilder("Set alarm for ").append(dur.getStandardSeconds()).append(" seconds in the future.");
        // The trigger uses the elapsed-realtime clock, which wall-clock changes do not move.
        // Example: a start 10 minutes away gives elapsedRealtime() + 600000 - 120000, i.e. 8
        // minutes from now. A start less than 2 minutes away gives a time already past, which
        // AlarmManager treats as due at once.
        long nextAlarm = SystemClock.elapsedRealtime() + dur.getMillis() - TimeUnit.MINUTES.toMillis(2);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // set() is inexact from API 19 on, so the system may deliver the alarm somewhat late.
        // ELAPSED_REALTIME_WAKEUP wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarm, recordIntent);
        // Returns the wall-clock millis of start minus 2 minutes, not the elapsed-realtime value
        // handed to AlarmManager.
        return epg.begin.minusMinutes(2).getMillis();
    }

    /**
     * Checks if an alarm for an EPG entry is set.
     *
     * @param ctx      the Context.
     * @param epgEntry the EpgEntry to check.
     * @return true if an alarm is set, false if no alarm is set.
     */
    public static boolean isRecordingAlarmScheduled(@NonNull Context ctx, @NonNull EpgEntry epgEntry) {
        Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        notificationIntent.putExtra("KEY_NOTIFICATION_ID", 6);
        notificationIntent.putExtra("KEY_NOTIFICATION_SHOW", epgEntry.toJson());
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
        // means a matching PendingIntent still exists. It does not ask AlarmManager whether the
        // alarm is pending.
        return (PendingIntent.getBroadcast(ctx, (int) epgEntry.epgId, notificationIntent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * Cancels the alarm and then the PendingIntent itself. The second step makes later
     * isRecordingAlarmScheduled calls return false. If no PendingIntent existed,
     * FLAG_UPDATE_CURRENT creates one, which is then cancelled at once.
     */
    public static void cancelRecordingAlarm(@NonNull Context ctx, @NonNull EpgEntry epgEntry) {
        Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        notificationIntent.putExtra("KEY_NOTIFICATION_ID", 6);
        notificationIntent.putExtra("KEY_NOTIFICATION_SHOW", epgEntry.toJson());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) epgEntry.epgId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * True when the calling thread's Looper is the main Looper. A thread without a Looper gets
     * null from myLooper and so returns false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns the text of the first non-loopback address without a colon, which is the first IPv4
     * address in interface enumeration order; IPv6 addresses are skipped. If no such address
     * exists or enumeration throws, the result is the empty string.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipv4 = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = ipv4.indexOf(':') < 0;
                        if (isIPv4)
                            return ipv4;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Collects every entry as key=value followed by a space. Reading the keys or values unparcels
     * the Bundle, which is where BadParcelableException can come from. Entries appended before the
     * failure stay in the builder.
     */
    public static void logBundle(@NonNull Bundle bundle) {
        StringBuilder builder = new StringBuilder();

        try {
            for (String key : bundle.keySet()) {
                builder.append(key).append("=").append(bundle.get(key)).append(" ");
            }
        } catch (BadParcelableException bpe) {
            new StringBuilder("E::Error printing the Bundle: ").append(bpe.toString());
        }

        new StringBuilder("I::").append(builder.toString());
    }

    /**
     * Tells whether now falls in the daily window [first, second) of App.happyHourRange, both
     * given in whole hours. Example with 22 and 6: t1 = 79200000 ms and t2 = 21600000 ms, so t1 >
     * t2 and the midnight branch applies; 23:00 and 05:59 are inside, while 06:00 and 21:59 are
     * not. With 8 and 12, 08:00 is inside and 12:00 is outside.
     */
    public static boolean isInQuietHours() {
        DateTime now = DateTime.now();
        int h1 = App.happyHourRange.first;
        int h2 = App.happyHourRange.second;
        long t1 = h1 * 60 * 60 * 1000;
        long t2 = h2 * 60 * 60 * 1000;

        // Not set if equal
        if (t1 == t2) {
            return false;
        }

        if (t1 > t2) {
            // over midnight
            return (now.getMillisOfDay() >= t1 || now.getMillisOfDay() < t2);
        }

        return t1 <= now.getMillisOfDay() && t2 > now.getMillisOfDay();
    }

    /**
     * Counts milliseconds from now to the next start of hour App.happyHourRange.first: today if
     * the current hour is below it, otherwise tomorrow. Example with first = 22: at 08:00 the
     * target is 22:00 today, 14 hours ahead; at 23:30 it is 22:00 tomorrow, 22.5 hours ahead. Only
     * the hour is compared, so at 22:15 the target also moves to the next day.
     */
    public static long millisUntilQuietHoursEnd() {
        DateTime now = DateTime.now();
        int currentHour = now.hourOfDay().get();
        DateTime quietHoursEnd = DateTime.now().withTimeAtStartOfDay().plusHours(App.happyHourRange.first);

        if (currentHour >= App.happyHourRange.first) {
            quietHoursEnd = quietHoursEnd.plusDays(1);
        }

        return quietHoursEnd.getMillis() - now.getMillis();
    }

    /**
     * On every start of the app, check if a newly downloaded APK exists in the Download folder
     * and if its size matches the size of the installed (= current) APK. If yes, delete the
     * newly downloaded APK.
     *
     * @param ctx Context needed to query the PackageManager.
     */
    public static void cleanUpdateDownload(@NonNull Context ctx) {
        File newAppApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "otr-app-update.apk");
        if (newAppApk.exists()) {
            // Launcher activities are queried to find the file path of this app's own installed
            // APK through publicSourceDir.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> pkgAppsList = ctx.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : pkgAppsList) {
                File installedApp = new File(ri.activityInfo.applicationInfo.publicSourceDir);
                // A match needs a path containing the package name and an activity name containing
                // LauncherActivity; the break limits the check to the first such entry. Equal byte
                // sizes count as already installed, so a file of any other size is kept.
                if (installedApp.getAbsolutePath().contains("com.eltaza.otrapp2")
                        && ri.activityInfo.name != null && ri.activityInfo.name.contains("LauncherActivity")) {
                    if (newAppApk.length() == installedApp.length()) {
                        FileUtils.deleteQuietly(newAppApk);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Receives the result of checkForUpdate on the main thread; null means the lookup threw.
     */
    public interface UpdateCheckCallback {
        void onUpdateChecked(@Nullable final UpdateInfo appUpdateInfo);
    }

    /**
     * Runs the blocking update lookup on a new thread named thread-check-for-update and posts one
     * callback to the main Looper. The callback gets the UpdateInfo on success, or null if any
     * exception is thrown. It can touch UI directly, but it may arrive after the calling screen
     * has gone.
     */
    public static void checkForUpdate(final @NonNull Context context, final @NonNull UpdateCheckCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateInfo info = ApiClient.getInstance(context).getAppUpdateInfo();
                    onPause();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdateChecked(info);
                        }
                    });

                } catch (Exception e) {
                    new StringBuilder("E::Could not determine if a new version is required: ").append(e.toString());
                    onPause();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdateChecked(null);
                        }
                    });
                }
            }
        }, "thread-check-for-update");
        t.start();
    }

    /**
     * UTF-8 is always supported, so the catch and the empty result are not reached in practice.
     * Spaces become '+' and reserved characters are percent-escaped, e.g. "a b&c" gives "a+b%26c".
     */
    @NonNull
    public static String urlEncode(@NonNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return "";
    }

    /**
     * Inverse of urlEncode: '+' becomes a space and %XX escapes are decoded as UTF-8. Input must
     * be well formed, because URLDecoder raises IllegalArgumentException for a malformed escape
     * such as a trailing '%'.
     */
    @NonNull
    public static String urlDecode(@NonNull String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return "";
    }

    /**
     * Queues the APK update download with the system DownloadManager. If the Downloads provider
     * package is disabled, nothing is queued. The user is sent to that package's details screen to
     * re-enable it, or to the app list if that screen cannot be opened, and the method returns.
     */
    public static void downloadAppUpdate(final Context context) {
        final int downloadsSettings = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            try {
                final Intent linkToSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                linkToSettings.setData(Uri.parse("package:com.android.providers.downloads"));
                linkToSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(linkToSettings);
                return;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }

            final Intent linkToAppSettings = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            linkToAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(linkToAppSettings);
            return;
        }

        final DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The source is the fixed APK address passed through OtrApiClient.serviceUrl. The
        // notification is visible while downloading and remains after completion.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(OtrApiClient.serviceUrl("https://www.media-app.example/apks/android/app.apk")));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        try {
            // setDestinationInExternalPublicDir throws IllegalStateException when the external
            // directory is unavailable or cannot be created. That sends control to the browser
            // fallback below.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "otr-app-update.apk");
            request.setTitle(context.getString(R.string.app_name));
            final File newAppApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "otr-app-update.apk");
            // An older copy is removed so the file at the fixed name is the new download, the same
            // name cleanUpdateDownload checks.
            if (newAppApk.exists()) {
                FileUtils.deleteQuietly(newAppApk);
            }
            dlManager.enqueue(request);
        } catch (IllegalStateException e) {
            // If the download can't be set up, open the URL in a browser instead.
            if (canOpenWebsite(context)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("https://www.media-app.example/apks/android/app.apk"));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Same flow as downloadAppUpdate, but for any URL. The local file name is the URL's last path
     * segment, so a path ending in /files/show.avi gives show.avi. Any file of that name in
     * Downloads is deleted before queuing. The MIME type is set to the APK type whatever the URL
     * points at.
     */
    public static void downloadFile(final Context context, final String url) {
        final int downloadsSettings = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || downloadsSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            try {
                final Intent linkToSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                linkToSettings.setData(Uri.parse("package:com.android.providers.downloads"));
                linkToSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(linkToSettings);
                return;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }

            final Intent linkToAppSettings = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            linkToAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(linkToAppSettings);
            return;
        }

        final Uri uri = Uri.parse(url);
        final DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        try {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            request.setTitle(context.getString(R.string.app_name));
            final File newAppApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
            if (newAppApk.exists()) {
                FileUtils.deleteQuietly(newAppApk);
            }
            dlManager.enqueue(request);
        } catch (IllegalStateException e) {
            // If the download can't be set up, open the URL in a browser instead.
            if (canOpenWebsite(context)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        }
    }

    /**
     * True when Build.MODEL contains the substring AFT; the check is case-sensitive.
     */
    public static boolean isFireTv() {
        return Build.MODEL.contains("AFT");
    }

    /**
     * True when at least one activity can receive the intent; resolveActivity returns null
     * otherwise.
     */
    public static boolean canResolveIntent(@NonNull Context ctx, @NonNull Intent intent) {
        return intent.resolveActivity(ctx.getPackageManager()) != null;
    }

    /**
     * Checks whether any activity handles a plain https view intent. The download methods call it
     * before falling back to opening a URL.
     */
    public static boolean canOpenWebsite(@NonNull Context ctx) {
        Uri uri = Uri.parse("https://www.media-app.example");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return canResolveIntent(ctx, intent);
    }

    /**
     * Checks if the active network is WiFi or Ethernet and connected.
     *
     * @param ctx the Context.
     * @return true if we are connected to either Ethernet or WiFi, false if neither are connected.
     */
    public static boolean isWifiOrEthernetConnected(@NonNull Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts: when mobile is the active network, the result is false
        // even if a Wi-Fi link also exists.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        // IMPORTANT: Take into account "background data restriction" and return false, even though connected!
        if (networkInfo != null && connectivityManager.getBackgroundDataSetting()) {
            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET) {
                isConnected = networkInfo.isConnected();
            }
        }
        return isConnected;
    }

    /**
     * True when a persisted grant exists for exactly this Uri with read or write access.
     * Uri.equals compares the full string, so a grant on a different Uri, such as a parent tree,
     * does not match.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean hasPersistedUriPermission(@NonNull Context ctx, @NonNull Uri theUri) {
        List<UriPermission> uriPermissions = ctx.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            if (theUri.equals(uriPermission.getUri())
                    && (uriPermission.isReadPermission() || uriPermission.isWritePermission())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the date/month/year portion of a DateTime as pretty String.
     *
     * @param epgDate the EPG date.
     * @param today   this might be the current date (for EPG start date) or the current date +
     *                duration of EPG (for EPG end date).
     * @return the formatted date.
     */
    public static SpannableStringBuilder formatShortDate(DateTime epgDate, DateTime today) {
        int epgYear = epgDate.getYear();
        int epgMonth = epgDate.getMonthOfYear();
        int epgDayOfMonth = epgDate.getDayOfMonth();
        int todayYear = today.getYear();
        int todayMonth = today.getMonthOfYear();
        boolean showDay = true;
        boolean showMonth = true;
        boolean showYear = true;

        SpannableStringBuilder ssbDate = new SpannableStringBuilder();

        // %2d pads with a space, so the day always takes two chars (5 gives " 5"). The superscript
        // span at indices 2 to 4 below relies on that width.
        ssbDate.append(String.format(Locale.US, "%2d", epgDayOfMonth));  // always print the day.
        // Only show the month if it was a different month as today.
        showMonth = !(epgYear == todayYear && epgMonth == todayMonth);
        // A different year also shows the month even when the month number is the same. Day 5 of
        // month 3 in the following year gives " 5. 3." followed by the four-digit year.
        if (showMonth)
            ssbDate.append(String.format(Locale.US, ".%2d", epgMonth));
        // Only show the year if it was a different year (in case of a span over New Year).
        showYear = epgYear != todayYear;
        if (showYear)
            ssbDate.append(String.format(Locale.US, ".%4d", epgYear));
        // The ordinal suffix is only shown when the day stands alone.
        showDay = !showMonth && !showYear;
        // Example in the same month and year: day 5 gives " 5er", with the span over indices 2 to
        // 4, which is exactly "er". Day 21 gives "21er".
        if (showDay) {
            ssbDate = ssbDate.append("er");
            CharacterStyle superscript = new SuperscriptSpan();
            ssbDate.setSpan(superscript, 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssbDate;
    }

    /**
     * Returns the first clip item, in order, whose text, or failing that whose Uri, is a whole
     * http or https URL without whitespace; otherwise null. String.valueOf turns a null text into
     * "null", which fails the pattern, so items with only a Uri fall through to the Uri check.
     */
    @Nullable
    public static String getClipboardUrl(@NonNull Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            for (int i = 0; i < clipboard.getPrimaryClip().getItemCount(); i++) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(i);
                if (item != null) {
                    String pasteText = String.valueOf(item.getText());
                    // The pattern must match the whole string, so a text with words or spaces
                    // around the URL is rejected.
                    if (pasteText.matches("^https?://[\\S]+$")) {
                        return item.getText().toString();
                    }
                    if (item.getUri() != null && item.getUri().toString().matches("^https?://[\\S]+$")) {
                        return item.getUri().toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares the calendar date of dateTime in its own zone with today's date in the default
     * zone.
     */
    public static boolean isToday(DateTime dateTime) {
        return dateTime.toLocalDate().equals(new LocalDate());
    }

    /**
     * Reads the first ten characters of a file and closes the reader.
     *
     * @param fileReader the FileReader for the file
     * @return the first ten characters, or an empty String if nothing could be read.
     */
    private static String readFirstTenChars(FileReader fileReader) throws IOException {
        try {
            char[] otrHeader = new char[10];
            // One read may return fewer than 10 chars, but the loop still appends all ten slots. A
            // short file therefore yields its chars followed by NUL padding, e.g. "abcd" plus six
            // NULs, which cannot equal "OTRKEYFILE". At end of file read returns -1 and the result
            // is empty.
            int read = fileReader.read(otrHeader, 0, 10);
            StringBuilder otrString = new StringBuilder();
            if (read >= 0) {
                for (int i = 0; i < 10; i++) {
                    otrString.append(otrHeader[i]);
                }
            }

            return otrString.toString();
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }
    }

    /**
     * Creates a special dialog context for Android 5.0 Lollipop and Android 5.1 on Samsung devices.
     *
     * @param ctx The current UI Context
     * @return a themed wrapper on the affected devices, else the given Context.
     */
    @NonNull
    public static Context createDialogContext(@NonNull Context ctx) {
        boolean isSamSung = Build.MANUFACTURER.equalsIgnoreCase("samsung");

        if (isSamSung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog);
        }

        return ctx;
    }

    /**
     * Sleeps the calling thread. An interrupt ends the sleep early, and the method returns
     * normally without rethrowing.
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // no need to do anything
        }
    }

    /**
     * Checks on a background task whether the content at localUri starts with the 10 bytes of
     * OTRKEYFILE. The future completes with false when no descriptor is returned, when the content
     * is empty, or on FileNotFound, IO or IllegalArgument exceptions. The finally block closes the
     * descriptor on every path.
     */
    @MainThread
    public static CompletableFuture<Boolean> isOtrKeyFileAsync(@NonNull final Context ctx, @NonNull final Uri localUri) {

        return CompletableFuture.supplyAsync(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    try {
                        parcelFileDescriptor = CacheFiles.openReadDescriptor(ctx, localUri);

                        if (parcelFileDescriptor != null) {
                            // The stream reads straight from the descriptor, and the finally block
                            // below closes that descriptor.
                            InputStream stream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                            byte[] tmp = new byte[10];
                            // -1 means empty content. A shorter read leaves zero bytes in tmp, so
                            // the comparison below fails.
                            if (stream.read(tmp, 0, 10) == -1)
                                return false;

                            // new String(tmp) decodes with the platform default charset, which is
                            // UTF-8 on Android, so the ASCII header compares byte for byte.
                            String result = new String(tmp);
                            return result.equals("OTRKEYFILE");
                        }

                        return false;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return false;
                    }

                } finally {
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException ignorable) {
                        }
                    }
                }
            }
        });
    }

    /**
     * File variant: reads ten chars through a FileReader, which decodes with the default charset.
     * It completes with true only for an exact OTRKEYFILE header; a missing file or read failure
     * gives false.
     */
    public static CompletableFuture<Boolean> isOtrKeyFileAsync(@NonNull final File file) {
        return CompletableFuture.supplyAsync(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                try {
                    FileReader fileReader = new FileReader(file);
                    String firstTenChars = readFirstTenChars(fileReader);
                    // Check for .otrkeyfile
                    return firstTenChars.equals("OTRKEYFILE");
                } catch (IOException e) {
                    return false;
                }
            }
        });
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which gives false;
     * otherwise the result is true.
     */
    public static boolean isPackageInstalled(final Context ctx, final String packagename) {
        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
            if (info != null) {
                String version = pm.getPackageInfo(packagename, 0).versionName;
                return true;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            return false;
        }

        return false;
    }

    /**
     * Like canResolveIntent, but builds the ACTION_VIEW intent for uri itself and asks
     * PackageManager with no flags.
     */
    public static boolean canHandleViewIntent(final Context context, final Uri uri) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return packageManager.resolveActivity(intent, 0) != null;
    }

    /**
     * Receives one call per regular file found by reportFileSizes: the path cut after the package
     * segment, and the size in KiB as text.
     */
    public interface FileSizeCallback {
        void onFileSize(final String path, final String size);
    }

    /**
     * Walks directory depth-first, starting at the app cache directory when directory is null, and
     * reports each regular file synchronously on the calling thread. Example: a 1536-byte file at
     * /data/user/0/com.eltaza.otrapp2/cache/img/a.png is reported as "/cache/img/a.png" with
     * "1.50". The path is cut after the first "otrapp2", which is 7 chars long. If that text is
     * absent, indexOf gives -1 and only the first 6 chars are dropped.
     */
    public static void reportFileSizes(final Context context, File directory, final FileSizeCallback callback) {
        if (directory == null)
            directory = context.getCacheDir();
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                reportFileSizes(context, file, callback);
            }
        } else {
            final float size = (float) directory.length() / 1024.0f;
            String size2dec = String.format(Locale.US, "%.2f", size);
            final String path = directory.getAbsolutePath();
            final String trimmedPath = path.substring(path.indexOf("otrapp2") + 7);
            callback.onFileSize(trimmedPath, size2dec);
        }
    }

    /**
     * Formats value with the locale's grouping and decimal separators and exactly two fraction
     * digits, using NumberFormat's default half-even rounding. 1234.5 gives "1,234.50" in
     * Locale.US and "1.234,50" in Locale.GERMANY.
     */
    public static String formatDecimal(final BigDecimal value, final Locale locale) {
        final NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(value);
    }

    /**
     * Finds the first descendant element named elementName in document order and concatenates the
     * node values of its direct children, so text split over several text or CDATA nodes is
     * joined. Returns "" when no such element exists or it has no children.
     */
    public static String getElementText(Element element, String elementName) {
        StringBuilder builder = new StringBuilder();
        NodeList elementList = element.getElementsByTagName(elementName);
        if (elementList != null && elementList.getLength() > 0) {
            Element node = (Element) elementList.item(0);
            if (node != null && node.getFirstChild() != null) {
                NodeList textNode = node.getChildNodes();
                for (int i = 0; i < textNode.getLength(); i++) {
                    builder.append(textNode.item(i).getNodeValue());
                }
            }
        }
        return builder.toString();
    }

    /**
     * Shows a dialog whose single button only dismisses it. When context is an Activity that is
     * finishing, nothing is shown; any other Context is used as is.
     */
    public static void showAlertDialog(Context context, @StringRes int titleId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleId));
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            builder.create().show();
        }
    }

    public static void showAlertDialogRes(Context context, @StringRes int titleId, @StringRes int messageId) {
        showAlertDialog(context, titleId, context.getString(messageId));
    }

    /**
     * Opens url through ApiClient and decodes the whole stream as a Bitmap; BitmapFactory returns
     * null when the data cannot be decoded. The stream is closed quietly on every path, including
     * when decoding throws.
     */
    public static Bitmap downloadBitmap(final String url) {
        InputStream is = null;
        try {
            is = ApiClient.getInstance().openUrlStream(url);
            return BitmapFactory.decodeStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset, or "" if MD5 is
     * unavailable. BigInteger.toString(16) drops leading zero nibbles; a digest starting with byte
     * 0x0a yields 31 chars, so one "0" is prepended to reach 32.
     */
    public static String md5Hex(@NonNull String string) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        md.update(string.getBytes());
        byte[] digest = md.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        StringBuilder hexString = new StringBuilder(bigInt.toString(16));

        // Zero-pad to the full 32 hex chars.
        while (hexString.length() < 32) {
            hexString.insert(0, "0");
        }

        return hexString.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text in 4096-char chunks. A null stream gives "", and so
     * does running out of memory, which drops any partial text. The method closes the stream it
     * was given, so the caller must not reuse it; an IOException propagates after the closes.
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
        Reader reader = null;
        Writer writer = null;
        try {
            if (inputStream != null) {
                writer = new StringWriter();
                char[] buffer = new char[4096];
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                return writer.toString();
            } else {
                return "";
            }
        } catch (OutOfMemoryError e) {
            return "";
        } finally {
            if (reader != null)
                reader.close();
            if (inputStream != null)
                inputStream.close();
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Below API 23 there are no battery optimizations to be exempt from, so the app counts as
     * exempt.
     */
    public static boolean isIgnoringBatteryOptimizations(@NonNull Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String name = ctx.getPackageName();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(name);
        }

        return true;
    }

    /**
     * Opens the system prompt asking to exempt this package from battery optimizations. If no
     * activity handles that action, an explanatory dialog is shown instead. Below API 23 it does
     * nothing.
     */
    @SuppressLint("BatteryLife")
    public static void requestIgnoreBatteryOptimizations(@NonNull Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                String pkgName = ctx.getPackageName();
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkgName));
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAlertDialogRes(ctx, R.string.battery_optimization, R.string.no_battery_optimization_action);
            }
        }
    }

    /**
     * Opens the system list of battery-optimization settings rather than the per-app prompt. It
     * uses the same fallback dialog and does nothing below API 23.
     */
    public static void openBatteryOptimizationSettings(@NonNull Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAlertDialogRes(ctx, R.string.battery_optimization, R.string.no_battery_optimization_action);
            }
        }
    }

    /**
     * Compares year, month and day in each DateTime's own zone, so two DateTimes in different
     * zones can count as different days even when they are the same instant.
     */
    public static boolean isDifferentDay(DateTime dt1, DateTime dt2) {
        return dt1.getYear() != dt2.getYear() ||
                dt1.getMonthOfYear() != dt2.getMonthOfYear() ||
                dt1.getDayOfMonth() != dt2.getDayOfMonth();
    }

    /**
     * Removes all given keys through one editor; missing keys are ignored. apply() updates the
     * in-memory preferences at once and writes to disk in the background. A null ctx falls back to
     * App.appContext, as in each of the other preference helpers in this class.
     */
    public static void removeSharedPreferences(Context ctx, String... prefNames) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        for (String pref : prefNames) {
            edit.remove(pref);
        }

        edit.apply();  // should be asynchronous
    }

    public static void saveStringPreference(Context ctx, String key, String value) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();  // should be asynchronous (commit on the other side is synchronous)
    }

    public static void saveLongPreference(Context ctx, String key, long value) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.apply();  // should be asynchronous (commit on the other side is synchronous)
    }

    public static void saveIntPreference(Context ctx, String key, int value) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();  // should be asynchronous (commit on the other side is synchronous)
    }

    public static void saveBooleanPreference(Context ctx, String key, boolean value) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();  // should be asynchronous
    }

    public static String getStringPreference(Context ctx, String key, String defValue) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    /**
     * A missing key reads as 0; unlike the other getters, the caller cannot supply a default.
     */
    public static long getLongPreference(Context ctx, String key) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    public static int getIntPreference(Context ctx, String key, int defValue) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static boolean getBooleanPreference(Context ctx, String key, boolean defValue) {
        if (ctx == null)
            ctx = App.appContext.get();

        SharedPreferences prefs = ctx.getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Returns the orientation constant from Configuration, such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE, for the current resources.
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Joins args with by between neighbours, e.g. {"a","b","c"} with ", " gives "a, b, c". An
     * empty array returns null, not "", and a one-element array returns that element.
     */
    public static String joinStrings(String[] args, String by) {
        String joined = null;
        final int len = args.length;
        if (len > 0) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(args[0]);
            for (int i = 1; i < len; ++i)
                buffer.append(by).append(args[i]);
            joined = buffer.toString();
        }
        return joined;
    }

    /**
     * Generic form of joinStrings. Each element goes through StringBuilder.append(Object), so
     * toString() is used and a null element appears as "null". An empty array also returns null.
     */
    public static <T> String joinArray(final T[] args, final String by) {
        String joined = null;
        final int len = args.length;
        if (len > 0) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(args[0]);
            for (int i = 1; i < len; ++i)
                buffer.append(by).append(args[i]);
            joined = buffer.toString();
        }
        return joined;
    }

    /**
     * Length of the vector (x, y), truncated toward zero: (3, 4) gives 5, and (1, 1) gives 1
     * because the square root of 2 is about 1.414.
     */
    public static int euclideanDistance(int x, int y) {
        return (int) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * If pkgname is installed, launches it at once with bundle under the extra "passBundle" and
     * request code 302, and the prepared dialog is never shown; a missing launch target is
     * ignored. Otherwise, unless the activity is finishing, it shows the dialog with a button that
     * opens the store page through MarketLinkClickListener and a cancel button.
     */
    public static void promptLaunchOrInstall(final Activity context, final String pkgname,
                                             final String title, final String message,
                                             final String yesMessage, final Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        boolean isInstalled = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgname, 0);
            if (info != null) {
                isInstalled = true;
                String version = pm.getPackageInfo(pkgname, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            isInstalled = false;
        }

        if (isInstalled) {
            Intent launchIntent = pm.getLaunchIntentForPackage(pkgname);
            launchIntent.putExtra("passBundle", bundle);
            // Clears the flags PackageManager put on the launch intent, including
            // FLAG_ACTIVITY_NEW_TASK, so the started app runs as a result-returning child of this
            // activity.
            launchIntent.setFlags(0);
            try {
                context.startActivityForResult(launchIntent, 302);
            } catch (ActivityNotFoundException ex) {
            }
        } else {
            builder.setPositiveButton(yesMessage, new MarketLinkClickListener(pkgname, context));
            builder.setNeutralButton(R.string.cancel, new DismissClickListener());

            if (!context.isFinishing())
                builder.create().show();
        }
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void log() {
    }

    public static void logDebug() {
    }

    public static void logStream() {
    }

    public static void logVerbose() {
    }

    public static void logError() {
    }

    public static void planLog() {
    }

    public static void debugLog() {
    }

    public static void map() {
    }

    public static void trace() {
    }

    public static void mark() {
    }

    public static void d() {
    }

    public static void v() {
    }

    public static void onError() {
    }

    /**
     * Constant false, so any branch guarded by it never runs.
     */
    public static boolean isLegacyModeEnabled() {
        return false;
    }

}
