/*
 * Combines Chromecast playback helpers with an accelerometer listener, and the two share
 * FlixManager's refreshing flag. A shake sets that flag and plays a short sound, but only when the
 * autoplay preference is on and FlixManager has a next episode. The flag then blocks further
 * triggers until castRecording or castEpisode clears it. Each static helper builds a buffered
 * video/mp4 MediaInfo with title, subtitle and images, then opens the cast controller activity.
 * Each stops early when the uri is empty or no cast manager is available.
 */
package com.eltaza.otrapp2.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.flix.Episode;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.flix.Season;
import com.eltaza.otrapp2.flix.Series;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Allows gesture-sensing with the phones accelerometer to trigger
 * various interactions.
 */
public final class ShakeDetector implements SensorEventListener {

    /**
     * Filled lazily from App.appContext on the first sensor event, and again whenever the referent
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * A running total of magnitude changes that decays by 10% per event. A value above 0.5 counts
     * as a shake.
     */
    private float shakeLevel;
    private float magnitude;
    /**
     * The magnitude from the event before, needed to compute each event's change.
     */
    private float previousMagnitude;

    public static void castRecording(@NonNull final Context context, @NonNull final String uri, @NonNull final EpgEntry entry) {

        // The flags are reset before the uri check, so even an empty uri re-arms shake detection.
        FlixManager.getInstance(context).refreshing = false;
        FlixManager.getInstance(context).nextEpisode = null;

        if (TextUtils.isEmpty(uri)) return;
        AppUtils.onResume();

        MediaInfo.Builder builder = new MediaInfo.Builder(uri);
        {
            builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
            // A null genre is replaced in the caller's entry itself: genre, title and a new
            // station all take the platform's unknown name.
            if (entry.genre == null) {

                String station = context.getString(android.R.string.unknownName);
                entry.genre = station;
                entry.title = station;

                Station unknown = new Station();
                {
                    unknown.setTitle(station);
                }
                entry.setStation(unknown);
            }

            // For example, a recording from 20:00 to 21:30 gives 5,400,000 ms. An end before the
            // begin is clamped to 0.
            long duration = entry.end.getMillis() - entry.begin.getMillis();
            if (duration < 0) duration = 0;

            // genre is non-null here because of the fill-in above. Any genre containing "Film" is
            // cast as a movie.
            MediaMetadata metadata = new MediaMetadata(entry.genre.contains("Film")
                                                        ? MediaMetadata.MEDIA_TYPE_MOVIE
                                                        : MediaMetadata.MEDIA_TYPE_TV_SHOW);
            {
                new StringBuilder("Meta Title: ").append(entry.title);
                AppUtils.onResume();
                if (!TextUtils.isEmpty(entry.title)) metadata.putString(MediaMetadata.KEY_TITLE, entry.title);

                new StringBuilder("Meta Genre: ").append(entry.genre);
                AppUtils.onResume();
                if (entry.genre != null) metadata.putString(MediaMetadata.KEY_SUBTITLE, entry.genre);

                new StringBuilder("Meta Station: ").append(entry.station);
                AppUtils.onResume();
                if (!TextUtils.isEmpty(entry.stationName)) metadata.putString(MediaMetadata.KEY_STUDIO, entry.stationName);

                new StringBuilder("Meta SS: ").append(entry.screenshot);
                AppUtils.onResume();
                if (!TextUtils.isEmpty(entry.screenshot))
                    metadata.addImage(new WebImage(Uri.parse(entry.screenshot), 320, 240));

                new StringBuilder("Meta SSHQ: ").append(entry.screenshotHQ);
                AppUtils.onResume();
                // Two images are offered, one at 320×240 and one at 720×405. Without an HQ
                // screenshot, the normal screenshot also serves as the large image.
                if (!TextUtils.isEmpty(entry.screenshotHQ))
                    metadata.addImage(new WebImage(Uri.parse(entry.screenshotHQ), 720, 405));
                else if (!TextUtils.isEmpty(entry.screenshot))
                    metadata.addImage(new WebImage(Uri.parse(entry.screenshot), 720, 405));
            }

            builder.setMetadata(metadata);
            AppUtils.onResume();
            builder.setStreamDuration(duration);
            builder.setContentType("video/mp4");
        }

        final VideoCastManager cast =  App.getCastManager(context);
        // Without a cast manager, the built MediaInfo is dropped.
        if (cast == null) return;

        // Only IllegalArgumentException is caught and printed. Other exceptions reach the caller.
        try {

            cast.startVideoCastControllerActivity(context, builder.build(), 0, true); /// builds a MediaInfo from data

        } catch (IllegalArgumentException ex) {

            new StringBuilder("E::").append(ex.toString());
            AppUtils.onResume();
            ex.printStackTrace();
        }

    } //-- castRecording() --//

