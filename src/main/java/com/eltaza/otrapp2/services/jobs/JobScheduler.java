/*
 * Registers the app's four periodic background requests with the android-job JobManager, which
 * must already have been created for JobManager.instance() to work. ensureScheduled lists every
 * existing request and calls scheduleAll only when there are none. So any single surviving request
 * stops the others from being re-added. Every request in scheduleAll uses setUpdateCurrent(true),
 * which replaces an existing request with the same tag rather than adding a second one.
 */
package com.eltaza.otrapp2.services.jobs;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class JobScheduler {

    public static void ensureScheduled() {
        Set<JobRequest> jobSet = JobManager.instance().getAllJobRequests();
        AppUtils.onPause();
        for (JobRequest job : jobSet) {
            new StringBuilder("I::Job: ").append(job.toString()).append(" interval=").append(job.getIntervalMs()).append(" flex=")
                    .append(job.getFlexMs()).append(" fail=").append(job.getFailureCount()).append(" last=").append(job.getLastRun());
            AppUtils.onPause();
        }

        // Scheduling happens only on an empty set; if even one request remains, missing ones are
        // not restored here.
        if (jobSet.size() == 0) {
            AppUtils.onPause();
            scheduleAll();
        }
    }

    public static void scheduleAll() {
        // New Version Check
        {
            // The job instance is used only for its class name in the message; the request itself
            // is identified by the tag string.
            NewVersionJob newVersionJob = new NewVersionJob();
            new StringBuilder("I::Scheduling job: ").append(newVersionJob.getClass().getSimpleName());
            AppUtils.onPause();

            // Flex is the window at the end of each period in which the job may run, so this runs
            // once in the last hour of every six hours.
            long intervalMs = TimeUnit.HOURS.toMillis(6);
            long flexMs = TimeUnit.HOURS.toMillis(1);
            JobRequest.Builder builder = new JobRequest.Builder("NewVersionCheck_EverJob").setPeriodic(intervalMs, flexMs);
            builder.setRequiresCharging(false);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED); // WiFi or LTE
            // Enforcing requirements also checks them when the job is about to run, not just when
            // it is scheduled.
            builder.setRequirementsEnforced(true);
            builder.setUpdateCurrent(true);
            builder.build().schedule();
        }

        // EPG Check
        {
            EpgCheckJob epgCheckJob = new EpgCheckJob();
            new StringBuilder("I::Scheduling job: ").append(epgCheckJob.getClass().getSimpleName());
            AppUtils.onPause();

            // The guide check runs daily, anywhere in the last twelve hours of the period, and
            // needs charging plus any connection.
            long intervalMs = TimeUnit.HOURS.toMillis(24);
            long flexMs = TimeUnit.HOURS.toMillis(12);
            JobRequest.Builder builder = new JobRequest.Builder("EpgCheck_EverJob").setPeriodic(intervalMs, flexMs);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED); // WiFi or LTE
            builder.setRequirementsEnforced(true);
            builder.setUpdateCurrent(true);
            JobRequest request = builder.build();
            request.schedule();
        }

        // Flix Check
        {
            FlixCheckJob flixCheckJob = new FlixCheckJob();
            new StringBuilder("I::Scheduling job: ").append(flixCheckJob.getClass().getSimpleName());
            AppUtils.onPause();

            // This is the most restricted request: weekly with a three-day flex, needing charging,
            // an idle device and an unmetered network.
            long intervalMs = TimeUnit.DAYS.toMillis(7);
            long flexMs = TimeUnit.DAYS.toMillis(3);
            JobRequest.Builder builder = new JobRequest.Builder("FlixCheck_EverJob").setPeriodic(intervalMs, flexMs);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(true);
            builder.setRequiredNetworkType(JobRequest.NetworkType.UNMETERED); // WiFi
            builder.setRequirementsEnforced(true);
            builder.setUpdateCurrent(true);
            builder.build().schedule();
        }

        // Authenticated Sync
        {
            AuthedSyncJob authedSyncJob = new AuthedSyncJob();
            new StringBuilder("I::Scheduling job: ").append(authedSyncJob.getClass().getSimpleName());
            AppUtils.onPause();

            // Authenticated sync repeats every three hours, with a one-hour flex, while charging.
            long intervalMs = TimeUnit.HOURS.toMillis(3);
            long flexMs = TimeUnit.HOURS.toMillis(1);
            JobRequest.Builder builder = new JobRequest.Builder("AuthedSync_EverJob").setPeriodic(intervalMs, flexMs);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED); // WiFi or LTE
            builder.setRequirementsEnforced(true);
            builder.setUpdateCurrent(true);
            builder.build().schedule();
        }
    }
}
