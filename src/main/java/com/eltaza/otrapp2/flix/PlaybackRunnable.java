package com.eltaza.otrapp2.flix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.crashlytics.android.answers.ContentViewEvent;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.ShakeDetector;


/**
 * Runs on the main thread with the raw playback response. It records the following episode, then
 * either shows an error or, on "OK", marks the episode downloaded, logs analytics and starts
 * playback.
 */
final class PlaybackRunnable implements Runnable {
    final FlixManager flixManager;
    final Episode episode;
    final String raw;

    PlaybackRunnable(FlixManager flixManager, Episode episode, String raw) {
        this.flixManager = flixManager;
        this.episode = episode;
        this.raw = raw;
    }

    @Override
    public final void run() {
        FlixManager manager = FlixManager.getInstance(flixManager.contextRef.get());
        final Series series = episode.series;
        final Season season = episode.season;
        // The url was already decoded while parsing.
        if (episode.url == null) {
            return;
        }
        Uri uri = Uri.parse(episode.url);
        final AppSettings settings = AppSettings.getInstance(flixManager.contextRef.get());


        // Find the next episode of the series
        Episode nextEpisode = null;

        // If it has a season
        if (episode.season != null) {
            // If it's the last episode
            if (episode.episodeNumber == episode.season.episodeCount) {
                // Look for the following season
                for (Season s : episode.series.seasons) {
                    // Example: episode 10 of season 2 with episodeCount 10 looks for episode 1 of
                    // season 3, while episode 4 of season 2 looks for episode 5 of season 2.
                    if (s.seasonNumber == episode.season.seasonNumber+1) {
                        // Loop through all episode in that season
                        for (Episode e : s.episodes) {
                            if (e.episodeNumber == 1) {
                                nextEpisode = e;
                                break;
                            }
                        }

                        // The following season has no first episode
                        if (nextEpisode == null) {
                            new StringBuilder("E::This should not happen. No first episode found in season ")
                                    .append(s.seasonNumber).append(" of ")
                                    .append(episode.series.name);
                            AppUtils.onPause();
                        }

                        break;
                    }
                }

                // No following season or no first episode in it, e.g. a finale
                if (nextEpisode == null) {
                    AppUtils.onPause();
                }
            } else {
                // Check set it if it fulfills the requirements
                for (Episode e : episode.season.episodes) {
                    if (e.episodeNumber == episode.episodeNumber+1) {
                        nextEpisode = e;
                        break;
                    }
                }

                // This should really not happen either if the episodeCount was set correctly
                if (nextEpisode == null) {
                    new StringBuilder("E::This should not happen. Mismatch between episode count and number. count=")
                            .append(episode.season.episodeCount).append(" number=")
                            .append(episode.episodeNumber);
                    AppUtils.onPause();
                }
            }
        } else {
            AppUtils.onPause();
        }

        // If we found it, log it
        if (nextEpisode != null) {
            new StringBuilder("V::Next episode of ").append(episode.episodeCode()).append(" is ")
                    .append(nextEpisode.episodeCode()).append(".");
        }
        // nextEpisode is written even when it is null, which clears the one from an earlier
        // request.
        AppUtils.onPause();

        // Remember it so it can be played next
        manager.nextEpisode = nextEpisode;

        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager cm = App.getCastManager(flixManager.contextRef.get());


        // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
        // Verify that the result is not an error message immediately                              */
        // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

        AppUtils.onPause();

        // No result at all indicates a network issue
        if (TextUtils.isEmpty(raw)) {
            // Notify the user of the error
            AppUtils.postMessageTimed(flixManager.contextRef.get(), R.string.ccl_error, Snackbar.LENGTH_LONG);
            return;
        }


        AppUtils.onPause();

        // Look up a known download error message for the result
        String resultError = null;
        // The whole response must equal a downloadErrors key; a partial match is not looked up.
        if (manager.downloadErrors.containsKey(raw)) {
            resultError = manager.downloadErrors.get(raw);
        }

        // Show the error message if the result is a known download error
        if (resultError != null) {
            flixManager.contextRef.get();
            AppUtils.postMessageWithDuration(resultError, Snackbar.LENGTH_LONG);
            // Any response that is not empty, not a known error and not exactly "OK" ends silently
            // after this check.
            return;
        }


        // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
        // Success, as it was not a download error, it's fine to proceed with playing it           */
        // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

        // Okay was OK?
        if ("OK".equals(raw)) {
            // Remember the episode as downloaded
            flixManager.prefs.edit()
                    .putBoolean(series.name + "-" + episode.episodeCode(), true).apply();

            // Mark this episode as downloaded
            episode.downloaded = true;

            // Generate some data for the Analytics purchase
            String ei = AppUtils.md5Hex(settings.getEmail() + episode.title + episode.episodeCode());
            // ei, the MD5 of email, title and episode code, is the transaction id for both Google
            // Analytics and Firebase, so playing the same episode again reuses it.
            Analytics analytics = Analytics.getInstance(flixManager.contextRef.get());
            // The price is the "costs" value divided by 100; for example, 150 becomes 1.5. The
            // same figure goes to both purchase trackers.
            com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
                    .setId(String.valueOf(episode.episodeCode()))
                    .setName(episode.title)
                    .setCategory(series.title)
                    .setVariant("Flix")
                    .setPrice(episode.quality / 100d);

            com.google.android.gms.analytics.ecommerce.ProductAction action = new com.google.android.gms.analytics.ecommerce.ProductAction("purchase")
                    .setTransactionId(ei)
                    .setTransactionAffiliation("Example Media")
                    .setTransactionRevenue(episode.quality / 100d);

            HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product);
            hitBuilder.setProductAction(action);
            ContentViewEvent content = new ContentViewEvent()
                    .putContentName(episode.title)
                    .putContentType(series.title)
                    .putContentId(String.valueOf(episode.episodeCode()));

            // Analytics trackers: Google Analytics, Answers and Firebase
            analytics.tracker.send(hitBuilder
                    .build());
            analytics.answers.logContentView(content);
            Bundle payload = new Bundle();
            payload.putString("content", episode.title);
            payload.putString("content_type", "Flix");
            payload.putString("item_id", String.valueOf(episode.episodeCode()));
            payload.putString("item_name", episode.title);
            payload.putString("item_category", "Flix");
            payload.putString("price", String.valueOf(episode.quality / 100d));
            payload.putString("transaction_id", ei);
            analytics.firebase.logEvent("ecommerce_purchase", payload);

            // Launch automatically if Chromecasting casting is connected
            if (cm != null && cm.isConnected()) {
                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                        .setCategory("Download Method").setAction("Chromecast").setNewSession().build());
                ShakeDetector.castEpisode(flixManager.contextRef.get(), uri.toString(), series, season, episode);
            } else {
                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                        .setCategory("Download Method").setAction("Stream").setNewSession().build());

                // Create and launch the intent for external playback
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // The context is the application's, which starts an activity only in a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    flixManager.contextRef.get().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app plays this link.
                }
            }
        }
    }
}
