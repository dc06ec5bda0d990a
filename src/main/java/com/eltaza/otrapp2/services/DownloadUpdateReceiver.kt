/*
 * Handles two broadcasts. When a download finishes, it launches the package installer on the
 * update file, but only if that download is the tracked one and it succeeded. A custom update
 * action starts that download through AppUtils. Any other action falls through the when and does
 * nothing.
 */
package com.eltaza.otrapp2.services

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import b.g.b.b_2
import com.eltaza.otrapp2.utils.AppUtils
import com.eltaza.otrapp2.utils.PrefsStore
import java.io.File

@Suppress("unused")
class DownloadUpdateReceiver :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        //TODO: Check if additional intetns have to be processed as well
        when (intent.action) {
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                // Both ids default to 0 when absent. Only a completed download whose id matches
                // the one saved under last.download.id is handled.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                val lastDownloadID = PrefsStore.get(context,"last.download.id",0L)
                if (downloadId == lastDownloadID) {
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    // An empty cursor, for example when the download entry no longer exists, skips
                    // installation.
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val status = cursor.getInt(columnIndex)
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // The path is rebuilt from a fixed name in the app's external
                            // Downloads directory instead of being read from the cursor, so it has
                            // to match where the download was saved.
                            val localFile: File = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"otr-app-update.apk")
                            // content uri for the downloaded apk, served by the app's file provider
                            val localURI = b_2.a(context,"com.eltaza.otrapp2.file.provider",localFile)
                            val miInstall = Intent(Intent.ACTION_VIEW)
                            // NEW_TASK lets the activity start from a receiver context, and the
                            // read grant lets the installer open the provider uri.
                            miInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            miInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            miInstall.setDataAndType(localURI, "application/vnd.android.package-archive")
                            context.startActivity(miInstall)
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close()
                }
            }
            "com.eltaza.otrapp.update_app" -> {
                // Only starts the download; installation follows when a completion broadcast
                // arrives whose id matches last.download.id.
                AppUtils.downloadUpdate(context, "https://downloads.example/apks/android/app.apk")
            }
        }
    }


}
