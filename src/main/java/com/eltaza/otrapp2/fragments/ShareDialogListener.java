/*
 * Handles the share dialog choice. Only index 0 (FTP) starts an upload: it loads AppSettings,
 * requires a host and a port, fills in a blank username or password with anonymous defaults, and
 * runs FtpUploadTask on a new thread. Every choice dismisses the dialog.
 */
package com.eltaza.otrapp2.fragments;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.File;

final class ShareDialogListener implements DialogInterface.OnClickListener {
    final DownloadedFragment fragment;
    final DownloadItem pojo;

    ShareDialogListener(DownloadedFragment fragment, DownloadItem pojo) {
        this.fragment = fragment;
        this.pojo = pojo;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        if (which == 0) {
            File file = new File(pojo.savedTo2);
            final Uri uri = Uri.parse(pojo.savedTo2);
            final AppSettings settings = AppSettings.getInstance(fragment.activityRef.get()).load();
            // Without a host or port, the settings_incorrect message is shown for 8000 ms and no
            // upload starts.
            if (TextUtils.isEmpty(settings.ftpShareHost) ||
                    TextUtils.isEmpty(settings.ftpSharePort))  {
                fragment.activityRef.get();
                AppUtils.postMessageTimed(fragment.getString(R.string.settings_incorrect), 8000);
            } else {
                if (TextUtils.isEmpty(settings.ftpShareUsername))
                    settings.ftpShareUsername = "anonymous";
                if (TextUtils.isEmpty(settings.ftpSharePassword))
                    settings.ftpSharePassword = "ftpanon@pass.com";
                // Host and port are set; start the upload.
                new Thread(new FtpUploadTask(fragment, settings, pojo,
                        file, uri)).start();
            }
        }
        dialog.dismiss();

    }
}
