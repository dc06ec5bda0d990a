/*
 * Uploads one downloaded recording to the FTP server set in AppSettings, doing all network work on
 * the calling thread; ShareDialogListener runs it on a new thread. It connects, logs in, changes
 * to the configured directory if one is set and lists it, then uploads. It uploads from a plain
 * file when one exists at the path, and otherwise through a descriptor opened from the URI.
 * Progress goes to NotificationHelper at most once a second, and completion, abort and failure
 * each set the notification to "100.00%". Connection and transfer errors end with a timed message,
 * and the client disconnects in the finally block.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

final class FtpUploadTask implements Runnable {
    final DownloadedFragment fragment;
    final AppSettings settings;
    final DownloadItem pojo;
    final File file;
    final Uri uri;
    final Context context;

    FtpUploadTask(DownloadedFragment fragment,
                  AppSettings settings,
                  DownloadItem param,
                  File file,
                  Uri uri) {
        this.fragment = fragment;
        this.settings = settings;
        this.pojo = param;
        this.file = file;
        this.uri = uri;
        // requireContext throws if the fragment is detached when the task is built, so it must be
        // created while the fragment is attached; the application context is kept for use off the
        // UI thread.
        this.context = fragment.requireContext().getApplicationContext();
    }

    @Override
    public void run() {
        final FTPClient client = new FTPClient();
        try {
            // A port that is not a number throws NumberFormatException, a subclass of
            // IllegalArgumentException, and so reaches the catch below.
            client.connect(settings.ftpShareHost, Integer.parseInt(settings.ftpSharePort));
            client.login(settings.ftpShareUsername, settings.ftpSharePassword);
            if (!TextUtils.isEmpty(settings.ftpShareDirectory)) {
                client.changeDirectory(settings.ftpShareDirectory);
            }

            // The directory is listed before the upload, so a listing or parse error ends the task
            // through the catch.
            for (FTPFile item : client.list()) {
                new StringBuilder("V::FTP item=").append(item.getName());
                AppUtils.onPause();
            }
            final com.eltaza.otrapp2.util.FtpSession.FtpTransferListener listener = new com.eltaza.otrapp2.util.FtpSession.FtpTransferListener(pojo) {
                long lastUpdate = 0;

                @Override
                public void onProgress(long current, long total, String percent) {
                    // lastUpdate starts at 0, so the first call always updates; after that, calls
                    // at 400 ms and 999 ms are skipped and the one at 1000 ms updates.
                    if (System.currentTimeMillis() - lastUpdate < 1000)
                        return;
                    lastUpdate = System.currentTimeMillis();
                    NotificationHelper.getInstance(context)
                                      .showUploadProgress(pojo, current, total, percent);
                }

                @Override
                public void completed() {
                    super.completed();
                    NotificationHelper.getInstance(context)
                                      .showUploadProgress(pojo, 0, 0, "100.00%");
                }

                @Override
                public void aborted() {
                    super.aborted();
                    NotificationHelper.getInstance(context)
                                      .showUploadProgress(pojo, 0, 0, "100.00%");
                }

                @Override
                public void failed() {
                    super.failed();
                    fragment.activityRef.get();
                    AppUtils.postMessageTimed(context.getString(R.string.ftp_failed), 8000);
                    NotificationHelper.getInstance(context)
                                      .showUploadProgress(pojo, 0, 0, "100.00%");
                }

            };

            // file and uri come from the same savedTo2 string; a content URI string is not an
            // existing file, so it takes the descriptor branch. Below KitKat with no such file,
            // nothing is uploaded.
            if (file.exists()) {
                // Plain file path: upload straight from the file system
                listener.totalBytes = file.length();
                client.upload(file, listener);
            } else if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Content URI: upload through a file descriptor
                ParcelFileDescriptor parcelFileDescriptor = null;
                FileInputStream fis = null;
                try {
                    parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                    if (parcelFileDescriptor == null) {
                        fragment.activityRef.get();
                        AppUtils.postMessageTimed(context.getString(R.string.ftp_failed), Snackbar.LENGTH_LONG);
                        return;
                    }
                    fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    // getStatSize can return -1 when the provider cannot report a size.
                    listener.totalBytes = parcelFileDescriptor.getStatSize();
                    // The remote name is pojo.filename, and both offsets are 0, so the whole
                    // stream is sent from the start.
                    client.upload(pojo.filename, fis, 0, 0, listener);
                } finally {
                    // Both are closed even when the upload throws; closeQuietly ignores null and
                    // any close error.
                    IOUtils.closeQuietly(parcelFileDescriptor);
                    IOUtils.closeQuietly(fis);
                }
            }
        } catch (IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException | FTPAbortedException | FTPListParseException | IllegalArgumentException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.onPause();
            fragment.activityRef.get();
            // The message combines the settings_incorrect text with the exception text on a second
            // line and shows for 8000 ms.
            AppUtils.postMessageTimed(String.format(Locale.US, "%s\n%s", context.getString(R.string.settings_incorrect), e.toString()), 8000);
        } finally {
            if (client.isConnected()) {
                try {
                    // Passing true sends QUIT before closing; errors here are ignored because the
                    // connection is being closed anyway.
                    client.disconnect(true);
                } catch (IOException | FTPIllegalReplyException | FTPException e) {
                    // connection is being closed anyway
                }
            }
        }

    }
}
