package com.eltaza.otrapp2.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.holder.IntStringPair;
import com.eltaza.otrapp2.holder.service.ServiceHolder;
import com.eltaza.otrapp2.holder.service.ServiceRange;
import com.eltaza.otrapp2.holder.service.EmptyServiceMarker;
import com.eltaza.otrapp2.holder.service.ServiceTask;
import com.eltaza.otrapp2.holder.service.ServiceWrapper;
import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.LoginStatusInterceptor;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import io.fabric.sdk.android.Fabric;

import java8.util.function.Consumer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Manages all downloads.
 */
public class DownloadManager2 {

    private static volatile DownloadManager2 instance;
    /**
     * Weak, so the manager does not keep the passed Context from being collected. get() can return
     * null once it is.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Shared by the handler, the async download threads and callers. enqueue and cancelDownload
     * lock on it.
     */
    private final List<Download> downloads = new ArrayList<>();
    private boolean initialized = false;
    private Handler handler = null;
    private NotificationHelper notifier = null;
    private Tracker tracker = null;

    /**
     * Optional debug logging into dm.log.txt on the external storage.
     * disabled: logLevel = 0
     * errors: uses logLevel & 1 == 1
     * full:   uses logLevel & 2 == 2
     */
    public int logLevel= 0;

    /**
     * Private constructor because this is a singleton
     */
    private DownloadManager2() {
    }

    /**
     * Call this when you want to get the instance of this object.
     * The instance is created lazily and initialized on every call.
     * @param context Context
     * @return The instance of the download manager
     */
    @NonNull
    public static DownloadManager2 getInstance(@NonNull Context context) {
        // The single instance is created once under the class lock. Context, tracker and notifier
        // are set on every call, and initialize runs every time but does its one-time work only
        // once.
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        instance.contextRef = new WeakReference<>(context);
        instance.tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        instance.notifier = NotificationHelper.getInstance(context);
        instance.initialize();
        return instance;
    }

