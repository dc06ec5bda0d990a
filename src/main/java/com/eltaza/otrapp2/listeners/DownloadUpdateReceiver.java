/*
 * Handles an update-download broadcast. It first shows a short "downloading" message. If write
 * access to external storage has been granted, it downloads the update through AppUtils. Otherwise
 * it opens a fixed APK URL with whatever app handles ACTION_VIEW.
 */
package com.eltaza.otrapp2.listeners;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.AppUtils;

public class DownloadUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.postMessageTimed(context, R.string.downloading, Snackbar.LENGTH_SHORT);

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            AppUtils.downloadAppUpdate(context);
        } else {    // without storage permission, hand the APK link to another app
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            // The receiver's context is not an activity, so starting an activity from it needs a
            // new task.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setData(Uri.parse("https://www.appvendor.example/apks/android/MediaApp.apk"));
            context.startActivity(myIntent);
        }
    }
}
