/*
 * Checks which premium plans are on offer and books one. A loader thread fetches the plans. The
 * user picks one in a dialog. A second thread books the plan and reads the expiry from the
 * response. If the expiry lies in the future, the main thread reloads the account, stores the new
 * points, status and paid-until values in the settings, and posts the result on the EventBus.
 * Analytics records each offered plan, the chosen plan and each purchase that succeeds.
 */
package com.eltaza.otrapp2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.holder.ModelGroupPair;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.PremiumPlansLoader;
import com.eltaza.otrapp2.http.callback.ChannelListAdapter;
import com.eltaza.otrapp2.http.callback.MessageCallbackAdapter;
import com.eltaza.otrapp2.pojo.ScoreEntry;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.settings.AppSettings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Premium-Status prüfen
 */
public final class PremiumChecker {

    /**
     * Premium-Status ermitteln
     *
     * @param context Context
     */
    @AnyThread
    public static void checkPremium(@Nullable final Activity context) {
        // Without an Activity there is no way to show a dialog, so nothing is loaded.
        if (context == null) {
            return;
        }
        OtrApiClient client = OtrApiClient.getInstance(context);

        ChannelListAdapter channelListAdapter = new ChannelListAdapter() {
            @Override
            public void handleChannels(@NonNull final List<ScoreEntry> entries) {
                // Each offered plan is tracked as viewed, with a transaction id made of the user
                // and the current time in milliseconds.
                for (final ScoreEntry paidEntry : entries) {
                    String transaction = paidEntry.user + "-" + System.currentTimeMillis();
                    Analytics.getInstance(context).trackContentView(paidEntry, transaction);
                }
                // If no plans come back, no dialog is shown and nothing else happens.
                if (entries.size() > 0) {
                    // Anzeige der Auswahl eines Premium-Kontos
                    String[] items = new String[entries.size()];
                    for (int i = 0; i < items.length; i++) {
                        // Each item shows the plan's reason followed by its points labelled as
                        // cents: a reason "Monat" with 500 points shows as "Monat (500 Cent)".
                        items[i] = entries.get(i).reason + " (" + entries.get(i).points + " Cent)";
                    }
                    // A dialog cannot be shown for an Activity that is finishing, so the offer is
                    // dropped in that case.
                    if (context != null && !context.isFinishing()) {
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // which is the index of the tapped item. The items were built in
                                // list order, so it picks the matching entry.
                                final ScoreEntry selectedEntry = entries.get(which);
                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                                        .setCategory("Functions").setAction("Premium [" + selectedEntry.user + "]").setNewSession().build());
                                // The booking runs off the UI thread because updatePremiumPlan
                                // returns its response directly.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context == null) {
                                            return;
                                        }
                                        android.os.Process.setThreadPriority(9);
                                        // Premium buchen (die Antwort enthält den VALID_UNTIL-Wert)
                                        String result = OtrApiClient.getInstance(context).updatePremiumPlan(selectedEntry);
                                        // Fehlermeldung
                                        Pattern errorPattern = Pattern.compile("<ERRORMESSAGE>(.+?)</ERRORMESSAGE>", Pattern.CASE_INSENSITIVE);
                                        Matcher errorMatcher = errorPattern.matcher(result);
                                        Pattern premiumPattern = Pattern.compile("<VALID_UNTIL>(.+?)</VALID_UNTIL>", Pattern.CASE_INSENSITIVE);
                                        Matcher premiumMatcher = premiumPattern.matcher(result);
                                        AppUtils.logDebug();
                                        // Only the first VALID_UNTIL tag counts, with the tag name
                                        // matched ignoring case. Without the tag the service's
                                        // error message is shown.
                                        if (premiumMatcher.find()) {
                                            // VALID_UNTIL holds seconds, which are multiplied into
                                            // milliseconds for DateTime: a value of 60 becomes
                                            // 60000.
                                            long untilTimestamp = Long.parseLong(premiumMatcher.group(1)) * 1000;
                                            // Ablaufzeitpunkt datumsm&auml;&szlig;ig korrekt?
                                            DateTime until = new DateTime(untilTimestamp);
                                            // If the expiry is not in the future, nothing is
                                            // tracked, the account is not reloaded and no message
                                            // is shown.
                                            if (until.isAfterNow()) {
                                                String transaction = selectedEntry.user + "-" + System.currentTimeMillis();
                                                Analytics.getInstance(context).trackPurchase(selectedEntry, transaction);
                                                // alles okay! -> Benutzerdaten neu laden
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                // The account reload and the dialog handling are
                                                // moved to the main looper.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (context != null) {
                                                            // Einstellungen holen
                                                            final AppSettings settings = AppSettings.getInstance(context).load();
                                                            try {
                                                                OtrApiClient client = OtrApiClient.getInstance(context);
                                                                // The account is looked up by the e-mail address
                                                                // stored in the settings, and the answer arrives in
                                                                // onMessage.
                                                                client.loadUserInfo(settings.getEmail(), new MessageCallbackAdapter() {
                                                                    @Override
                                                                    public void onMessage(@NonNull final UserAccount user) {
                                                                        // Einstellungen aktualisieren
                                                                        settings.points = user.points;
                                                                        settings.status = user.status;
                                                                        settings.until = user.paidUntil;
                                                                        new StringBuilder("user=").append(user);
                                                                        AppUtils.logDebug();
                                                                        // The ModelGroupPair event goes out only when the
                                                                        // reloaded account reports premium. Otherwise a
                                                                        // premium_error message is shown.
                                                                        if (user.isPremium()) {
                                                                            new StringBuilder("user isPremium=").append(user.isPremium());
                                                                            AppUtils.logDebug();
                                                                            EventBus.getDefault().post(new ModelGroupPair(user,
                                                                                    selectedEntry));
                                                                        } else {
                                                                            AppUtils.postMessageTimed(context, R.string.premium_error, 0);
                                                                        }
                                                                        // The settings are saved whether or not the account
                                                                        // turned out to be premium, so the new points,
                                                                        // status and paid-until values are always stored.
                                                                        settings.save(context);
                                                                    }
                                                                });
                                                            } catch (Exception ignored) {
                                                            }
                                                            // The dialog is closed as soon as the reload has
                                                            // been requested, without waiting for onMessage. It
                                                            // is also closed if the request throws, because that
                                                            // exception is swallowed.
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        } else if (errorMatcher.find()) {
                                            // When the response has no VALID_UNTIL tag, the first
                                            // ERRORMESSAGE text is shown. If neither tag is
                                            // present, nothing is shown.
                                            AppUtils.postMessage(errorMatcher.group(1));
                                        }
                                    }
                                }).start();
                            }
                        });
                        b.create().show();
                    }
                }
            }
        };
        PremiumPlansLoader task = new PremiumPlansLoader(client, channelListAdapter);
        // Plan loading runs on its own thread, so this method can be called from any thread, as
        // the AnyThread annotation declares.
        new Thread(task).start();
    }
}
