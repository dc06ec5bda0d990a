/*
 * Mutable record of one download: its status, progress in hundredths of a percent, size, recent
 * speed samples and retry count. Status and speed changes are posted on the default EventBus as
 * ServiceRange and ServiceRef events. obtainMessage wraps the instance in an Android Message keyed
 * by its type. Builder sets show and url, and build() checks both and derives the tag from type
 * and the show's epgId.
 */
package com.eltaza.otrapp2.services;

import android.net.Uri;
import android.os.Message;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.Tracker;
import com.eltaza.otrapp2.holder.service.ServiceRange;
import com.eltaza.otrapp2.holder.service.ServiceRef;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the state of a single download. Instances come only from Builder, which sets show, url and
 * the final tag.
 */
public final class Download {
    /**
     * Row id in the download table.
     */
    public int downloadId = 0;
    /**
     * Placeholder until build() derives the real tag.
     */
    public String tag = "DM-ID-0-EPG-0";
    public DownloadItem show = null;
    String url = null;
    public int status = -1;
    public Uri uri = null;

    public int type = 0;
    /**
     * Starts at 1, so a fresh download gets fewer retries than one whose counter was reset to 0.
     */
    int retries = 1;

    public int stage = 0;
    public long sizeBytes = 0;
    private long estimatedFinishTime = 0;
    public int progress = 0;
    public float percent = 0;

    /**
     * Speed samples in kb/s that averageSpeed averages.
     */
    public final Queue<Integer> speeds = new LinkedList<>();
    public int speed = 0; // store kb/s

    private DownloadManager2 service = null;
    private NotificationHelper notifier = null;
    private Tracker tracker = null;

    private Download(){

    }


    /**
     * The Message comes from the shared pool, with what set to the type, arg1 set to the caller's
     * value and obj set to this download.
     */
    public final Message obtainMessage(int arg){
        if (type == 0) {
            AppUtils.log();
        }
        Message message = Message.obtain();
        message.what = this.type;
        message.arg1 = arg;
        message.obj = this;
        return message;
    }

    public final void setStatus(int status) {

        // Statuses 3 and 5 reset the retry counter to 0, which gives the next run of canRetry
        // calls nine successes instead of eight.
        if (status == 3 || status == 5)
            retries = 0;


        this.status = status;
        // Every status change clears the current speed, even when the new status is the same as
        // the old one.
        speed = 0;

        EventBus.getDefault().post(new ServiceRange(this, status, status));
    }

    public final boolean canRetry() {
        // The counter is incremented before the comparison. Starting from 1, calls return true
        // while it reaches 2 through 9, so eight calls succeed and the ninth returns false; the
        // counter keeps rising on later calls.
        return ++retries < 10;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        EventBus.getDefault().post(new ServiceRef(this));
    }

    /**
     * Sets the download progress.
     *
     * @param progress Download progress between 0-10000.
     */
    public final void setProgress(@IntRange(from = 0, to = 10000) int progress) {
        this.progress = progress;
        // For example, 4250 becomes 42.5 percent.
        this.percent = progress/100f;
    }

    public final long estimateFinishTime() {
        int avgSpeed = averageSpeed(); // is per sec

        final long now = System.currentTimeMillis();
        double downloadSizeInKB = sizeBytes / 1024.0;
        // The variable holds remaining kilobytes, not a percentage: 10,485,760 bytes is 10240 KB,
        // and at 25 percent done that leaves 7680 KB.
        long remainingPercentage = (long) (((100.0 - this.percent) / 100.0) * downloadSizeInKB);


        if (avgSpeed > 0) {
            // Integer division runs before the multiplication by 1000: 7680 / 300 kb/s gives 25,
            // so the estimate is 25000 ms, not 25600.
            this.estimatedFinishTime = now + remainingPercentage / avgSpeed * 1000;
            return estimatedFinishTime;
        }
        // With no speed samples, the current time is returned and the stored estimate is left
        // unchanged.
        return now;
    }

    @IntRange(from = 0L)
    public final int averageSpeed() {
        int sum = 0;
        int length = speeds.size();
        // The average is an integer: samples 100, 200 and 250 give 550 / 3 = 183. The size is read
        // before the lock is taken.
        if (length > 0) {
            synchronized (speeds) {
                for (Integer val : speeds) {
                    sum += val;
                }
            }
            return sum / length;
        }
        return 0;
    }

    @Override
    public final String toString() {
        // Reads show.title, which relies on show having been set by Builder.
        return type+" "+show.title+" "+status;
    }

    public static final class Builder {
        public final Download download;
        private boolean failed = false;

        public Builder(@NonNull DownloadItem show, @NonNull String url) {
            this.download = new Download();
            download.show = show;
            this.download.url = url;
            // The url is also written into the show's downloadSource, so the show records where it
            // is downloaded from.
            show.downloadSource = url;
        }

        @NonNull
        public final Download build() {
            if(download.show == null) {
                throw new IllegalStateException("Download Request must have a non-null show provided to it.");
            }
            if(download.url == null) {
                throw new IllegalStateException("Download Request must have a non-null download url provided to it.");
            }

            if(failed)  download.status = 7;

            // For example, type 0 and epgId 1234 give "DM-ID-0-EPG-1234".
            download.tag = "DM-ID-" + download.type + "-EPG-" + download.show.epgId;

            return download;
        }

    }
}
