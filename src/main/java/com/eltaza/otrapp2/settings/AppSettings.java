/*
 * Holds the app's settings as one process-wide object whose public fields mirror two preference
 * stores: a named private file for profile data and the default preferences for everything else. A
 * caller gets the object with getInstance, which also records the Context, and then calls load to
 * copy stored values into the fields, replacing the initializer defaults. save writes back only
 * the profile subset to the named file. The static helpers resetDownloadFolder and saveCredentials
 * write straight to the default preferences and leave the instance fields unchanged, so a later
 * load is needed to see their values.
 */
package com.eltaza.otrapp2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import com.eltaza.otrapp2.http.OtrApiClient;

/**
 * Data container class for the contents of {@link android.content.SharedPreferences}.
 */
public class AppSettings {

    // Singleton instance
    private static volatile AppSettings instance = null;

    // Context used to open the preferences
    private WeakReference<Context> contextRef = null;

    // Profile settings
    public String userName = "";
    public String userPhoto = "";
    private String email = "";
    public String password = "";
    private boolean saveLogin = true;
    /**
     * Parsed from text by load and written with toEngineeringString by save, so a value such as
     * 12.50 round-trips as the string "12.50".
     */
    public BigDecimal points = new BigDecimal("0.00");
    public String status = "";
    public long until = 0;

    // File download settings
    public String downloadFolder =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr";
    private boolean downloadPathOnly = true;

    // File decode settings
    public String decodeFolder =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr";
    public boolean decoderPathOnly = true;
    private String decoderPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr";
    public boolean decoderOverwrite = true;
    public boolean decoderDeleteOriginal = true;
    public boolean decoderVerifyFirst = true;

    // List sort
    public boolean sortZeroStars = false;
    public boolean sortOneStars = false;
    public boolean sortTwoStars = false;
    public boolean sortThreeStars = false;
    public boolean sortFourStars = false;
    public boolean sortFiveStars = false;
    public boolean sortWishlist = true;

    // FTP share settings
    public String ftpShareHost = "";
    public String ftpSharePort = "21";
    public String ftpShareUsername = "";
    public String ftpSharePassword = "";
    public String ftpShareDirectory = "";

    // FTP settings
    public String ftpHost = "";
    public String ftpPort = "21";
    public String ftpUsername = "";
    public String ftpPassword = "";
    public String ftpDirectory = "";

    // Mode and orientation settings
    private boolean fastMode = false;
    public boolean radioPoVertical = true;
    private boolean radioPoHorizontal = false;
    private boolean reservedFlagA = false;
    public boolean radioLoVertical = false;
    private boolean radioLoHorizontal = true;
    private boolean reservedFlagB = true;

    // Notifications, network and accessibility
    public boolean wifiOnly = true;
    public boolean notifyEnabled = true;
    public boolean accessTextCaps = true;
    public boolean accessSf = true;
    public boolean accessTvPilot = true;
    public boolean notificationEpg = false;
    public boolean versionNotifyOnce = false;
    public boolean downloadReadyNotify = true;

    // Startup, polling and display
    public boolean showStartingTone = true;
    public boolean showStartingTts = true;
    public boolean showTopShow = true;
    public boolean wakelock = true;
    /**
     * Kept at 0 or at least 6 by load; see the clamp there.
     */
    public int nightUpdateFrequency = 6;
    public int recordingsPollMax = 50;
    public float textSize = 1f;





    /**
     * Private constructor, because of singleton instance
     */
    private AppSettings() {

    }

    /**
     * Returns and ensures existence of singleton instance of {@link AppSettings}
     *
     * @param context weak referenced
     * @return the singleton instance
     */
    @NonNull
    public static AppSettings getInstance(@NonNull Context context) {

        // The unlocked check keeps later calls from synchronizing, and the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {

            synchronized (AppSettings.class) {

                if (instance == null) {

                    instance = new AppSettings();
                }
            }
        }

        // Runs on every call, so load always reads through the Context from the most recent
        // getInstance call, whichever caller that was.
        instance.contextRef = new WeakReference<>(context);

