/*
 * Decides where the user goes when the app is launched. onCreate ensures background jobs are
 * scheduled, fetches remote config and stores the launch intent's action. It also starts an update
 * check that may post a notification. It then opens login when email, password or the seen-login
 * flag is missing, and otherwise calls checkFirstRun. checkFirstRun downloads and stores the
 * station list on a first run or when no station is enabled, then opens the station manager, or
 * else opens login or the main screen. onActivityResult continues that flow from request and
 * result codes, and snack events arrive through EventBus only while the activity is resumed.
 */
package com.eltaza.otrapp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.ApiCallTask;
import com.eltaza.otrapp2.http.callback.JobListAdapter;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.pojo.UpdateInfo;
import com.eltaza.otrapp2.services.jobs.JobScheduler;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.onStart();
        SharedPreferences sp = getSharedPreferences("com.eltaza.otr.global", Context.MODE_PRIVATE);
        Map<String, ?> globals = sp.getAll();
        AppUtils.onPause();
        for (Map.Entry<String, ?> entry : globals.entrySet()) {
            // Keys look like "JOB.RUNS.<name>". The prefix is 9 characters, so substring(9) turns
            // "JOB.RUNS.EpgCheck" into "EpgCheck".
            if (entry.getKey().startsWith("JOB.RUNS.")) {
                StringBuilder sb = new StringBuilder().append("I::").append(entry.getKey().substring(9)).append(" has ").append(entry.getValue()).append(" runs.");
                AppUtils.onPause();
            }
        }
        JobScheduler.ensureScheduled();
        final FirebaseRemoteConfig fbConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        AppUtils.isLegacyModeEnabled();
        remoteConfigSettings.setDeveloperModeEnabled(false);
        FirebaseRemoteConfigSettings configSettings = remoteConfigSettings.build();
        fbConfig.setConfigSettings(configSettings);
        fbConfig.getInfo();

        // 3 hours is 10,800 seconds: a fetch within that time of the last successful one uses
        // cached values instead of calling the server.
        long cacheExpiration = TimeUnit.HOURS.toSeconds(3);
        AppUtils.isLegacyModeEnabled();
        // The listener is tied to this activity, so it is dropped when the activity stops. Fetched
        // values take effect only through activateFetched on success, and a failure keeps the
        // previously active config.
        fbConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    AppUtils.onPause();
                    fbConfig.activateFetched();
                } else {
                    AppUtils.onPause();
                }
            }
        });
        // Runs before setContentView, so the layout is inflated after the forced language is
        // applied.
        AppUtils.applyForcedLanguage(this);
        AppUtils.saveStringPreference(this, "ENTRY_ACTION", getIntent().getAction());
        setContentView(R.layout.activity_launcher);

        final AppSettings appSettings = AppSettings.getInstance(this).load();

        // Read before the update check saves a new value, so the callback compares against the
        // version seen on the previous check.
        final int testvc = AppUtils.getIntPreference(this, "version.last.checked", 230);

        AppUtils.cleanUpdateDownload(this);
        AppUtils.checkForUpdate(this, new AppUtils.UpdateCheckCallback() {
            @Override
            public void onUpdateChecked(@Nullable UpdateInfo updateInfo) {
                StringBuilder sb = new StringBuilder().append("V::Api.UpdateData=").append(updateInfo);
                AppUtils.onStart();
                if (updateInfo != null && updateInfo.updateAvailable) {
                    AppUtils.saveIntPreference(LauncherActivity.this, "version.last.checked", updateInfo.versionCode);
                    // The condition reduces to "new version code or versionNotifyOnce is off".
                    // Example: the last checked version is 230 and the server offers 231, so the
                    // user is notified. On the next launch the stored value is 231, so the
                    // notification repeats only if versionNotifyOnce is false.
                    if (updateInfo.versionCode != testvc || (updateInfo.versionCode == testvc && !appSettings.versionNotifyOnce)) {
                        NotificationHelper nh = NotificationHelper.getInstance(LauncherActivity.this);
                        nh.showUpdateNotification(updateInfo);
                    }
                }
            }
        });
        final boolean hasEmail = !TextUtils.isEmpty(appSettings.getEmail());
        final boolean hasPassword = !TextUtils.isEmpty(appSettings.password);


        // With both present the flag is already true below, so login opens exactly when the email
        // or the password is empty.
        if (hasEmail && hasPassword) {
            AppUtils.saveBooleanPreference(this, "seen.login.activity", true);
        }

        if (!AppUtils.getBooleanPreference(this, "seen.login.activity", false) || !hasEmail || !hasPassword) {
            StringBuilder sb = new StringBuilder().append("seen.login.activity == false ")
                    .append("|| hasEmail=").append(hasEmail).append(" ").append("hasPassword=").append(hasPassword);
            AppUtils.onStart();
            openLoginActivity();
        } else {
            checkFirstRun();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull TextIconSpec tis) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // An icon is drawn by covering one leading space with an ImageSpan; iconRes of zero or
        // below shows text only. tis.duration is the Snackbar duration.
        if (tis.iconRes > 0) {
            ssb.append(" ");
            ssb.setSpan(new ImageSpan(this, tis.iconRes), ssb.length() - 1, ssb.length(), 0);
        }
        ssb.append(tis.text);
        // Requires a view with id rootView in the launcher layout to anchor the Snackbar.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rootView), ssb, tis.duration);
        snackbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if a subscriber registers twice, hence the check; registering only while
        // resumed keeps snack events off a paused screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.onStart();
    }

    private void checkFirstRun() {
        AppUtils.onStart();
        int stationCount = 0;
        try {
            // A database error leaves the count at 0, which is treated the same as a first run.
            stationCount = StationTable.countEnabled(this);
        } catch (SQLiteException sq) {
            // nop
        }
        if (AppUtils.getBooleanPreference(this, "FIRST_RUN3", true) || stationCount == 0) {
            // The flag is cleared before the download starts, so a failed download is retried only
            // while no station is enabled.
            AppUtils.saveBooleanPreference(this, "FIRST_RUN3", false);
            final OtrApiClient apiClient = OtrApiClient.getInstance(this);
            JobListAdapter adapter = new JobListAdapter() {
                @Override
                public void handleJobs(@NonNull List<Station> stations) {
                    if (stations.size() == 0) {
                        finish();
                    } else {
                        int i = 0;
                        for (Station station : stations) {
                            i += 1;
                            station.sortOrder = i;
                            station.position = i;
                            if (i <= 20) {
                                station.enabled = true;
                            } else {
                                station.enabled = false;
                            }
                        }
                        StationTable.saveStations(LauncherActivity.this, stations.toArray(new Station[stations.size()]));
                        StationTable.updateStations(LauncherActivity.this, stations.toArray(new Station[stations.size()]));
                        Intent intent = new Intent(LauncherActivity.this, StationManagerActivity2.class);
                        // Uses request code 100, the same as login, so the station manager's
                        // result goes through the login branch of onActivityResult.
                        startActivityForResult(intent, 100);
                    }

                }

                @Override
                public void onProgressUi(int statusCode) {
                    // Shows the failing status code in a long Snackbar message instead of moving
                    // on.
                    String oops = getString(R.string.oops_x, String.valueOf(statusCode));
                    AppUtils.postMessageTimed(oops, Snackbar.LENGTH_LONG);
                }
            };
            // The API call runs on a plain background thread, and the adapter above receives the
            // result.
            Thread th = new Thread(new ApiCallTask(apiClient, adapter));
            th.start();
        } else {
            if (!AppUtils.getBooleanPreference(this, "seen.login.activity", false)) {
                AppUtils.onStart();
                openLoginActivity();
            } else {
                AppUtils.onStart();
                openMainActivity();
            }
        }
    }

    private void openMainActivity() {
        AppUtils.onStart();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finish, removes the launcher from the back stack
        // once the main screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 50);
        finish();
    }

    /**
     * Set once login or station setup returns 100 or 102. It lives only in this instance and is
     * not saved across recreation.
     */
    private boolean loginCompleted = false;

    private void openLoginActivity() {
        AppUtils.onStart();
        // After a completed login, a later route to login goes straight to the main screen
        // instead.
        if (loginCompleted) {
            openMainActivity();
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        StringBuilder sb = new StringBuilder().append("LAUNCHER onActivityResult requestCode=").append(requestCode).append(" resultCode=").append(resultCode);
        AppUtils.onStart();
        // Request 100 covers both LoginActivity and StationManagerActivity2. Results 100 and 102
        // mark login complete and rerun checkFirstRun, which then opens the main screen once
        // stations are enabled. Any other result goes on only if the seen flag or both credentials
        // exist: 50 finishes and anything else opens the main screen. If neither exists, login is
        // shown again.
        if (requestCode == 100) {
            AppUtils.onStart();
            AppSettings settings = AppSettings.getInstance(this).load();
            boolean hasEmail = !TextUtils.isEmpty(settings.getEmail());
            boolean hasPassword = !TextUtils.isEmpty(settings.password);
            sb = new StringBuilder().append("hasEmail=").append(hasEmail).append(" hasPassword=").append(hasPassword);
            AppUtils.onStart();
            if (
                    resultCode == 100 ||
                            resultCode == 102 ||
                            AppUtils.getBooleanPreference(this, "seen.login.activity", false) ||
                            (hasEmail && hasPassword)
            ) {
                if (
                        resultCode == 100 ||
                                resultCode == 102
                        ) {
                    loginCompleted = true;
                    checkFirstRun();
                } else if (resultCode == 50) {
                    finish();
                } else {
                    openMainActivity();
                }
            } else {
                AppUtils.onStart();
                openLoginActivity();
                AppUtils.onStart();
            }
        } else if (requestCode == 101) {
            // For request 101, result 50 finishes and 102 behaves like a completed login; any
            // other result leaves the activity as it is.
            AppUtils.onStart();
            if (resultCode == 50) {
                finish();
            } else if (resultCode == 102) {
                loginCompleted = true;
                checkFirstRun();
            }
        } else if (requestCode == 50) {
            AppUtils.onStart();
            finish();
        }
    }
}