    /**
     * Stores the download status carried by the ServiceRange event in the database.
     *
     * @param sr The ServiceRange object type
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ServiceRange sr) {
        // With ThreadMode.BACKGROUND, EventBus delivers on a background thread when the event was
        // posted from the main thread, and on the posting thread otherwise. The database write
        // therefore never runs on the main thread.
        new StringBuilder("DownloadManager-").append(sr.service.downloadId);
        new StringBuilder("Update download status of \"").append(sr.service.show.title).append("\" to ").append(sr.service.status);
        AppUtils.map();
        // Manually cascade this downloads progress status into the DB
        DownloadTable.updateDownload(contextRef.get(), sr.service);
    }

    /**
     * Registering only when not yet registered avoids the exception EventBus throws for a second
     * registration of the same subscriber.
     */
    private void initialize() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        log(2, "Initializing the DownloadManager if necessary");
        // The Handler is bound to the main Looper explicitly, so it is built directly on whichever
        // thread calls this and the field is set before this method continues.
        if (handler == null) {
            Runnable run= new Runnable() {
                @Override
                public void run() {
                    handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // arg1 selects the action and obj carries the Download. 1 retries
                            // after an IO error, 2 retries while queued on the server, 3 rechecks
                            // a busy host, and 4 starts at happy hour.
                            final Download dd = (Download) msg.obj;
                            switch (msg.arg1) {
                                case 1:
                                    // Retry the download unless the maximum number of retries was reached
                                    if (!dd.canRetry()) {
                                        log(1, "Maximum number of retries reached. Stopping thread: "+dd.downloadId);
                                        AppUtils.map();
                                        pauseDownload(dd);
                                        // Set the show into a red status
                                        dd.setSpeed(3);
                                        dd.retries = 0;
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + dd.show.epgId + "-last-error", contextRef.get().getString(R.string.error_max_retries)); //NON-NLS
                                    } else {
                                        log(1, "Retry download " + dd.retries + "/10: " + dd.downloadId);
                                        new StringBuilder("V::Retry attempt: ").append(dd.retries).append("/10"); //NON-NLS
                                        AppUtils.map();
                                        startDownloadThread(dd);
                                    }
                                    break;

                                case 2:
                                    // Retry while the download waits in the server's queue
                                    if (dd.stage >= 0) {
                                        // The canRetry result is not checked here; queue retries
                                        // continue as long as stage is 0 or more.
                                        dd.canRetry();
                                        log(1, "Download in queue "+dd.stage);
                                        new StringBuilder("V::In Queue(").append(dd.stage).append("). Retry attempt: ").append(dd.retries); //NON-NLS
                                        AppUtils.map();
                                        startDownloadThread(dd);
                                    }
                                    break;

                                case 3:
                                    // For this Download, recheck whether this IP is now free to to download with
                                    dd.canRetry();
                                    log(1, "Re-check whether IP is free");
                                    AppUtils.map();
                                    startDownloadThread(dd);
                                    break;

                                case 4:
                                    // Restart the download at the next happy hour start time.
                                    dd.canRetry();
                                    log(1, "Happy hour download event fired");
                                    AppUtils.map();
                                    // Goes through startDownload rather than the thread, so the
                                    // quiet-hours check runs again and can reschedule.
                                    startDownload(dd);
                                    break;
                            }
                            // Returning false lets Handler.handleMessage run as well, which does
                            // nothing in a plain Handler.
                            return false;
                        }
                    });
                }
            };
            run.run();
        }
        // The handler and the registration above are checked on every call. The database load
        // below happens only on the first call.
        if (initialized) {
            // No further initialization is necessary
            return;
        }
        log(2, "This is the first initialization of hte download manager. Grab the downloads from the database and enqueue them."); //NON-NLS
        // Stored downloads go through enqueue, so they are deduplicated by show.epgId, and those
        // in a startable status are started.
        List<Download> activeDownloads = DownloadTable.getActiveDownloads(contextRef.get());
        // Enqueue all downloads that were stored in the database
        for (Download d : activeDownloads) {
            enqueue(d);
        }
        initialized = true;
    }

    /**
     * Adds a download unless one for the same show.epgId is already listed. A listed duplicate
     * with status 1 returns true without further action. Any other duplicate replaces dm, so its
     * stored status, not that of the passed object, decides whether it starts. Returns false when
     * that status is not -1, 1, 5, 6 or 7.
     */
    @SuppressWarnings({"StringConcatenationMissingWhitespace", "AccessStaticViaInstance"})
    public final boolean enqueue(@NonNull Download dm) {
        log(2, "Queuing up download request: "+dm); //NON-NLS
        // Make sure that this download is not in the download list. It must not be a duplicate.
        boolean alreadyInListAndActive= false;
        synchronized (downloads) {
            for (Download downloady : downloads) {
                if (downloady.show.epgId == dm.show.epgId) {
                    // IT is in list, assign dm to the object that is in the list
                    dm = downloady;
                    if(downloady.status == 1) {
                        // If already downloading just effectively silently return
                        return true;
                    } else {
                        // The flag means the show is already listed but not downloading. It only
                        // keeps the entry from being added twice.
                        alreadyInListAndActive = true;
                        break;
                    }
                }
            }
            // Only add if it is not already in the list
            if(!alreadyInListAndActive) {
                downloads.add(dm);
                // Stores a row for a new show, so its progress and completion are kept
                DownloadTable.insertDownload(contextRef.get(), dm);
            }
        }
        new StringBuilder("Enqueue: ").append(dm); //NON-NLS
        AppUtils.map();
        // Only downloads in one of these states may request to start
        if (dm.status == -1 || dm.status == 1 || dm.status == 5 || dm.status == 6 || dm.status == 7) {
            log(2,"Download can now request to start");
            return startDownload(dm);
        }
        return false;
    }

    /**
     * Gets a list of both active and inactive downloads
     * @return list of downloads
     */
    @NonNull
    public final List<Download> getDownloads() {
        // Clean up the downloads list from completed or cancelled downloads
        synchronized (downloads) {
            for (Iterator<Download> iterator = downloads.iterator(); iterator.hasNext();) {
                // Removes entries with status 2 or 4 while iterating, and returns the internal list
                // itself, not a copy.
                Download dm = iterator.next();
                new StringBuilder("V::Request: ").append(dm); //NON-NLS
                AppUtils.trace();
                // If this is a cancelled or finished download, remove it from the list.
                if (dm.status == 4 || dm.status == 2) {
                    iterator.remove();
                }
            }
            log(2, "Download list was requested: "+downloads); //NON-NLS
        }
        return downloads;
    }


    /**
     * Counts entries with status 1 only. Downloads waiting in a server queue, for a host or for
     * happy hour are not counted.
     */
    public final int countActiveDownloads() {
        int count= 0;
        for(Download dd: downloads) {
            new StringBuilder("I::Download: ").append(dd.show.title).append(" (").append(dd.show.epgId).append(")"); //NON-NLS
            AppUtils.map();
            if(dd.status == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts a download.
     *
     * @param download Download to be started.
     * @return If the download thread was started.
     */
    public final boolean startDownload(@NonNull Download download) {
        // Reached from enqueue and from handler message 4. removeMessages below matches on what,
        // so it only clears pending messages whose what equals download.type.
        new StringBuilder("startDownload: ").append(download); //NON-NLS
        AppUtils.map();
        log(2, "Download is starting up now: " + download);
        // If this download waits for the happy hour and it is not happy hour, then reschedule it
        if (download.status == 7 && !AppUtils.isInQuietHours()) {
            // A download waiting for happy hour (7) outside quiet hours is stored and rescheduled
            // through message 4, which calls startDownload again. Inside quiet hours it falls
            // through and starts.
            DownloadTable.updateDownload(this.contextRef.get(), download);
            // Start again one minute after the waiting time has passed
            long waitTime= AppUtils.millisUntilQuietHoursEnd()+(1000*60);
            // waitTime adds one minute to the time left until quiet hours end. For example,
            // 3,600,000 ms left gives 3,660,000 ms, and happyTime is now plus 3,660 seconds.
            DateTime happyTime= DateTime.now().plusSeconds((int) (waitTime/1000));
            new StringBuilder("V::Reschedule dowmnload for happy hour at: ").append(happyTime.toString("yyyy-MM-dd HH:mm")).append(" (waitTime=").append(waitTime).append(")"); //NON-NLS
            AppUtils.trace();
            handler.sendMessageDelayed(download.obtainMessage(4), waitTime);
            return false;
        }
        // Remove timeouts that may currently be set in the queue
        handler.removeMessages(download.type);
        EpgDatabase.markNotified(this.contextRef.get(), download.show);
        log(2, "Status set to downloading and start the download thread");
        // Start the thread by updating this object status
        download.setStatus(1);
        return startDownloadThread(download);
    }

    /**
     * Pauses a download.
     *
     * @param download A Download object
     * @return If the download could be paused
     */
    public final boolean pauseDownload(@NonNull Download download) {
        new StringBuilder("pauseDownload: ").append(download); //NON-NLS
        AppUtils.map();
        // Setting status 3 is what stops a running transfer, since the read loop checks for status
        // 1 before each chunk.
        log(1, "Download paused: " + download);
        download.setStatus(3);
        // Remove timeouts that may currently be set in the queue
        handler.removeMessages(download.type);
        EventBus.getDefault().post(new EmptyServiceMarker());
        return true;
    }

    /**
     * Cancel a download and remove it straight from the list
     * @param download A Download object
     * @return If successfully cancelled
     */
    public final boolean cancelDownload(@NonNull Download download) {
        new StringBuilder("cancelDownload: ").append(download); //NON-NLS
        AppUtils.map();
        log(1, "Download cancelled: " + download);
        // The entry leaves the list before its status becomes 4. A transfer already running sees 4
        // at its next read and stops. One still fetching the file size returns on the cancel
        // check.
        synchronized (downloads) {
            downloads.remove(download);
        }
        download.setStatus(4);
        // Remove timeouts that may currently be set in the queue
        handler.removeMessages(download.type);
        // Look up the downloaded file so that it can be deleted
        DocumentFile df;
        // API 21 and up resolve the stored uri through the document provider; older versions treat
        // its path as a plain file.
        if (Build.VERSION.SDK_INT >= 21) {
            df = DocumentFile.fromSingleUri(contextRef.get(), download.uri);
        } else {
            df = DocumentFile.fromFile(new File(download.uri.getPath()));
        }
        // The database row is deleted by uri before the file, so the row is gone even when the
        // file delete fails or is refused.
        DownloadTable.deleteByPath(contextRef.get(), download.uri);
        // Request a refresh of the lists, then delete the file
        EventBus.getDefault().post(new EmptyServiceMarker());
        // Returns only the result of the file delete. It is false when the delete fails, throws
        // SecurityException, or no DocumentFile was made.
        if (df != null) {
            // This will delete the file from storage
            try {
                return df.delete();
            } catch (SecurityException se) {
                return false;
            }
        }
        return false;
    }

    /**
     * Start a download thread with timeout/retry functions, set file to download to etc.
     *
     * @param download Download object {url,show,type,title}
     * @return boolean if started, not if succeeded
     */
    private boolean startDownloadThread(@NonNull final Download download) {
        // Returns true once the transfer is handed to the async file-size step. Every later
        // outcome is reported through the status, the speed marker and the show's last-error
        // preference. Speed markers set in this class: 0 none, 1 size lookup, 2 no headers, 3
        // retries exhausted, 4 code 901, 5 code 803, 6 HTTP 403 or unwritable target, 7 no
        // descriptor, 8 out of memory, 9 write error, 10 waiting for the host.
        log(1, " --------- Attempt started - "+download.downloadId+" -----------"); //NON-NLS
        // Reset the error state of the download
        download.setSpeed(0);
        // Delete the last-error from the prefs
        AppUtils.removeSharedPreferences(contextRef.get(), new String[]{"show-"+ download.show.epgId +"-last-error"});
        new StringBuilder("startDownloadThread: ").append(download); //NON-NLS
        AppUtils.map();
        DocumentFile df;
        // Without a live Context nothing is started and false is returned.
        if (this.contextRef != null && this.contextRef.get() != null) {
            // Make sure the background download service is running
            contextRef.get().startService(new Intent(this.contextRef.get(), BackgroundDownloadService.class));
            final EpgEntry show = download.show;
            AppSettings settings = AppSettings.getInstance(this.contextRef.get())
                    .load();
            String filename = show.filename;
            if (TextUtils.isEmpty(filename)) {
                filename = "unbekannt"; //NON-NLS
            }
            File downloadFolder = new File(settings.downloadFolder);

            // Download.URI is only set when it is accessed with the GUI selection
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and up, download.uri must already point to the target chosen in the
                // picker. No folder or file is created for it here.
                new StringBuilder("V::Using file provided by modern picker: \"").append(download.uri.toString()).append("\"."); //NON-NLS
                AppUtils.map();
                df = DocumentFile.fromSingleUri(this.contextRef.get(), download.uri);
            } else {
                if (!downloadFolder.exists()) {
                    AppUtils.map();
                    boolean created= downloadFolder.mkdirs();
                    if (!created) {
                        AppUtils.map();
                    }
                }
                // Below API 21, the target is the show's filename inside settings.downloadFolder,
                // or "unbekannt" when the filename is empty. Failures to create the folder or file
                // are only traced; the writable check below decides.
                File downloadFile = new File(downloadFolder, filename);
                if (!downloadFile.exists()) {
                    try {
                        AppUtils.map();
                        if (!downloadFile.createNewFile()) {
                            AppUtils.map();
                        }
                    } catch (IOException e) {
                        new StringBuilder("E::There was a problem creating an output file: ").append(e.toString()); //NON-NLS
                        AppUtils.map();
                    }
                }
                df = DocumentFile.fromFile(downloadFile);
                // cancelDownload later deletes by download.uri, which is taken here from the
                // created file.
                download.uri = df.getUri();
            }
            // A target that is missing or not writable ends with marker 6 and the no-permission
            // message. Nothing is scheduled to retry.
            if (df.exists() && df.canWrite()) {
                AppUtils.map();

                // Status 6 is written to the database before the host check, so a download held
                // back by it is stored as 6.
                download.setStatus(6);
                // Immediately update the DB with this status
                DownloadTable.updateDownload(this.contextRef.get(), download);
                // Make sure that we are not trying to request for the same host currently serving
                // a download.
                for (Download activeDownload: downloads) {
                    // The status was set to 6 just above, so this download never matches itself
                    // here. Only another entry with status 1 on the same host holds it back, and
                    // message 3 rechecks it after 15 seconds.
                    if (activeDownload.status == 1 && isSameHost(activeDownload.url, download.url)) {
                        // Delay this download and check again later
                        download.setSpeed(10);
                        log(1, "IP Address matches - we must delay this download until \""
                                +activeDownload.show.title+"\" is finished downloading");
                        new StringBuilder("W::IP Address matches - we must delay this download until \"")
                                .append(activeDownload.show.title).append("\" is finished downloading."); //NON-NLS
                        AppUtils.map();
                        handler.sendMessageDelayed(download.obtainMessage(3), 15000L);

                        return false;
                    }
                }
                // The value of df must be final to work below
                final DocumentFile outDir= df;

                // Now what we'll do is asynchronously fetch the file size
                CacheFiles.getFileSizeAsync(this.contextRef.get(), outDir.getUri()).thenAcceptAsync(new Consumer<Long>() {
                    @Override
                    public void accept(Long workingFileSize) {
                        // This runs on a thread of the future's async executor, not on the
                        // handler's main thread. Naming the thread after downloadId marks it in
                        // thread dumps. The cancel check catches a cancelDownload that happened
                        // while the size was being fetched.
                        Thread.currentThread().setName(download.tag);
                        // Check to make sure that the download hasn't been cancelled in the meantime
                        if (download.status == 4) {
                            log(1, "Download was cancelled"); //NON-NLS
                            AppUtils.map();
                            return;
                        }
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        new StringBuilder("V::Starting download #").append(download.type).append(" to \"").append(outDir.getUri().toString()).append("\""); //NON-NLS
                        AppUtils.map();
                        EventBus.getDefault().post(new ServiceWrapper(download));
                        // A negative size means the size lookup failed. 0 means nothing is on disk
                        // yet and the whole file is requested. Any positive value becomes the
                        // Range start.
                        if(workingFileSize < 0) {
                            // Something failed in the fetching of the file size. This pauses the download.
                            log(1, "There was an unrecoverable error in retrieving the filesize"); //NON-NLS
                            AppUtils.map();
                            pauseDownload(download);
                            download.setSpeed(1);
                            AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.error_filesize));
                            return;
                        }
                        OkHttpClient client = OtrApiClient.getInstance(contextRef.get())
                                .httpClient;
                        // Build the request for the file to download.
                        Request.Builder requestBuilder = new Request.Builder();
                        try {
                            requestBuilder.url(download.url);
                        } catch (IllegalArgumentException iae) {
                            new StringBuilder("E::").append(iae.toString()); //NON-NLS
                            AppUtils.trace();
                            iae.printStackTrace();
                            pauseDownload(download);
                            AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", iae.toString());
                            return;
                        }
                        // Now we need to augment the headers with HTTP Range request parameter if this is already partially downloaded:
                        if (workingFileSize>0) {
                            // Download only from the last downloaded byte on
                            new StringBuilder("V::Continue the download from byte=").append(workingFileSize).append("."); //NON-NLS
                            AppUtils.map();
                            // Resumes at the first missing byte. With 1,048,576 bytes on disk the
                            // header is "bytes=1048576-".
                            requestBuilder.addHeader("Range", "bytes="+workingFileSize+"-");
                        }
                        new StringBuilder("V::Check file download headers and eligiability: \"").append(download.url).append("\""); //NON-NLS
                        AppUtils.map();
                        // Build a buffer
                        int bufferSize = 256 * 1024; // 256Kb initial capacity of the output buffer
                        ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream(bufferSize);
                        InputStream is = null;
                        FileOutputStream fileOutputStream = null;
                        Response response = null;
                        // A filesystem provider used to get an output stream.
                        ParcelFileDescriptor pfd = null;
                        try {
                            // Remove the login status interceptor for this download request
                            OkHttpClient.Builder builder= client.newBuilder();
                            // This works on a builder derived from the shared client, so only this
                            // request goes out without the LoginStatusInterceptor. The shared
                            // client keeps its interceptors.
                            for (Iterator<Interceptor> iterator = builder.interceptors().iterator(); iterator.hasNext(); ) {
                                final Interceptor next = iterator.next();

                                if (next != null && (next instanceof LoginStatusInterceptor)) {
                                    iterator.remove();
                                }
                            }
                            response = builder.build().newCall(requestBuilder.build())
                                    .execute();
                            // Content-Length tells how many bytes remain to be downloaded.
                            long fileSizePlusAlreadyDownloaded= workingFileSize;
                            // A response without any headers is paused with marker 2, and no retry
                            // is scheduled.
                            if (response.headers()
                                    .size() != 0) {
                                final int code = response.code();
                                if (!TextUtils.isEmpty(response.header("Content-Length"))) {
                                    // On a ranged request, Content-Length counts only the bytes
                                    // still to come, so the total adds what is already on disk.
                                    // For example, 100,000,000 bytes on disk plus a Content-Length
                                    // of 400,000,000 gives 500,000,000. Without the header, the
                                    // total stays at the on-disk size.
                                    fileSizePlusAlreadyDownloaded = workingFileSize + Long.parseLong(response.header("Content-Length"));
                                }
                                new StringBuilder("I::Given content-length: ").append(fileSizePlusAlreadyDownloaded).append(".");  //NON-NLS
                                AppUtils.map();
                                new StringBuilder("I::Additional length: ").append(workingFileSize).append("."); //NON-NLS
                                AppUtils.map();
                                new StringBuilder("I::Resultant length: ").append(fileSizePlusAlreadyDownloaded + workingFileSize).append("."); //NON-NLS
                                AppUtils.map();
                                is = response.body().byteStream();
                                String errorMessage = response.header("X-OTR-Error-Message");
                                String errorCode = response.header("X-OTR-Error-Code");
                                AppUtils.mark();
                                log(1, "HTTP Code: " + code);
                                // Server errors are checked before the X-OTR error headers, so a
                                // 5xx response is always retried through message 2, even when it
                                // carries an error code.
                                if (code >= 500) {
                                    // Get the queue position from the HTTP headers
                                    String queueLength= response.headers().get("X-OTR-Queueposition"); //NON-NLS
                                    // The delay computed next is (20 × retries)² ms, capped at
                                    // 300,000 ms. Retries 3 waits 3,600 ms and retries 10 waits
                                    // 40,000 ms. From retries 28 on (560² = 313,600) the cap
                                    // applies. With retries 0 the retry is immediate.
                                    log(1, "Retry #"+ download.retries);
                                    // This is exponential backoff, up to 5 minutes
                                    long delay = (long) Math.min( Math.pow((20 * download.retries),2) , 1000*60*5);
                                    log(1, "Retry delay: "+delay+"ms");
                                    // stage keeps its previous value when the queue header is
                                    // missing or not numeric. The handler retries message 2 only
                                    // while stage is 0 or more.
                                    if (queueLength != null && TextUtils.isDigitsOnly(queueLength)) {
                                        download.stage = Integer.parseInt(queueLength);
                                        log(1, "Queue position: "+download.stage);
                                        // We are in a queue.
                                        new StringBuilder("W::We are in a queue(").append(queueLength).append(") with exponential backoff at ").append(delay).append("ms."); //NON-NLS
                                        AppUtils.map();
                                        handler.sendMessageDelayed(download.obtainMessage(2), delay);
                                    } else {
                                        log(1, "Queue position unknown");
                                        new StringBuilder("W::We are in a queue(?) with exponential backoff at ").append(delay).append("ms."); //NON-NLS
                                        AppUtils.map();
                                        handler.sendMessageDelayed(download.obtainMessage(2), delay);
                                    }
                                    return;
                                }
                                // These error headers are sent only by the download api when there is an error
                                if (errorCode != null && TextUtils.isDigitsOnly(errorCode)) {
                                    int errCode = Integer.parseInt(errorCode);
                                    log(1, "Error code: " + errorCode + " message: " + errorMessage);
                                    // Pass the error code on to the listeners
                                    EventBus.getDefault().post(new IntStringPair(errCode, errorMessage));
                                    // Every API error pauses the download. Only 901, 803 and an
                                    // HTTP 403 set a speed marker and a stored message; other
                                    // codes are logged and left paused without one.
                                    pauseDownload(download);
                                    // 901: no flatrate, 803: no priority downloads
                                    if (errCode == 901) {
                                        download.setSpeed(4);
                                        AppUtils.map();
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.no_flatrate));
                                    } else if (errCode == 803) {
                                        download.setSpeed(5);
                                        AppUtils.map();
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.no_prio_dl));
                                    } else if (code == 403) {
                                        download.setSpeed(6);
                                        AppUtils.map();
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.premium_not_user));
                                    } else {
                                        new StringBuilder("W::Unaccounted for OTR Error Code: ").append(errCode).append(" (").append(errorMessage).append(")"); //NON-NLS
                                        AppUtils.map();
                                    }
                                    return;
                                }
                                // A 416 naming the size on disk as the whole length: the file is already complete
                                final boolean whole = code == 416 && ("bytes */" + workingFileSize).equals(response.header("Content-Range"));
                                if (whole) {
                                    fileSizePlusAlreadyDownloaded = workingFileSize;
                                    is = new ByteArrayInputStream(new byte[0]);
                                }
                                // We won't receive a file size if the server is rejecting our request
                                if (fileSizePlusAlreadyDownloaded > 0 && (whole || response.isSuccessful() && (workingFileSize <= 0 || code == 206))) {
                                    // The transfer starts only with a positive total. A response
                                    // without Content-Length, for a file with nothing on disk,
                                    // ends in the pause below.
                                    download.sizeBytes = fileSizePlusAlreadyDownloaded;
                                    new StringBuilder("I::Actual content-length (adding pre-downloaded bytes): ").append(fileSizePlusAlreadyDownloaded).append("."); //NON-NLS
                                    AppUtils.map();
                                    // Status 1 set here is what the read loop requires to keep
                                    // going.
                                    download.setStatus(1);

                                    // Open the target file for appending, or for writing if appending is not supported
                                    try {
                                        try {
                                            // "wa" opens the file for appending, so the ranged
                                            // bytes continue the file. Providers that reject that
                                            // mode with UnsupportedOperationException get "w"
                                            // instead. An IllegalStateException ends the attempt.
                                            pfd = contextRef.get().getContentResolver()
                                                    .openFileDescriptor(outDir.getUri(), "wa");
                                        } catch (UnsupportedOperationException uoe) {
                                            pfd = contextRef.get().getContentResolver()
                                                    .openFileDescriptor(outDir.getUri(), "w");
                                        }
                                    } catch (IllegalStateException ise) {
                                        pauseDownload(download);
                                        download.setSpeed(7);
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.error_fd));
                                        return;
                                    }

                                    if (pfd == null) {
                                        AppUtils.map();
                                        pauseDownload(download);
                                        // Set the show into a red status
                                        download.setSpeed(7);
                                        AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.error_fd));
                                        return;
                                    }
                                    fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                                    // The first-bytes trace below runs only for a download that
                                    // starts from an empty file.
                                    boolean allTheBytesNow = workingFileSize <= 0;
                                    long buffLoadStartTime = System.currentTimeMillis();
                                    // Each read takes at most 32,768 bytes (64 × 512).
                                    byte tmpBuff[] = new byte[64 * 512];
                                    // Notify the listeners that the download is up and running.
                                    EventBus.getDefault().post(new EmptyServiceMarker());
                                    // retries is reset once a response is accepted for transfer,
                                    // so the backoff for 5xx and IO errors starts again from zero
                                    // on the next failure.
                                    download.retries=0;

                                    // Pull the bytes from the input stream into a temporary buffer
                                    int read;
                                    // The status is checked before each chunk, so pauseDownload
                                    // (3) or cancelDownload (4) stops the loop within one read.
                                    // Bytes still held in bytesBuffer are not written then. A
                                    // later attempt requests them again, because its Range start
                                    // comes from the file size on disk.
                                    while ((read = is.read(tmpBuff)) != -1) {
                                        if (download.status != 1) {
                                            // The download was signalled to stop
                                            AppUtils.map();
                                            return;
                                        }
                                        if (allTheBytesNow) {
                                            StringBuilder byteBuild = new StringBuilder();
                                            StringBuilder stringBuild = new StringBuilder();
                                            for (int i = 0; i < 10; i++) {
                                                byteBuild.append(tmpBuff[i]);
                                                byteBuild.append(" ");
                                                stringBuild.append((char) tmpBuff[i]);
                                            }
                                            new StringBuilder("First 10 Bytes: ").append(byteBuild.toString()).append(" ").append(stringBuild.toString()); //NON-NLS
                                            AppUtils.map();
                                            allTheBytesNow = false;
                                        }
                                        try {
                                            // Write the bytes to the output buffer
                                            bytesBuffer.write(tmpBuff, 0, read);
                                        } catch (OutOfMemoryError oome) {
                                            // An OutOfMemoryError while buffering pauses with
                                            // marker 8. The file keeps only what was flushed
                                            // before.
                                            new StringBuilder("E::There was an unrecoverable OOM error when writing to the output buffer: ").append(oome.toString()); //NON-NLS
                                            AppUtils.map();
                                            pauseDownload(download);
                                            // Set the show into a red status
                                            download.setSpeed(8);
                                            AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.error_no_memory));
                                            return;
                                        }

                                        // Write the buffer out once it holds more than 2MB or more than 2 seconds have passed
                                        long buffLoadFinishTime = System.currentTimeMillis();
                                        long duration = buffLoadFinishTime - buffLoadStartTime;
                                        // The buffer is flushed when it exceeds 2,097,152 bytes or
                                        // when more than 2,000 ms have passed since the last
                                        // flush. At most about 2 MiB plus one read is held in
                                        // memory.
                                        if (bytesBuffer.size() > 2 * 1024 * 1024 || duration > 2 * 1000) {
                                            buffLoadStartTime = System.currentTimeMillis();

                                            try {
                                                // Write out the buffer, then reset it
                                                new StringBuilder("V::Output buffer(").append(bytesBuffer.size()).append(") to file");
                                                AppUtils.map();
                                                fileOutputStream.write(bytesBuffer.toByteArray());
                                                fileOutputStream.flush();
                                                // Increase the download file size tracker by the length of the buffer
                                                workingFileSize += bytesBuffer.size();
                                            } catch (IOException ioe) {
                                                // A failing file write pauses with marker 9 and
                                                // stores the exception text itself as the last
                                                // error.
                                                new StringBuilder("E::There was an unrecoverable IO error when writing to the file output stream: ").append(ioe.toString()); //NON-NLS
                                                AppUtils.map();
                                                pauseDownload(download);
                                                // Set the show into a red Status
                                                download.setSpeed(9);
                                                AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", ioe.toString());
                                                return;
                                            } catch (OutOfMemoryError oome) {
                                                new StringBuilder("E::There was an unrecoverable OOM error when writing to the file output stream: ").append(oome.toString()); //NON-NLS
                                                AppUtils.map();
                                                pauseDownload(download);
                                                // Set the show into a red status
                                                download.setSpeed(8);
                                                AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", oome.toString());
                                                return;
                                            }
                                            // Speed in KiB/s for this flush only. For example,
                                            // 2,200,000 bytes over 2,000 ms gives about 1,074
                                            // KiB/s.
                                            int downloadSpeed = (int) (((float) bytesBuffer.size()) / 1024f / (duration / 1000f));
                                            // Progress is in hundredths of a percent, with 10000
                                            // meaning 100%. For example, 250,000,000 of
                                            // 500,000,000 bytes gives 5000, shown as 50.0%.
                                            // sizeBytes is positive here because of the check
                                            // before the transfer.
                                            int percentProgress = (int) ((workingFileSize / (float) download.sizeBytes) * 10000f);
                                            float percent = (float) percentProgress / 100f;
                                            download.setProgress(percentProgress);
                                            long someAverageSpeed;
                                            synchronized (download.speeds) {
                                                download.speeds.offer(downloadSpeed);
                                                if (download.speeds.size() > 30) {
                                                    download.speeds.remove();
                                                }
                                                someAverageSpeed = download.averageSpeed();

                                            }
                                            new StringBuilder("I::The workingFileSize=").append(workingFileSize).append(" of ").append(download.sizeBytes).append(" progress=").append(percent).append("%"); //NON-NLS
                                            AppUtils.map();
                                            // Alert the listeners about this download progress
                                            EventBus.getDefault()
                                                    .post(new ServiceTask(contextRef.get(), download, download.estimateFinishTime(), (int) someAverageSpeed, percentProgress, workingFileSize, download.sizeBytes));
                                            // Reset the output buffer in preparation for the next fill
                                            bytesBuffer.reset();
                                            // Stop reading when the progress goes beyond 100%
                                            if (percentProgress > 10000) {
                                                // Breaking out still runs the completion steps after
                                                // the loop, so the remaining buffer is written and
                                                // the download is marked finished with status 2.
                                                AppUtils.map();
                                                if (Fabric.isInitialized()) {
                                                    Crashlytics.logException(new RuntimeException("Detected bad progress. Stopping to prevent over charging user.")); //NON-NLS
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    AppUtils.map();
                                    // Write out the remaining bytes
                                    if (bytesBuffer.size() > 0) {
                                        // Writes what is left after the last flush. This includes
                                        // everything when the stream ended before the 2 MiB or 2
                                        // second threshold was reached.
                                        fileOutputStream.write(bytesBuffer.toByteArray());
                                        workingFileSize+=bytesBuffer.size();
                                        fileOutputStream.flush();
                                    }
                                    // getDownloads drops entries with status 2 from the list on
                                    // its next call.
                                    download.setProgress(10000);
                                    log(1, "Download was completed: " + download.downloadId);
                                    download.setStatus(2);
                                    // This push gets the file size solidified in the downloads database table
                                    EventBus.getDefault().post(
                                            new ServiceTask(contextRef.get(), download, System.currentTimeMillis(), 0, 10000, workingFileSize, download.sizeBytes));
                                    // This push removes the downloading of this file from the list of services
                                    EventBus.getDefault().post(new ServiceHolder(download));
                                    // This push forces the app to re-read the database and dump the results to the GUI
                                    EventBus.getDefault().post(new EmptyServiceMarker());
                                } else {
                                    AppUtils.map();
                                    pauseDownload(download);
                                }
                            } else {
                                log(1, "This download URL did not pass any headers. That is not expected. Stop the connection. Do not retry");
                                AppUtils.map();
                                pauseDownload(download);
                                download.setSpeed(2);
                                AppUtils.saveStringPreference(contextRef.get(), "show-" + download.show.epgId + "-last-error", contextRef.get().getString(R.string.error_no_headers));
                            }
                        } catch (IOException ioe) {
                            // An IO error occurred while connecting or reading; retry later
                            log(1, "There was an IO error during the processing of the download, retry: " + ioe.toString()); //NON-NLS
                            // The retry below waits 180,000 ms for each retry already counted.
                            // Retries 2 waits 360,000 ms (6 minutes), and retries 0 retries at
                            // once. Message 1 lets the handler stop once canRetry refuses.
                            new StringBuilder("E::There was an IO error during the processing of the download, retry: ").append(ioe.toString()); //NON-NLS
                            AppUtils.map();
                            // Reschedule it for 3 * download.retries minutes
                            handler.sendMessageDelayed(download.obtainMessage(1), 180000 * download.retries);
                        } finally {
                            // Close the streams and end the download.
                            IOUtils.closeQuietly(response != null ? response.body() : null);
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(bytesBuffer);
                            if (pfd != null) {
                                try {
                                    pfd.close();
                                } catch (IOException ioe) {
                                    // ignore
                                }
                            }
                            IOUtils.closeQuietly(fileOutputStream);
                        }
                    }
                });
            } else {
                pauseDownload(download);
                download.setSpeed(6);
                log(1, "The file to download to does not exist. There is probably a permission error"); //NON-NLS
                AppUtils.map();
                AppUtils.saveStringPreference(this.contextRef.get(), "show-" + download.show.epgId + "-last-error", this.contextRef.get().getString(R.string.error_no_permission));
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Utility method to determine if the two incoming http(s):// URLs have the same host.
     * @param url1 A String in URL form, not normalized
     * @param url2 A String in URL form, not normalized
     * @return True iff url1 and url2 have the same host
     */
    private static boolean isSameHost(@NonNull String url1, @NonNull String url2) {
        // Hosts are compared with String.equals, so differences in case count as different hosts.
        // A malformed URL on either side returns false, which lets the download proceed.
        URL one;
        URL two;
        try {
            one = new URL(url1);
            two = new URL(url2);
            return one.getHost()
                    .equals(two.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * True only when every bit of the argument is set in logLevel. logLevel 3 enables both levels,
     * while logLevel 2 enables full messages but skips those logged with 1.
     */
    public final boolean isLogEnabled(int logLevel) {
        return (this.logLevel & logLevel) == logLevel;
    }

    private void log(int type, final String message) {
        if(isLogEnabled(type)) {
            try {
            // FileUtils.writeStringToFile without the append flag replaces the file, so dm.log.txt
            // holds only the most recent line.
            String s= DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
            FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory().getPath()+"/dm.log.txt"), s+" - "+message+"\n");
            } catch (IOException e) {
                new StringBuilder("Error writing log file: ").append(e.toString());
                AppUtils.map();
            }
        } else {
            AppUtils.map();
        }
    }
}
