/*
 * Periodic job that asks the server whether a newer app version exists and may post an update
 * notification. It reads the last version code it notified about (default 230), cleans any earlier
 * update download, then queries ApiClient. A normal run returns SUCCESS, and any exception returns
 * RESCHEDULE so the job manager tries again.
 */
package com.eltaza.otrapp2.services.jobs;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.eltaza.otrapp2.http.ApiClient;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.pojo.UpdateInfo;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

public final class NewVersionJob extends BaseJob {

    @Override
    @NonNull
    protected final Job.Result onRunJob(Job.Params params) {
        super.onRunJob(params);

        AppSettings settingsNotify = AppSettings.getInstance(getContext().getApplicationContext()).load();

        int lastCheckedVersionCode = AppUtils.getIntPreference(getContext().getApplicationContext(), "version.last.checked", 230);

        AppUtils.cleanUpdateDownload(getContext().getApplicationContext());

        try {
            // ask the server for the latest app version
            ApiClient apiClient = ApiClient.getInstance(getContext().getApplicationContext());
            UpdateInfo appUpdateInfo = apiClient.getAppUpdateInfo();
            if (appUpdateInfo.updateAvailable) {
                AppUtils.onPause();
                new StringBuilder("V::Api.UpdateData=").append(appUpdateInfo);
                AppUtils.onPause();

                if (appUpdateInfo.updateAvailable) {
                    // The server's version code is saved before the notify decision, so the next
                    // run compares against it.
                    AppUtils.saveIntPreference(getContext().getApplicationContext(), "version.last.checked", appUpdateInfo.versionCode);

                    // For example, with 230 stored and 231 offered, it notifies and saves 231.
                    // When 231 is offered again, it notifies only if versionNotifyOnce is false.
                    if (appUpdateInfo.versionCode != lastCheckedVersionCode || (appUpdateInfo.versionCode == lastCheckedVersionCode && !settingsNotify.versionNotifyOnce)) {
                        NotificationHelper.getInstance(getContext().getApplicationContext()).showUpdateNotification(appUpdateInfo);
                    }
                }
            } else {
                AppUtils.onPause();
            }

            return Job.Result.SUCCESS;
        } catch (Exception e) {
            new StringBuilder("E::Could not determine if a new version is required: ").append(e.toString());
            AppUtils.onPause();
            return Job.Result.RESCHEDULE;
        }
    }

    @Override
    @NonNull
    public final String getJobType() {
        return "NewVersion";
    }
}
