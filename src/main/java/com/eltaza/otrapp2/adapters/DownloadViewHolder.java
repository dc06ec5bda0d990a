/*
 * Shows one download in a list row, with its title, station, start time, size, progress,
 * percentage, a composed status line, a background thumbnail and a raised elevation while the
 * download runs. bind fills every view from a Download and remembers the show's epgId; on its
 * first call it also registers the holder on the default EventBus. The three onEvent handlers
 * receive service updates on the main thread, drop any whose show has a different epgId, and call
 * bind again. Thumbnail loading and elevation changes are posted to the container so they run
 * after layout, when the row's measured width is known.
 */
package com.eltaza.otrapp2.adapters;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.holder.service.ServiceRange;
import com.eltaza.otrapp2.holder.service.ServiceRef;
import com.eltaza.otrapp2.holder.service.ServiceTask;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class DownloadViewHolder extends RecyclerView.ViewHolder {

    ImageView
            startPauseButton = null;
    ImageView
            cancelButton = null;
    TextView
            itemName = null;
    private ProgressBar
            progressBar = null;
    private TextView
            stationText = null;
    private TextView
            timeText = null;
    private TextView
            sizeText = null;
    private TextView
            statusText = null;
    private TextView
            percentText = null;
    private RelativeLayout
            container = null;
    private ImageView
            backgroundImage = null;
    /**
     * Id of the show currently bound. bind uses it to tell whether the row now shows a different
     * show, and the event handlers use it to ignore updates for other rows.
     */
    private long
            epgId = 0;
    /**
     * True while the container is raised. It lets the lowering animation run once, when a running
     * download stops, rather than on every rebind.
     */
    private boolean
            elevated = false;

    public DownloadViewHolder(@NonNull View itemView) {
        super(itemView);
        this.startPauseButton = (ImageView)itemView.findViewById(R.id.row_startpause);
        this.cancelButton = (ImageView)itemView.findViewById(R.id.row_cancel);
        this.itemName = (TextView)itemView.findViewById(R.id.row_item);
        this.progressBar = (ProgressBar)itemView.findViewById(R.id.row_progress);
        this.stationText = (TextView)itemView.findViewById(R.id.row_station);
        this.timeText = (TextView)itemView.findViewById(R.id.row_time);
        this.sizeText = (TextView)itemView.findViewById(R.id.row_size);
        this.statusText = (TextView)itemView.findViewById(R.id.row_status);
        this.percentText = (TextView)itemView.findViewById(R.id.row_percent);
        this.container = (RelativeLayout)itemView.findViewById(R.id.row_container);
        this.backgroundImage = (ImageView)itemView.findViewById(R.id.row_bg_image);
    }

    final void bind(@NonNull final Download download) {
        // False when the same show is rebound, for example from an event, so the background image
        // is only reloaded when the row switches to another show.
        final boolean
            changed = epgId != download.show.epgId;
        epgId = download.show.epgId;
        // Registers only once per holder, so later rebinds do not add duplicate subscriptions.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        // Set text
        itemName.setText(download.show.title);
        long
            mbytes = download.sizeBytes / 1024L / 1024L;
        itemName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        @SuppressWarnings("ConstantConditions")
        String
            dateString = download.show.begin.toString("yyyy-MM-dd HH:mm");
        timeText.setText(dateString);
        sizeText.setText(String.format(Locale.US, "%d MiB", mbytes));
        stationText.setText(download.show.stationName);
        // status 1 is running, 6 and 7 are queued
        if (download.status == 1 ||
                download.status == 6 ||
                download.status == 7)
            startPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
        else
            startPauseButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
        percentText.setText(String.format(Locale.getDefault(), "%.2f%%", download.percent));
        itemName.setText(download.show.title);

        progressBar.setProgress(download.progress);

        long
            estimatedSeconds = (download.estimateFinishTime() - System.currentTimeMillis()) / 1000;

        String
            status;
        // Paused and queued states get a fixed label. Only the else branch builds a speed line and
        // changes the visibility of the status and percent views, so in the other states those
        // views keep their last visibility.
        if (download.status == 3)
            status = container.getContext().getString(R.string.paused);
        else if (download.status == 5)
            status = String.format(Locale.US, "A-%s", App.appContext.get().getString(R.string.paused));
        else if (download.status == 6)
            status = container.getContext().getString(R.string.queued);
        else if (download.status == 7)
            status = container.getContext().getString(R.string.queued) + " - Happy Hour";
        else {
            String
                seconds = estimatedSeconds + " Sek.";
            String
                minutes = estimatedSeconds / 60 + " Min.";
            // Under one minute, the seconds are shown instead. For example, 45 s gives 45/60 = 0
            // and shows "45 Sek.", while 90 s shows "1 Min.".
            if (estimatedSeconds / 60 < 1) minutes = seconds;

            // The time estimate is appended only when it is not negative, giving something like
            // "250 KiB/s  (1 Min.)".
            status = String.format(Locale.US, "%d KiB/s %s",
                    download.averageSpeed(),
                    (estimatedSeconds >= 0) ? " (" + minutes + ")" : "");

            // Status and percent are shown only once at least one speed sample exists.
            if (0 < download.speeds.size()) {
                statusText.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.INVISIBLE);
                percentText.setVisibility(View.INVISIBLE);
            }
        }
        // A queued download with a positive stage shows that stage. Otherwise, a nonzero speed
        // code adds a short tag: codes 1 to 10 map to fixed labels, and any other code is shown as
        // its number.
        if (0 < download.stage && download.status == 6)
            status += " (" + download.stage + ")";
        else if (0 != download.speed)
            switch (download.speed) {
                case 1:
                    status += " (SIZE)";
                    break;
                case 2:
                    status += " (HEAD)";
                    break;
                case 3:
                    status += " (MAX)";
                    break;
                case 4:
                    status += " (FLAT)";
                    break;
                case 5:
                    status += " (PRIO)";
                    break;
                case 6:
                    status += " (PERM)";
                    break;
                case 7:
                    status += " (FD)";
                    break;
                case 8:
                    status += " (OOM)";
                    break;
                case 9:
                    status += " (IO)";
                    break;
                case 10:
                    status += " (IP)";
                    break;
                default:
                    status += " (" + download.speed + ")";
                    break;
            }
        String
            error = AppUtils.getStringPreference(container.getContext(), "show-" + download.show.epgId + "-last-error", null);
        if (!TextUtils.isEmpty(error))
            status += " - " + error;
        statusText.setText(status);

        // Posted so the code runs after the container has been measured; before layout,
        // getMeasuredWidth would not give the row width used to size the image.
        container.post(new Runnable() {
            @Override
            public void run() {
                int
                    width = container.getMeasuredWidth();
                String
                    imageUrl = null;
                // Prefers the HQ screenshot and falls back to the normal screenshot.
                if (null != download.show.screenshotHQ) {
                    imageUrl = download.show.screenshotHQ;
                } else
                    imageUrl = download.show.screenshot;
                // When there is no screenshot URL but the show has a filename, a thumbnail URL is
                // built from the begin date and the filename key.
                if (!!TextUtils.isEmpty(imageUrl) && null != download.show.filename) {
                    String
                        dateStr = download.show.begin.toString("yy.MM.dd");
                    String
                        channelStr;
                    try {
                        // Keeps the key up to the end of the 8-character "TVOON_DE" marker. If the
                        // marker is missing or the computed end is out of range, the whole key is used.
                        int
                            markerIndex = download.show.filename.indexOf("TVOON_DE");
                        channelStr = markerIndex < 0 ? download.show.filename
                                : download.show.filename.substring(0, markerIndex + 8);
                    } catch (IndexOutOfBoundsException ex) {
                        channelStr = download.show.filename;
                    }
                    imageUrl = String.format("https://thumbs.media-archive.example/%s/%s____2.jpg",
                            dateStr, channelStr);
                }
                boolean
                    exists = !TextUtils.isEmpty(imageUrl);
                // The image loads only when the show changed and a URL exists. Its height scales
                // with display density and the text-size setting, and it is tagged with the
                // context so its requests can be handled as a group.
                if (changed && null != imageUrl && exists) {
                    AppSettings
                        settings = AppSettings.getInstance(itemName.getContext());
                    Picasso
                        .with(itemName.getContext())
                        .load(imageUrl)
                        .centerCrop()
                        .resize(width, (int)(96.0F * App.displayDensity * settings.textSize))
                        .tag(itemName.getContext())
                        .into(backgroundImage);
                }
                // Running downloads are raised to translationZ 20 over 500 ms; others are lowered.
                if (download.status == 1) {
                    elevated = true;
                    ViewCompat
                            .animate(container)
                            .translationZ(20f)
                            .setDuration(500);
                } else if (elevated) {
                    elevated = false;
                    ViewCompat
                            .animate(container)
                            .translationZ(0)
                            .setDuration(500);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(@NonNull ServiceTask event) {
        // Besides rebinding, this also copies the average speed (carried in the task's retries slot)
        // onto the show.
        if (event.service.show.epgId != epgId) return;
        // Runs before bind, so the rebind already sees the new value.
        event.service.show.downloadSpeed2 = event.retries;
        bind(event.service);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(@NonNull ServiceRef event) {
        if (event.service.show.epgId != epgId) return;
        bind(event.service);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(@NonNull ServiceRange event) {
        if (event.service.show.epgId != epgId) return;
        // Updates elevation at once from the event's status. bind's posted runnable then checks
        // elevation again once it runs.
        if (elevated && event.service.status != 1) {
            elevated = false;
            ViewCompat
                    .animate(container)
                    .translationZ(0)
                    .setDuration(500);
        } else if (!elevated && event.service.status == 1) {
            elevated = true;
            ViewCompat
                    .animate(container)
                    .translationZ(20f)
                    .setDuration(500);
        }
        bind(event.service);
    }
}
