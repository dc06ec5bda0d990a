/*
 * Background job that runs the base job setup, then asks the shared FlixManager for the
 * application context to reload its data, and reports success under job type "FlixCheck".
 */
package com.eltaza.otrapp2.services.jobs;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.util.AppUtils;

public final class FlixCheckJob extends BaseJob {

    @Override
    @NonNull
    protected final Job.Result onRunJob(Job.Params params) {
        super.onRunJob(params);

        AppUtils.onPause();

        FlixManager flixManager = FlixManager.getInstance(getContext().getApplicationContext());
        flixManager.reloadData();

        return Job.Result.SUCCESS;
    }

    @Override
    @NonNull
    public final String getJobType() {
        return "FlixCheck";
    }
}