        return instance;
    }

    /**
     * Loads and stores selected initial data from {@link android.content.SharedPreferences}
     *
     * @return this instance for chaining
     */
    public final AppSettings load() {

        // Load non-XML preference settings
        SharedPreferences userPrefs = contextRef.get()
                .getSharedPreferences("com.eltaza.otrapp.shared_prefs",
                        Context.MODE_PRIVATE);
        // The defaults passed to each get call match the field initializers, so a fresh install
        // gives the same values before and after load.
        userName = userPrefs.getString("name", "");
        userPhoto = userPrefs.getString("photo", "");
        saveLogin = userPrefs.getBoolean("save_login_pref", true);
        notifyEnabled = userPrefs.getBoolean("notifyPref", true);
        // new BigDecimal throws NumberFormatException if the stored text is not a number; an
        // absent key gives "0".
        points = new BigDecimal(userPrefs.getString("points_pref", "0"));
        status = userPrefs.getString("status_pref", "");
        until = userPrefs.getLong("until_pref", 0);

        // Load preference settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
        // Email and password come from the default preferences, not the profile file, because
        // saveCredentials writes them there.
        email = prefs.getString("otr_email", "");
        password = prefs.getString("otr_password", "");
        downloadFolder = prefs.getString("fileDownloadFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr");
        downloadPathOnly = prefs.getBoolean("downloadPathOnly", true);
        decodeFolder = prefs.getString("fileDecodeFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr");
        decoderPathOnly = prefs.getBoolean("decoderPathOnly", true);
        decoderPath = prefs.getString("decoderPath",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr");
        decoderOverwrite = prefs.getBoolean("decoderOverwrite", true);
        decoderDeleteOriginal = prefs.getBoolean("decoderDeleteOriginal", true);
        decoderVerifyFirst = prefs.getBoolean("decoderVerifyFirst", true);
        ftpHost = prefs.getString("ftpHost", "");
        ftpPort = prefs.getString("ftpPort", "21");
        ftpUsername = prefs.getString("ftpUsername", "");
        ftpPassword = prefs.getString("ftpPassword", "");
        ftpDirectory = prefs.getString("ftpDirectory", "");
        ftpShareHost = prefs.getString("ftpShareHost", "");
        ftpSharePort = prefs.getString("ftpSharePort", "21");
        ftpShareUsername = prefs.getString("ftpShareUsername", "");
        ftpSharePassword = prefs.getString("ftpSharePassword", "");
        ftpShareDirectory = prefs.getString("ftpShareDirectory", "");
        fastMode = prefs.getBoolean("fast_mode", false);
        radioPoVertical = prefs.getBoolean("radio_po_vertical", true);
        radioPoHorizontal = prefs.getBoolean("radio_po_horizontal", false);
        radioLoVertical = prefs.getBoolean("radio_lo_vertical", false);
        radioLoHorizontal = prefs.getBoolean("radio_lo_horizontal", true);
        wifiOnly = prefs.getBoolean("wifi_only", true);
        sortZeroStars = prefs.getBoolean("sort_zero_stars", true);
        sortOneStars = prefs.getBoolean("sort_one_stars", true);
        sortTwoStars = prefs.getBoolean("sort_two_stars", true);
        sortThreeStars = prefs.getBoolean("sort_three_stars", true);
        sortFourStars = prefs.getBoolean("sort_four_stars", true);
        sortFiveStars = prefs.getBoolean("sort_five_stars", true);
        sortWishlist = prefs.getBoolean("sort_wishlist", true);
        accessTextCaps = prefs.getBoolean("access_text_caps", true);
        accessSf = prefs.getBoolean("access_sf", true);
        accessTvPilot = prefs.getBoolean("access_tv_pilot", true);
        notificationEpg = prefs.getBoolean("notification_epg", false);
        versionNotifyOnce = prefs.getBoolean("version_notify_once", false);
        downloadReadyNotify = prefs.getBoolean("download_ready_notify", true);
        showStartingTone = prefs.getBoolean("show_starting_tone", true);
        showStartingTts = prefs.getBoolean("show_starting_tts", true);
        showTopShow = prefs.getBoolean("show_top_show", true);
        wakelock = prefs.getBoolean("wakelock", true);
        // The setting is stored as a string, so it is parsed here; text that is not an integer
        // makes parseInt throw and load stops partway.
        int frequency = Integer.parseInt(prefs.getString("night_update_frequency", "6"));
        // Values from 1 to 5 are raised to 6
        nightUpdateFrequency = frequency > 0 && frequency < 6 ? 6 : frequency;
        recordingsPollMax = Integer.parseInt(prefs.getString("recordings_poll_max", "50"));
        // The float is parsed from a string key, with "1.0" as the default scale.
        textSize = Float.parseFloat(prefs.getString("textsize", "1.0"));

        return this;
    }

    /**
     * Writes the current download folder back to {@link android.content.SharedPreferences}.
     *
     * @param context needed to open preferences
     */
    public static void resetDownloadFolder(@NonNull Context context) {

        // Reads from preferences rather than the instance field, so the field is not what gets
        // written.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String downloadFolder = preferences.getString("fileDownloadFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr");
        // Writing back the value just read changes nothing when the key exists; when it is absent,
        // the external storage path plus "/otr" gets stored explicitly.
        editor.putString("fileDownloadFolder", downloadFolder);
        editor.apply();
    }

    /**
     * Saves new email (without spaces) and password of current active profile
     *
     * @param context for {@link android.preference.PreferenceManager} access
     */
    public static void saveCredentials(@NonNull Context context,
                                       @NonNull String email,
                                       @NonNull String password) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("otr_email", email.replaceAll(" ", ""))
                .putString("otr_password", password);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values when it returns.
        editor.apply();
        // the session of the old credentials (or of a logout's empty ones) is not kept
        OtrApiClient.resetSession();
    }

    /**
     * Saves current profile data to {@link android.content.SharedPreferences}.
     *
     * @param context needed to open shared prefs
     */
    public final void save(@NonNull Context context) {

        // Writes only the profile fields; email and password are not in this file and are saved
        // through saveCredentials.
        SharedPreferences userPrefs =
                context.getSharedPreferences("com.eltaza.otrapp.shared_prefs",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("name", userName).putString("photo", userPhoto)
                .putBoolean("save_login_pref", saveLogin).putBoolean("notifyPref", notifyEnabled)
                .putString("points_pref", this.points.toEngineeringString())
                .putString("status_pref", status).putLong("until_pref", until);
        editor.apply();
        editor.apply();
    }

    public final String getEmail() {
        // Strips spaces again on each read and maps null to an empty string, so callers always get
        // a non-null value.
        return email != null ? email.replaceAll(" ", "") : "";
    }
}
