package com.eltaza.otrapp2;

import android.content.Context;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.settings.AppSettings;

import org.joda.time.DateTime;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the show screens: accounts on the stand-in service and the guide of a station
 * loaded into the app's EPG database (on a worker thread, as the app does).
 */
final class Shows {

    /** Saves the credentials and drops the old session. */
    static void logIn(Context context, String email, String password) {
        AppSettings.saveCredentials(context, email, password);
        OtrApiClient.resetSession();
    }

    /** Signs up a new account (no points, not premium) and logs in with it. */
    static String signUpAndLogIn(Context context) {
        String email = "show." + System.nanoTime() + "@example.org";
        Matcher m = Pattern.compile("<PASSWORD>(.*?)</PASSWORD>").matcher(OtrApiClient.getInstance(context).signUp(email));
        if (!m.find()) throw new IllegalStateException("sign-up failed");
        logIn(context, email, m.group(1));
        return email;
    }

    /** Records the show on the service and waits until the request has finished. */
    static void record(Context context, long epgId) throws Exception {
        boolean[] done = {false};
        OtrApiClient.getInstance(context).scheduleRecordings(new ProgressAdapter() {
            @Override
            public void onFinishedUi() {
                done[0] = true;
            }
        }, new Long[]{epgId});
        StandIn.waitFor(() -> done[0]);
    }

    /** Whether the service lists the show among the account's recordings. */
    static boolean onService(Context context, long epgId) {
        for (DownloadItem item : OtrApiClient.getInstance(context).parseRecordingList()) if (item.epgId == epgId) return true;
        return false;
    }

    /** The station's shows of the day (from the service, stored in the EPG table). */
    static List<EpgEntry> guide(Context context, String station, DateTime day) throws InterruptedException {
        Thread fetch = new Thread(() -> EpgDatabase.fetchEpg(context, null, day, false, station));
        fetch.start();
        fetch.join();
        return EpgDatabase.getDayPrograms(context, station, day);
    }

    /** A show of yesterday (past, ready on the service) or of tomorrow (future) on the station. */
    static EpgEntry show(Context context, String station, int dayOffset, int index) throws InterruptedException {
        return guide(context, station, DateTime.now(App.timeZone).plusDays(dayOffset)).get(index);
    }
}