    /**
     * Unlike castRecording, this resets only the refreshing flag and leaves nextEpisode as it is.
     */
    public static void castEpisode(@NonNull final Context context,
                                   @NonNull final String uri,
                                   @NonNull final Series series,
                                   @NonNull final Season season,
                                   @NonNull final Episode episode) {

        FlixManager.getInstance(context).refreshing = false;
        if (TextUtils.isEmpty(uri)) return;

        MediaInfo.Builder muBuilder = new MediaInfo.Builder(uri);
        {
            muBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

            // A null series title falls back to a TV show.
            MediaMetadata metadata = new MediaMetadata(series.title != null && series.title.contains("Film")
                                            ? MediaMetadata.MEDIA_TYPE_MOVIE
                                            : MediaMetadata.MEDIA_TYPE_TV_SHOW);
            {
                if (episode.title != null)
                metadata.putString(MediaMetadata.KEY_TITLE, series.name + " · " + episode.title);

                // For example, season 2, episode 5 of "Drama" gives the subtitle "S2E5 · Drama".
                if (series.title != null)
                metadata.putString(MediaMetadata.KEY_SUBTITLE, "S" + season.seasonNumber + "E" + episode.episodeNumber + " · " + series.title);

                // The same imageKey URL is offered at both image sizes.
                if (!TextUtils.isEmpty(episode.imageKey()))
                metadata.addImage(new WebImage(Uri.parse(episode.imageKey()), 320, 240));

                if (!TextUtils.isEmpty(episode.imageKey()))
                metadata.addImage(new WebImage(Uri.parse(episode.imageKey()), 720, 405));
            }
            muBuilder.setMetadata(metadata);
            muBuilder.setContentType("video/mp4");
        }

        final MediaInfo mediaUnit = muBuilder.build();
        final VideoCastManager cast = App.getCastManager(context);
        if (cast == null) return;

        try {

            cast.startVideoCastControllerActivity(context, mediaUnit, 0, true);

        } catch (IllegalArgumentException ex) {

            new StringBuilder("E::").append(ex.toString());
            AppUtils.onResume();
            ex.printStackTrace();
        }

    } //-- castEpisode() --//

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // ignore
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {

        if (contextRef == null || contextRef.get() == null) {
            contextRef = new WeakReference<>(App.appContext.get());
        }

        // Only accelerometer events count. The context is set up first because the preference read
        // below needs it.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        // A missing preference counts as on.
        if (!AppUtils.getBooleanPreference(contextRef.get(), "autoplay", true)) return;

        //noinspection SuspiciousNameCombination
        final float[] values = event.values.clone();
        float
                x = values[0],
                y = values[1],
                z = values[2];

        previousMagnitude = magnitude;
        // This is the vector length of the acceleration. A phone at rest reads about 9.8 from
        // gravity, so holding it steady gives a delta near 0.
        magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        final float delta = magnitude - previousMagnitude;

        // For example, a jump from 9.8 to 12.0 gives a delta of 2.2, which from a level of 0 makes
        // shakeLevel 2.2, a shake. Falling back to 9.8 on the next event gives 2.2 × 0.9 − 2.2 =
        // −0.22.
        shakeLevel = shakeLevel * 0.9f + delta;
        if (shakeLevel > 0.5f) {

            FlixManager flix = FlixManager.getInstance(contextRef.get());

            // refreshing is set before the sound plays, so further shakes do nothing until a cast
            // helper clears it.
            if (flix.nextEpisode != null && !flix.refreshing) {

                AppUtils.onResume();
                flix.refreshing = true;

                MediaPlayer notification = MediaPlayer.create(contextRef.get(), R.raw.connected);
                {
                    notification.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    notification.setVolume(0.8f, 0.8f);
                    // Each player releases itself once its sound finishes.
                    notification.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    notification.start();
                }
            }

            new StringBuilder("Accel: ")
                    .append(String.format(Locale.getDefault(), "%.2f", shakeLevel))
                    .append(" \t Delta: ")
                    .append(String.format(Locale.getDefault(), "%.2f", delta))
                    .append(" \t goNext: ")
                    .append(flix.refreshing);
            AppUtils.onResume();
        }

    } //-- onSensorChanged() --//

} //-- ShakeDetector --//
