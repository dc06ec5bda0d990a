/*
 * Base for jobs that records each run. It increments a per-class counter kept in int preferences
 * and sends one event named after getJobType() to Firebase, Answers and the analytics tracker.
 * Subclasses call it through super first and supply the type string.
 */
package com.eltaza.otrapp2.services.jobs;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;
import com.crashlytics.android.answers.CustomEvent;
import com.evernote.android.job.Job;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.Analytics;

public abstract class BaseJob extends Job {

    @CallSuper
    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        // The key is "JOB.RUNS." plus the simple class name, for example JOB.RUNS.AuthedSyncJob.
        // It defaults to 0, so the first run stores 1.
        int old = AppUtils.getIntPreference(getContext().getApplicationContext(), "JOB.RUNS."+this.getClass().getSimpleName(), 0);
        int state = old + 1;
        new StringBuilder("V::Runs of job: `").append(getClass().getSimpleName()).append("`: ").append(state);
        AppUtils.log();
        AppUtils.saveIntPreference(getContext().getApplicationContext(), "JOB.RUNS."+this.getClass().getSimpleName(), state);

        Analytics analytics = Analytics.getInstance(getContext().getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "Job");
        bundle.putString("content", getJobType());
        analytics.firebase.logEvent("Job", bundle);
        analytics.answers.logCustom(new CustomEvent("Job").putCustomAttribute("type", getJobType()));
        // setNewSession starts a new analytics session with every job event.
        analytics.tracker.send(new HitBuilders.EventBuilder().setCategory("Job").setAction(getJobType()).setNewSession().build());

        // The result is always SUCCESS; subclasses decide their own result.
        return Job.Result.SUCCESS;
    }

    @NonNull
    public abstract String getJobType();
}
